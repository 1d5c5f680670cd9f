/*
 * Lets the user choose the voice recording played during a fake call, or choose none, and saves
 * the choice under "voice" in the app's preferences. onCreate lists every .3gp file found under
 * the external Recordings folder and adds a final "Without voice" row. Tapping a row previews it
 * through one shared player, and the select button writes the choice and closes the screen. If
 * that folder cannot be listed, the screen goes straight to DialogRecordVoice, as the new
 * recording button does once recording and storage permissions are held.
 */
package us.mireria.fakecall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityVoice extends Activity{
    
    private SharedPreferences prefs;
    private ListView listView;
    private ImageView select;
    private ImageView newRecording;
    private MediaPlayer mPlayer = null;
    private List<String> file_names;
    private List<File> files;
    /**
     * Index of the tapped row, -1 until a row is tapped; the last index stands for "Without
     * voice".
     */
    private int selectedFile = -1;

    Context context = this;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {       
             
        super.onCreate(savedInstanceState);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.setvoice_activity);
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        
        //check the folder
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Recordings/");
        // Null means the folder itself could not be listed, which sends the user to the recorder
        // below instead of showing an empty list.
        files = getListFiles(f);
        if (files!=null) {
	        file_names = new ArrayList<String>();
	        for (int i=0; i< files.size(); i++) {
	        	file_names.add(files.get(i).getName());
	        }
	        // The extra row is always last, so its index equals files.size(); with two recordings,
	        // rows 0 and 1 are files and row 2 is no voice.
	        file_names.add("Without voice");
	        
	        //listView
			listView = findViewById(R.id.mobile_list);
			listView.setAdapter(new ArrayAdapter(ActivityVoice.this, R.layout.recording_row, file_names));
			listView.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					view.setSelected(true);
					select.setEnabled(true);
					selectedFile = position;
					// Only rows backed by a file are played; the trailing row just records the
					// selection.
					if (position<file_names.size()-1) {
						//start play selected recording
						if (mPlayer!=null) {
							// Releasing the previous player first keeps one preview playing at a
							// time; a file that fails to load is skipped silently and nothing
							// plays.
							mPlayer.release();
							mPlayer = null;
						}
						mPlayer = new MediaPlayer();
						try {
							mPlayer.setDataSource(files.get(position).getPath());
							mPlayer.prepare();
							mPlayer.start();
						} catch (IOException e) {}
					} 
				}
			});
			
			
			//new recording
			newRecording = findViewById(R.id.newrec);
			newRecording.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						String[] params = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						if (!hasPermissions(context, params)) {
							// Request code 3 is the case onRequestPermissionsResult handles.
							requestPermissions(params, 3);
						} else {
							startActivity(new Intent(getApplicationContext(), DialogRecordVoice.class));
					        finish();
						}
					} else {
						startActivity(new Intent(getApplicationContext(), DialogRecordVoice.class));
	    		        finish();
					}
				}
			});
			
			//select
			select = findViewById(R.id.select);
			// Stays disabled until a row is tapped, which also sets selectedFile.
			select.setEnabled(false);
			select.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// A real file is stored as a file URI string; the no-voice row or an unset
						// index stores an empty string instead.
						if (selectedFile != file_names.size()-1 && selectedFile>=0) {
							prefs.edit().putString("voice", 
									Uri.fromFile(files.get(selectedFile)).toString()).commit();
						} else {
							prefs.edit().putString("voice", 
									"").commit();
							Toast.makeText(getApplicationContext(), "No voice", Toast.LENGTH_SHORT).show();
						}
						
					} catch (Exception e) {}
					finish();
				}
			});
        } else {
        	startActivity(new Intent(getApplicationContext(), DialogRecordVoice.class));
	        finish();
        }
    }
    
    /**
     * Returns true when every listed permission is granted, and also below Android M or when
     * context or permissions is null, since nothing is checked then.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                // Rechecks the real grant state instead of reading grantResults. If anything is
                // still denied, this screen simply stays open.
                // An interrupted request hands back no permissions at all and opens nothing.
                if (permissions.length > 0 && hasPermissions(context, permissions)) {
                	startActivity(new Intent(getApplicationContext(), DialogRecordVoice.class));
	    		    finish();
                }
            }
        }
    }
    
    /**
     * Walks the folder tree depth-first and collects files ending in .3gp from every level;
     * returns null only when parentDir itself cannot be listed.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files!=null) {
        	for ( File file : files ) {
        		if(file.isDirectory()){
        			// A subfolder that cannot be listed adds nothing.
        			List<File> inFolder = getListFiles(file);
        			if (inFolder != null) inFiles.addAll(inFolder);
        		} else if (file.getName().endsWith(".3gp")){
        			inFiles.add(file);
        		}
        	}
        	return inFiles;
        } else return null;
    }

    @Override
	public void onPause() {
		super.onPause();
		// Stops any preview when the screen leaves the foreground and frees the player.
		if (mPlayer!=null) {
			mPlayer.release();
			mPlayer = null;
		}
		
	}
	

	
}
