/*
 * Lets the user pick how the fake call behaves (vibration, ringtone, call log) and when it starts,
 * then saves it and starts or schedules it. Caller details already in SharedPreferences and the
 * choices made here are combined into a DataForCall. That object is serialized to a private file
 * named after an increasing counter. ActivityFinalCall is then opened at once, or RunFinalService
 * is scheduled through AlarmManager, with the counter passed as the "call" extra. The "time"
 * preference connects the delay spinner, the custom date picker and the save button: 0 means
 * immediately, up to 600 is a delay in seconds, and anything larger is an absolute time in epoch
 * milliseconds. Most user actions here also try to show an interstitial ad.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityCustomizingCall2 extends Activity
{
	private SharedPreferences prefs;

	private ImageView save;
	private CheckBox vibrate;
	private CheckBox sound;
	private CheckBox log;
	private Spinner time;

	/**
	 * Labels for the delay spinner; their order must match the position checks in onItemSelected.
	 */
	private ArrayList<String> times = new ArrayList<String>();

	private Context context = this;
	Activity activity = this;

	/**
	 * Becomes true only after the Unity interstitial loads; if loading fails it stays false and
	 * StartApp ads are used.
	 */
	boolean unityReady = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The first item shows a help dialog, and tapping OK shows an ad. The second item opens
		// the app's store page.
		if(item.getItemId() == R.id.action_settings)
		{

			new AlertDialog.Builder(context).setTitle("How to use").setMessage(
															"This app allows you to pretend that someone"
																		+ " is calling to you. You can choose caller data and time of the call.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							ads();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();

			return true;
		}
		else if(item.getItemId() == R.id.action_settings2)
		{
			// If no app can open the market: URI, startActivity throws, and an ad is shown
			// instead.
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));

				startActivity(intent);
			}
			catch(Exception e)
			{
				ads();
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing until the current time passes ActivityFirst.adsStartTime. After that it prefers
	 * the Unity interstitial and falls back to a StartApp ad.
	 */
	private void ads()
	{
		if(System.currentTimeMillis() > ActivityFirst.adsStartTime)
		{
			if(unityReady)
				UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
			else
				StartAppAd.showAd(activity);
		}
	}

	@Override
	public void onBackPressed()
	{
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The fullscreen flag is set before setContentView so the layout is inflated in a window
		// without a status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
		StartAppAd.disableSplash();

		UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener()
		{

			@Override
			public void onInitializationComplete()
			{
				UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener()
				{
					@Override
					public void onUnityAdsAdLoaded(String placementId)
					{
						unityReady = true;
					}

					@Override
					public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error,
													   String message)
					{
					}
				});
			}

			@Override
			public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message)
			{
			}
		});


		new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true).build(this,
				"YOUR_FLURRY_API_KEY");

		setContentView(R.layout.customcall2);

		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// Resets the delay to "Immediately" each time the screen opens, so a custom time from an
		// earlier visit is not reused. This matches the spinner's first entry.
		prefs.edit().putLong("time", 0).commit();

		save = findViewById(R.id.imageView1);

		vibrate = findViewById(R.id.vibrations);
		sound = findViewById(R.id.ringtone);
		log = findViewById(R.id.save);

		time = findViewById(R.id.spinner1);

		times.add("Immediately");
		times.add("10 seconds");
		times.add("30 seconds");
		times.add("1 minute");
		times.add("5 minutes");
		times.add("10 minutes");
		times.add("Custom");

		ArrayAdapter<String> spinner = new ArrayAdapter<String>(this, R.layout.spinner, times);

		time.setAdapter(spinner);

		time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The editor is committed after the branches. For position 6 nothing is written
				// here, because selectCustomTime stores the time itself when its OK button is
				// pressed.
				SharedPreferences.Editor e = prefs.edit();

				if(position == 0)
				{
					ads();
					e.putLong("time", 0);
				}
				else if(position == 1)
				{
					ads();
					e.putLong("time", 10);

				}
				else if(position == 2)
				{
					ads();
					e.putLong("time", 30);

				}
				else if(position == 3)
				{
					ads();
					e.putLong("time", 60);

				}
				else if(position == 4)
				{
					ads();
					// Delays are stored in seconds, so "5 minutes" is 300 and "10 minutes" is 600.
					// 600 is the largest value treated as a delay.
					e.putLong("time", 5 * 60);

				}
				else if(position == 5)
				{
					ads();
					e.putLong("time", 10 * 60);

				}
				else if(position == 6)
				{
					// No ad is shown here; the picker dialog shows one when a valid time is
					// confirmed.
					selectCustomTime();
				}

				e.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				ads();
			}
		});

		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				ads();
			}
		});

		log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				ads();
			}
		});

		save.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The checkbox values are committed first, so the reads in the DataForCall
				// constructor below see them.
				SharedPreferences.Editor editor = prefs.edit();

				editor.putBoolean("vibration", vibrate.isChecked());
				editor.putBoolean("sound", sound.isChecked());
				editor.putBoolean("log", log.isChecked());

				editor.commit();

				// Values not set elsewhere fall back to defaults: the name becomes "Private
				// number" and the number, photo and voice become empty strings.
				DataForCall call = new DataForCall(prefs.getString("name", "Private number"),
												   prefs.getString("number", ""), prefs.getString("photo", ""),
												   prefs.getString("voice", ""), prefs.getBoolean("sound", true),
												   prefs.getBoolean("vibration", true), prefs.getBoolean("log", true),
												   prefs.getLong("time", 0));

				// Each save gets the next number, so the first save writes "Call 1". The same
				// number is sent as the "call" extra so the receiver can find the file.
				int pos = prefs.getInt("last", 0) + 1;

				prefs.edit().putInt("last", pos).commit();

				try
				{
					// ObjectOutputStream requires DataForCall to be serializable. Any exception is
					// swallowed, and the call is still started or scheduled below.
					FileOutputStream fos = context.openFileOutput("Call " + pos, Context.MODE_PRIVATE);

					ObjectOutputStream os = new ObjectOutputStream(fos);

					os.writeObject(call);

					os.close();
					fos.close();
				}
				catch(Exception e)
				{

				}

				long callTime = prefs.getLong("time", 0);

				// 0 skips AlarmManager and opens the call screen at once.
				if(callTime == 0)
				{
					Intent intent = new Intent(getApplicationContext(), ActivityFinalCall.class);
					intent.putExtra("call", pos);

					startActivity(intent);
				}
				else
				{

					// Up to 600 the value is a delay in seconds, above it an absolute time in milliseconds.
					if(callTime < 601)
					{
						Intent intent = new Intent(getApplicationContext(), RunFinalService.class);
						intent.putExtra("call", pos);

						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						PendingIntent pendingIntent;

						// From API 23 the PendingIntent is marked immutable. The request code is
						// always 0 and the target is always RunFinalService. So each save returns
						// the same PendingIntent with updated extras, and setting an alarm for it
						// replaces any alarm still pending.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							pendingIntent = PendingIntent.getService(context, 0, intent,
														  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						else pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						// The trigger time is the current wall-clock time plus the delay, so 600
						// fires ten minutes after the save.
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(System.currentTimeMillis());

						// The cast is lossless because delays here are at most 600. For example,
						// callTime = 30 fires 30 seconds from now.
						c.add(Calendar.SECOND, (int) callTime);

						// From API 23 the alarm can fire even in Doze idle mode. From API 19
						// setExact keeps the time exact. Older devices use set, which is already
						// exact there.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
						else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
						else
							alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
					}
					else
					{
						Intent intent = new Intent(getApplicationContext(), RunFinalService.class);
						intent.putExtra("call", pos);

						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						PendingIntent pendingIntent;

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							pendingIntent = PendingIntent.getService(context, 0, intent,
														  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						else pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						// Here callTime is the epoch-millisecond value from the custom picker, so
						// it is passed unchanged as the RTC_WAKEUP trigger time.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, callTime, pendingIntent);
						else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							alarmManager.setExact(AlarmManager.RTC_WAKEUP, callTime, pendingIntent);
						else
							alarmManager.set(AlarmManager.RTC_WAKEUP, callTime, pendingIntent);

					}

				}
			}
		});
	}

	/**
	 * Shows a dialog with date and time pickers. On OK it stores the chosen moment in "time" as
	 * epoch milliseconds, but only if it is not in the past.
	 */
	private void selectCustomTime()
	{
		View pickerView = View.inflate(context, R.layout.set_time, null);

		final AlertDialog d = new AlertDialog.Builder(context).create();

		final DatePicker datePicker = pickerView.findViewById(R.id.date);
		final TimePicker timePicker = pickerView.findViewById(R.id.time);

		// Follows the device's 12/24-hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));

		pickerView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// DatePicker months are zero-based, like the GregorianCalendar constructor, so
				// they are passed unchanged. Seconds and milliseconds are 0, and the device's
				// default time zone is used.
				GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
																   datePicker.getDayOfMonth(),
																   timePicker.getCurrentHour(),
																   timePicker.getCurrentMinute());

				long timeSet = calendar.getTimeInMillis();

				long curr = System.currentTimeMillis();
				// Because seconds are truncated, picking the current minute counts as past. For
				// example, choosing 14:05 at 14:05:30 gives 14:05:00, which is rejected. The
				// picker stays open so the user can choose again.
				if(timeSet < curr)
					new AlertDialog.Builder(context).setTitle("Past time").setMessage(
																"Please select time in the future")
							.setPositiveButton(android.R.string.yes,
											   new DialogInterface.OnClickListener()
											   {
												   public void onClick(DialogInterface dialog, int which)
												   {
													   ads();
												   }
											   })
							.setIcon(
									android.R.drawable.ic_dialog_alert)
							.show();
				else
				{
					// Any future time is a very large millisecond value, far above 600. That is
					// how the save handler tells it apart from a delay in seconds.
					prefs.edit().putLong("time", timeSet).commit();
					d.dismiss();
					ads();
				}

			}
		});

		d.setView(pickerView);

		d.show();
	}
}
