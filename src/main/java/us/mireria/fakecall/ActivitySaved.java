/*
 * Lists saved fake calls that are read from private files named "Call N". N runs from the count
 * stored under ActivityFirst.lastFileName down to 1, so the newest call comes first and unreadable
 * files are skipped. calls and callsNumbers stay index-aligned, so a list position maps back to
 * its file number. Tapping a row shows the call's details; a call that is relative or still in the
 * future can be run again, either at once or through an exact alarm that starts RunFinalService
 * with the call number. With no saved calls, a dialog sends the user to ActivityCustomizingCall
 * and closes this screen.
 */
package us.mireria.fakecall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivitySaved extends Activity {
	private SharedPreferences prefs;
	private List<DataForCall> calls = new ArrayList<DataForCall>();
	/**
	 * callsNumbers.get(i) is the file number of calls.get(i); the two lists are only appended
	 * together.
	 */
	private List<Integer> callsNumbers = new ArrayList<Integer>();
	private ListView  listView;
	private Context context = this;
	Activity activity = this;

	/**
	 * Per instance: each activity loads its own interstitial, and ads() falls back to StartApp
	 * until that load succeeds.
	 */
	boolean unityReady = false;
	private void ads() {
		if (System.currentTimeMillis() > ActivityFirst.adsStartTime) {
			if (unityReady) {
				UnityAds.show(activity,"Interstitial_Android",new UnityAdsShowOptions(), null);
			} else {
				StartAppAd.showAd(activity);
			}
		}
	}


	@Override
	public void onBackPressed() {
		// Lets the StartApp SDK handle the back press before the activity is finished.
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		StartAppSDK.setUserConsent (this, "pas", System.currentTimeMillis(),true);
		StartAppAd.disableSplash();

		UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener() {

			@Override
			public void onInitializationFailed(UnityAds.UnityAdsInitializationError arg0, String arg1) {

			}

			@Override
			public void onInitializationComplete() {
				UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
					@Override
					public void onUnityAdsAdLoaded(String placementId) {
						unityReady = true;
					}

					@Override
					public void onUnityAdsFailedToLoad(String arg0, UnityAds.UnityAdsLoadError arg1, String arg2) {

					}
				});
			}
		});

		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withCaptureUncaughtExceptions(true)
				.build(this, "YOUR_FLURRY_API_KEY");
		setContentView(R.layout.activity_savedcalls);

		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The default 0 skips the loop and leads to the no-saved-calls dialog.
		int toImportCalls = prefs.getInt(ActivityFirst.lastFileName, 0);


		DataForCall call=null;
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		while (toImportCalls > 0) {
			// Reset on each pass so a failed read is not taken for the previous file's call.
			call=null;
			try {
				fileIn = openFileInput("Call "+toImportCalls);
				in = new ObjectInputStream(fileIn);
				call = (DataForCall) in.readObject();
				in.close();
				fileIn.close();
			} catch (Exception e) {
				// The file of an unreadable call is closed too.
				try {
					fileIn.close();
				} catch (Exception e1) {
				}
			}
			// A count of 3 where "Call 2" fails gives calls [call 3, call 1] and callsNumbers [3,
			// 1].
			if (call!=null) {
				calls.add(call);
				callsNumbers.add(toImportCalls);
			}
			--toImportCalls;
		}
		if (calls.size() > 0) {
			listView = findViewById(R.id.mobile_list);
			ListAdapter customAdapter = new ListAdapter(this,R.layout.row_call, calls);
			listView.setAdapter(customAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// An ad is requested on every row tap, before the details dialog opens.
					ads();
					final int currentCallNo = callsNumbers.get(position);
					final DataForCall call = calls.get(position);
					String photo,hasVoice,hasSound,hasVibration,saveLog;

					if (call.getPhotoURI().equals("")) {
						photo = "-";
					} else {
						photo = "selected";
					}
					if (call.getVoiceURI().equals("")) {
						hasVoice = "-";
					} else {
						hasVoice = "selected";
					}
					if (!call.isSound()) {
						hasSound = "No";
					} else {
						hasSound = "Yes";
					}
					if (!call.isVibration()) {
						hasVibration = "No";
					} else {
						hasVibration = "Yes";
					}
					if (!call.isCallLog()) {
						saveLog = "No";
					} else {
						saveLog = "Yes";
					}

					String dateTime;
					boolean futureCall = true;

					// Values up to 600 are a delay in seconds and are shown as, for example, "30
					// sec."; larger values are a wall-clock time in milliseconds, shown as a date.
					if (call.getTime()<601) {
						// seconds
						dateTime = call.getTime()+" sec.";
					} else {
						// future or now
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(call.getTime());
						Date date = cal.getTime();
						dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
						// A date already in the past only gets a details dialog without the
						// call-again button; delays, including 0, always count as future.
						if (call.getTime()<System.currentTimeMillis()) {
							futureCall = false;
						}
					}

					if (futureCall) {
						new AlertDialog.Builder(context)
								.setTitle("CALL DETAILS")
								.setMessage("Name: "+call.getName()+"\nNumber: "+call.getPhone()+"\nPhoto: "+photo+"\nVoice: "+hasVoice+"\nSound: "+hasSound+"\nVibration: "+hasVibration+"\nSave log: "+saveLog+"\nTime delay: "+ dateTime)
								.setPositiveButton("CALL AGAIN", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										final long execute = call.getTime();

										// Zero means call now: the final call screen opens
										// directly with the saved call's number.
										if (execute==0) {
											Intent myIntent = new Intent(getApplicationContext(), ActivityFinalCall.class);
											myIntent.putExtra("call", currentCallNo);
											ActivitySaved.this.startActivity(myIntent);
										} else {
											if (execute < 601) {
												// SECONDS
												final Intent finalCall = new Intent(getApplicationContext(), RunFinalService.class);
												finalCall.putExtra("call", currentCallNo);
												// FLAG_IMMUTABLE exists from API 23; older versions
												// get FLAG_UPDATE_CURRENT alone.
												int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
												if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
												// Request code 0 and the same service intent mean
												// that every scheduled call shares one
												// PendingIntent. A new schedule updates its call
												// number and replaces any alarm still pending.
												final PendingIntent pending = PendingIntent.getService(context, 0, finalCall, pendingFlags);
												final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

												final Calendar cal = Calendar.getInstance();
												cal.setTimeInMillis(System.currentTimeMillis());
												// The delay counts from now; a stored 30 fires
												// thirty seconds after the button is pressed.
												cal.add(Calendar.SECOND, (int) execute);
												// Uses an exact alarm that may fire in idle mode
												// from API 23, an exact alarm from API 19, and a
												// plain set below that.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
												else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
												else am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
											} else {
												// DATE
												final Intent finalCall = new Intent(getApplicationContext(), RunFinalService.class);
												finalCall.putExtra("call", currentCallNo);
												int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
												if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
												final PendingIntent pending = PendingIntent.getService(context, 0, finalCall, pendingFlags);
												final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

												// The stored value is already an epoch time in
												// milliseconds, so it is passed to the alarm
												// unchanged.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, execute, pending);
												else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) am.setExact(AlarmManager.RTC_WAKEUP, execute, pending);
												else am.set(AlarmManager.RTC_WAKEUP, execute, pending);
											}
										}
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ads();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					} else {
						new AlertDialog.Builder(context)
								.setTitle("DETAILS")
								.setMessage("Name: "+call.getName()+"\nNumber: "+call.getPhone()+"\nPhoto: "+photo+"\nVoice: "+hasVoice+"\nSound: "+hasSound+"\nVibration: "+hasVibration+"\nSave log: "+saveLog+"\nTime delay: "+ dateTime)
								.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ads();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					}
				}
			});
		} else {
			// no saved calls
			new AlertDialog.Builder(context).setTitle("No saved calls")
			.setMessage("Please make at least one fake call")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(getApplicationContext(), ActivityCustomizingCall.class);
					ActivitySaved.this.startActivity(myIntent);
					ActivitySaved.this.finish();
				}
			})
	                .setIcon(android.R.drawable.ic_dialog_alert)
		         .show();
		}
	}

	/**
	 * Binds each saved call to a row_call view, showing the caller's name and number.
	 */
	class ListAdapter extends ArrayAdapter<DataForCall> {
		private List<DataForCall> calls = null;

		public ListAdapter(Context context, int textViewResourceId, List<DataForCall> calls) {
			super(context, textViewResourceId, calls);
			this.calls = calls;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses the recycled row when one is given and inflates a new row only otherwise.
			if(row == null){ 
				LayoutInflater inflater=LayoutInflater.from(getContext());
				row=inflater.inflate(R.layout.row_call, null);
			}
			DataForCall call = getItem(position);
			if(call != null){
				TextView nameDetails = row.findViewById(R.id.name);
				TextView numberDetails = row.findViewById(R.id.number);
				if (nameDetails != null) {
					String callerName = calls.get(position).getName();
					// A null, empty or whitespace-only name is shown as "Private number"; the
					// number is shown as stored.
					if ((callerName == null) || (callerName.equals("")) || (callerName.trim().length() == 0)) {
						callerName = "Private number";
					}
					nameDetails.setText(callerName);
				}
				if (numberDetails != null) {
					numberDetails.setText(calls.get(position).getPhone());
				}
			}
			return row;
		}
	}
}
