/*
 * Shows a simulated incoming-call screen, even over the lock screen, and plays it through until
 * the user answers or hangs up. onCreate reads the caller details from a serialized DataForCall in
 * a private file named "Call " plus the "call" extra, or from shared preferences when that read
 * fails or there are no extras. It then starts the ringtone, the vibration, and either the chosen
 * photo or a cycling default animation. Answering plays an optional voice clip and starts a timer;
 * ending stops all output, may log the call, and leaves. Background threads drive the animation
 * and the timer by posting to mHandler, and each stops when its shared flag
 * (changeDefaultScreenCalling or counting) becomes false.
 */
package us.mireria.fakecall;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ActivityFinalCall extends Activity {

	private MediaPlayer mMediaPlayer;
	private Context context = this;
	private ImageView caller;
	private TextView name, info, number;
	private ImageView downPanel;
	private ImageView up;
	private SharedPreferences prefs;
	private DataForCall callObject;
	private Vibrator vibrator;
	/**
	 * Replaced in onCreate with the real screen width in pixels; it splits the bottom panel into
	 * answer and end halves and is the target size for decodeUri.
	 */
	private int width = 1080;
	private Handler mHandler = new Handler();
	/**
	 * Elapsed talk time, changed only by the timer's posted runnables on the main thread and read
	 * by endCall for the logged duration.
	 */
	private int seconds = 0;
	private int minutes = 0;
	/**
	 * Set on ACTION_DOWN, so the choice made on ACTION_UP depends on where the touch began, not
	 * where it ended.
	 */
	private boolean leftPanelTouched;
	private MediaPlayer callPlayer;
	/**
	 * Index into both frame arrays; it wraps to 0 after the last frame.
	 */
	private int currentDefaultScreen = 0;
	private boolean counting = true;
	private boolean defaultCaller = false;
	/**
	 * Loop flag of the default-photo animation thread; answerCall, endCall and onDestroy clear it.
	 */
	private boolean changeDefaultScreenCalling = true;
	/**
	 * Decides whether endCall logs the call as incoming or missed.
	 */
	private boolean answered = false;
	/**
	 * True only after the file was read into a non-null object; while false, onCreate, answerCall
	 * and endCall use preferences instead.
	 */
	private boolean gotDataFromObject = false;

	/**
	 * Animation frames; defaultScreensSmaller holds the matching frame at each index and is tried
	 * when loading the full one runs out of memory.
	 */
	private int[] defaultScreens = new int[]{R.drawable.call_zero,
			R.drawable.call1, R.drawable.call_two, R.drawable.call3};
	private int[] defaultScreensSmaller = new int[]{R.drawable.call_zero_smaller,
			R.drawable.call1_smaller, R.drawable.call_two_smaller, R.drawable.call3_smaller};

	@Override
	public void onAttachedToWindow() {
		// The same bits are passed as value and mask, so these three flags are switched on and no
		// others change.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.finalcall);

		prefs = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);

		WindowManager display = getWindowManager();
		// Display.getSize needs API 13; older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getDefaultDisplay().getSize(size);
			width = size.x;
		} else {
			width = display.getDefaultDisplay().getWidth();
		}

		caller = findViewById(R.id.caller);
		name = findViewById(R.id.surname);
		info = findViewById(R.id.currentstate);
		number = findViewById(R.id.phone);
		downPanel = findViewById(R.id.down);
		up = findViewById(R.id.top);
		// Preference values are shown first; a successfully read DataForCall overwrites them
		// below.
		name.setText(prefs.getString("name", "Private number"));
		number.setText(prefs.getString("number", ""));

		// Bundle.getInt returns 0 for a missing key, so an intent without "call" tries the file
		// "Call 0".
		Bundle b = getIntent().getExtras();
		if (b != null) {
			try {
				FileInputStream fis = this.openFileInput("Call "
						+ b.getInt("call"));
				try {
					ObjectInputStream is = new ObjectInputStream(fis);
					callObject = (DataForCall) is.readObject();
					is.close();
				} finally {
					fis.close();
				}
				if (callObject != null) {
					name.setText(callObject.getName());
					number.setText(callObject.getPhone());
					// An empty URI means no photo was chosen; a decode failure also falls back to
					// the animation.
					if (callObject.getPhotoURI().equals("")) {
						defaultCallerPhoto();
					} else {
						try {
							Uri selectedImage = Uri.parse(callObject
									.getPhotoURI());
							Bitmap correctBmp = decodeUri(selectedImage);
							caller.setImageBitmap(correctBmp);
						} catch (Exception e) {
							defaultCallerPhoto();
						}
					}

					if (callObject.isSound()) {
						playRingtone();
					}
					if (callObject.isVibration()) {
						vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						// No delay, then 300 ms on and 300 ms off. A repeat index of 0 loops the
						// pattern until stopVibration cancels it.
						long[] pattern = { 0, 300, 300 };
						vibrator.vibrate(pattern, 0);
					}
					gotDataFromObject = true;
				}
			} catch (Exception e1) {
			}
		}
		// Any exception while reading the file is swallowed above, which leaves this flag false
		// and sends setup down the preference path.
		if (!gotDataFromObject) {
			if (prefs.getBoolean("sound", true)) {
				playRingtone();
			}
			if (prefs.getBoolean("vibration", true)) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 0, 300, 300 };
				vibrator.vibrate(pattern, 0);
			}
			// Unlike the object path, only IOException falls back to the animation here.
			String imgFile = prefs.getString("photo", "");
			if (imgFile.equals("")) {
				defaultCallerPhoto();
			} else {
				Uri selectedImage = Uri.parse(imgFile);
				try {
					Bitmap correctBmp = decodeUri(selectedImage);
					caller.setImageBitmap(correctBmp);
				} catch (IOException e) {
					defaultCallerPhoto();
				}
			}
		}
		downPanel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// With width 1080, a touch starting at x=400 answers when lifted and one at
					// x=700 ends the call.
					if (event.getX() < width / 2) {
						leftPanelTouched = true;
					} else {
						leftPanelTouched = false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (leftPanelTouched) {
						answerCall();
					} else {
						endCall();
					}
				}

				return true;
			}
		});
	}

	private void playRingtone() {
		// The ring volume is copied onto the music stream. The ringtone then loops on the ring
		// stream only when that volume is non-zero, so a silenced ringer leaves the player created
		// but never started. Any failure is ignored and the call continues silently.
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volumeRing = manager.getStreamVolume(AudioManager.STREAM_RING);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeRing,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(this, notification);
			if (manager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {

		}
	}

	private void defaultCallerPhoto() {
		defaultCaller = true;
		// Posts one frame change every 300 ms, so the four frames cycle in 1.2 s; views are
		// touched only inside posted runnables on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (changeDefaultScreenCalling) {
					try {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// Checked again because the flag can be cleared between posting
								// and running.
								if (changeDefaultScreenCalling) {
									try {
										caller.setImageResource(defaultScreens[currentDefaultScreen]);
									} catch (OutOfMemoryError e) {

										try {
											caller.setImageResource(defaultScreensSmaller[currentDefaultScreen]);
										} catch (OutOfMemoryError e1) {
										}
									}
									currentDefaultScreen++;
									if (currentDefaultScreen == defaultScreens.length) {
										currentDefaultScreen = 0;
									}
								}
							}
						});
						Thread.sleep(300);
						// Once the flag is cleared, a final post replaces the last frame with the
						// plain caller image.
						if (!changeDefaultScreenCalling) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									caller.setImageResource(R.drawable.typical_caller);
								}
							});
						}
					} catch (Exception e) {
					} catch (Error e) {
					}

				}
			}
		}).start();
	}

	private void answerCall() {
		answered = true;
		changeDefaultScreenCalling = false;
		// Ringing stops before the panel changes, and the new listener below makes any lift on the
		// panel end the call.
		stopRingtone();
		stopVibration();
		try {
			downPanel.setImageResource(R.drawable.bottom_answer);
		} catch (OutOfMemoryError e) {
			try {
				downPanel.setImageResource(R.drawable.bottom_answer_smaller);
			} catch (OutOfMemoryError e1) {
			}
		}
		up.setImageResource(R.drawable.top_answered);
		downPanel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					endCall();
				}

				return true;
			}
		});
		String voiceFile = "";
		// The voice clip comes from the same source onCreate chose.
		if (callObject != null && gotDataFromObject) {
			voiceFile = callObject.getVoiceURI();
		} else {
			voiceFile = prefs.getString("voice", "");
		}
		if (!voiceFile.equals("")) {
			callPlayer = new MediaPlayer();
			// The clip plays on the voice-call stream rather than the ring stream; playback errors
			// are only printed.
			callPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			Uri selectedaudio = Uri.parse(voiceFile);
			try {
				callPlayer.setDataSource(context, selectedaudio);
				callPlayer.prepare();
				callPlayer.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This ticks once per second until endCall or onPause clears counting. The time is
				// shown before the increment, so the first value is 00:00.
				while (counting) {
					try {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// Zero padding keeps two digits: minutes 3 and seconds 7 show
								// "03:07", while 100 minutes or more show three digits.
								String mm = "", ss = "";
								if (minutes < 10) {
									mm = "0" + minutes;
								} else {
									mm = "" + minutes;
								}
								if (seconds < 10) {
									ss = "0" + seconds;
								} else {
									ss = "" + seconds;
								}
								info.setText(mm + ":" + ss);
								seconds++;
								if (seconds == 60) {
									seconds = 0;
									minutes++;
								}
							}
						});
						Thread.sleep(1000);
					} catch (Exception e) {
					}

				}
			}
		}).start();

		// Sets the plain image at once instead of waiting for the animation thread's last post.
		if (defaultCaller) {
			caller.setImageResource(R.drawable.typical_caller);
		}
	}

	/**
	 * Stops all output first. After 2 s it opens the home screen and finishes, and after 6 s it
	 * starts ActivityFirst. Both delayed runnables sit on mHandler, which finish does not clear.
	 */
	private void endCall() {
		stopRingtone();
		stopVibration();
		stopCallSpeech();
		changeDefaultScreenCalling = false;
		downPanel.setImageResource(R.drawable.bottom_ended);
		up.setImageResource(R.drawable.up_ended);
		info.setText("Call ended");
		counting = false;
		// An ended call takes no more touches, so it is ended and logged once.
		downPanel.setOnTouchListener(null);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
				} catch (Exception e) {
				}
				finish();
			}
		}, 2000);

		boolean addToLog = false;
		if (gotDataFromObject && callObject != null) {
			addToLog = callObject.isCallLog();
		} else {
			addToLog = prefs.getBoolean("log", true);
		}
		// The ended call goes into the phone's call log: incoming when answered, else missed.
		if (addToLog) {
			try {
				ContentValues values = new ContentValues();
				// Number and name are read back from the views, so they match whichever source
				// onCreate used.
				values.put(CallLog.Calls.NUMBER, number.getText().toString());
				values.put(CallLog.Calls.CACHED_NAME, name.getText().toString());
				values.put(CallLog.Calls.TYPE, answered ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE);
				values.put(CallLog.Calls.DATE, System.currentTimeMillis());
				// Counts timer ticks, for example 1 minute and 5 ticks give 65 seconds; an
				// unanswered call logs 0.
				values.put(CallLog.Calls.DURATION, minutes * 60 + seconds);
				getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			} catch (Exception e) {
			}
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent(context, ActivityFirst.class));
			}
		}, 6000);
	}

	private void stopRingtone() {
		if (mMediaPlayer != null) {
			try {
				// Nulling the player makes a second call, such as onPause after endCall, do
				// nothing.
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Releases the voice clip player, ignoring any exception.
	 */
	private void stopCallSpeech() {
		if (callPlayer != null) {
			try {
				callPlayer.release();
			} catch (Exception e) {
			}
		}
	}

	private void stopVibration() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	@Override
	protected void onPause() {
		// Clearing counting ends the timer thread after its current sleep. The audio and vibration
		// stop along with it.
		counting = false;
		stopRingtone();
		stopVibration();
		stopCallSpeech();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Ends the default caller animation thread.
		changeDefaultScreenCalling = false;
		super.onDestroy();
	}

	/**
	 * Decodes in two passes: first only the dimensions, then the pixels with a power-of-two
	 * inSampleSize, so large photos are shrunk while being read.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream bounds = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(bounds, null, o);
		bounds.close();
		final int REQUIRED_SIZE = width;

		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			// Halving stops as soon as either side would fall below width. With width 1080, a
			// 4000x3000 image halves once to 2000x1500 and stops because 1000 < 1080, giving scale
			// 2.
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// The stream from the size pass is closed, so a fresh one is opened for the pixels.
		InputStream pixels = getContentResolver().openInputStream(selectedImage);
		Bitmap bmp = BitmapFactory.decodeStream(pixels, null, o2);
		pixels.close();
		return bmp;
	}

}
