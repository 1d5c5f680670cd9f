/*
 * Records one microphone clip into a numbered .3gp file under the external Recordings folder, lets
 * the user play it back, and on save stores its path as "voice" and returns to ActivityVoice. A
 * single record button toggles between startRecording and stopRecording. Play and save appear only
 * once recording stops, and record is disabled while playback runs. The "lastvoice" counter in
 * preferences picks the file number and advances only on save.
 */
package us.mireria.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

public class DialogRecordVoice extends Activity {
	
	/**
	 * Path of the file being recorded and played, built in onCreate.
	 */
	private static String mFileName = null;
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private Button record;
	private Button play;
	private Button save;
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private SharedPreferences prefs;
	private int currentRecordingNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.dialogaboutrecording);
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// With lastvoice 4 the clip goes to recording4.3gp; since the counter moves only on save,
		// an unsaved clip is overwritten by the next session's recording.
		currentRecordingNo = prefs.getInt("lastvoice", 0);
	    
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		mFileName += "/Recordings/recording"+currentRecordingNo+".3gp";
		
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Recordings/");
		// Creates the folder, if absent, before the recorder tries to write into it.
		file.mkdirs(); 
		
		record = findViewById(R.id.button1);
		play = findViewById(R.id.button2);
		save = findViewById(R.id.button3);
		play.setEnabled(false);
		save.setEnabled(false);
		play.setVisibility(View.INVISIBLE);
		save.setVisibility(View.INVISIBLE);
		
		record.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRecording) {
					stopRecording();
					isRecording = false;
					play.setEnabled(true);
					save.setEnabled(true);
					play.setVisibility(View.VISIBLE);
					save.setVisibility(View.VISIBLE);
					record.setBackgroundResource(R.drawable.recording_record);
				} else {
					startRecording();
					// A recorder that could not start is gone: the screen stays as it was.
					if (mRecorder == null) return;
					isRecording = true;
					play.setEnabled(false);
					save.setEnabled(false);
					play.setVisibility(View.INVISIBLE);
					save.setVisibility(View.INVISIBLE);
					record.setBackgroundResource(R.drawable.recording);
				}
			}
		});
		
		play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isPlaying) {
					finishPlaying();
				} else {
					record.setEnabled(false);
					startPlaying();
					// When loading fails, startPlaying clears mPlayer through finishPlaying, so
					// the flag stays false and record is enabled again.
					isPlaying = mPlayer != null;
				}
			}
		});
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
				.putString("voice", mFileName).commit();
				// Advancing after the save sends the next recording to a new name, for example
				// recording5.3gp, leaving this file untouched.
				currentRecordingNo++;
				prefs.edit().putInt("lastvoice", currentRecordingNo).commit();

				startActivity(new Intent(getApplicationContext(), ActivityVoice.class));
		        finish();
				
			}
		});

	}
	
	private void finishPlaying() {
		stopPlaying();
		isPlaying = false;
		record.setEnabled(true);
	}

	private void startPlaying() {
	    mPlayer = new MediaPlayer();
	    try {
	        mPlayer.setDataSource(mFileName);
	        mPlayer.prepare();
	        mPlayer.start();
	    } catch (IOException e) {
	    	finishPlaying();
	    	return;
	    }
	    // Playback reaching the end goes through the same cleanup as a second tap on play.
	    mPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishPlaying();
			}
		});
	}
	
	private void stopPlaying() {
	    if (mPlayer!=null) {
	    	mPlayer.release();
	    }
	    mPlayer = null;
	}
	
	private void startRecording() {
		mRecorder = new MediaRecorder();
		try {
		      mRecorder.reset();
		} catch (Exception e) {}
		try {
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		} catch (Exception e) {}
		try {
		// MediaRecorder needs the output format set before the output file and encoder; each setup
		// group has its own catch, so one failing call does not skip the later ones.
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    mRecorder.setOutputFile(mFileName);
	    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} catch (Exception e) {}
	    try {
		    mRecorder.prepare();
		    mRecorder.start();
	    } catch (Exception e) {
	    	// Releasing and nulling here is the signal the record listener checks right after
	    	// calling this method.
	    	mRecorder.release();
	    	mRecorder = null;
	    }
	}
	
	private void stopRecording() {
		try {
		  mRecorder.stop();
		} catch (Exception e) {}
		try {
	      mRecorder.release();
	      mRecorder = null;
		} catch (Exception e) {}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Also runs when nothing is recording; with a null recorder both calls throw and are
		// caught, so it does nothing.
		stopRecording();
		if (mPlayer!=null) {
			   mPlayer.release();
		       mPlayer = null;
		}
	}
	
	

}
