/*
 * Shows the home screen: it counts launches in preferences, starts the Unity Ads, StartApp and
 * Flurry SDKs, and wires the share, saved-calls and new-call buttons. It also fills a row with
 * icons for up to four listed packages that are not installed, each opening that package's store
 * page. If every listed package is installed, it shows one pressable image that triggers an ad
 * instead. A background thread wakes every five seconds and posts an animation of a random icon to
 * the UI thread, alternating two animations. onPause and onResume stop and restart that thread
 * through the shakingIcons flag.
 */
package us.mireria.fakecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityFirst extends Activity {
	
	/**
	 * Shared key names; ActivitySaved reads lastFileName as the highest saved call number.
	 */
	public static final String log="log",name="name",number="number",photo="photo",voice="voice",sound="sound",
			vibration="vibration",time="time",lastFileName="last",lastFileNameVoice="lastvoice",loop="loop";
	/**
	 * ads() in both activities compares the wall clock with this value and shows nothing until it
	 * is passed.
	 */
	public static final long adsStartTime = 1694138400000L;
	private ImageView custom,saved;
	private SharedPreferences prefs;
	private Animation showFromTop,bounce,bounce2;
	private LinearLayout houseapps;
	/**
	 * Parallel to iconsInOrder: index i of each array describes the same package, and both hold
	 * ten entries.
	 */
	private String[] packagesInOrder= {"us.clothes.body.scanner.naked.smokers","us.clap.phone.finder.smokers",
			"us.modern.thermometer.smokers","us.bubble.level.smokers","us.mireria.spideronphone",
			"us.mireria.megazoom","us.universalapps.smoke.virtual.cigarette","us.whistle.phone.finder.smokers",
			"us.universalapps.virtua.lighter.cigarette","us.ecigarette.smokers",
	};
	private int[] iconsInOrder= {R.drawable.bodyscan,R.drawable.clapphone,R.drawable.thermo,
			R.drawable.bubblelevel,R.drawable.spider,R.drawable.zoom,R.drawable.cigarette,
			R.drawable.whistlephone,R.drawable.lighter,R.drawable.ecigarette};
	
	/**
	 * shakingIcons keeps the shake loop alive; animationType picks bounce when true and bounce2
	 * when false, and flips after each shake.
	 */
	private boolean shakingIcons = true,animationType=true;
	private List<ImageView> iconsViews = new ArrayList<ImageView>();
	/**
	 * Static, so a thread started by any instance replaces the previous one, and the old loop
	 * exits on its next check.
	 */
	private static Thread shakeThread;
	private Handler mHandler = new Handler(); // posts the icon animations to the UI thread
	private int timeBetweenShakes = 5000;
	Activity activity = this;
	/**
	 * Set only by the Unity load callback; until then ads() falls back to StartApp.
	 */
	boolean unityReady = false;
	
	private Context context = this;

	/**
	 * A NameNotFoundException means the package is absent; any other exception is not caught here.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (NameNotFoundException e) {
	        return false;
	    }
	}
	
	@Override
	protected void onPause() {		
		// Clearing the flag ends the shake loop after its current sleep, so no animations are
		// posted while paused.
		shakingIcons = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// On the first resume after onCreate the flag is still true and onCreate's thread is
		// running, so no second thread starts; only a resume after onPause gets here.
		if (!shakingIcons) {
			shakingIcons = true;
			shakeThread = null;
			// bounce is loaded in onCreate, so this guards against building a thread before the
			// animations exist.
			if (bounce != null && iconsViews != null) {
				shakeThread = new Thread(new Runnable() {
					public void run() {
						// A thread that onResume has replaced stops, even when the flag is
						// true again before its sleep ends.
						while (shakingIcons && shakeThread == Thread.currentThread()) {
							try {
								Thread.sleep(timeBetweenShakes);
								mHandler.post(new Runnable() {
									public void run() {
										// iconsViews always has at least one entry after onCreate,
										// either the single image or one to four package icons, so
										// the bound is never zero.
										int randomIcon = new Random().nextInt(iconsViews.size());
										if (animationType) {
											iconsViews.get(randomIcon).startAnimation(bounce);
										} else {
											iconsViews.get(randomIcon).startAnimation(bounce2);
										}
										animationType = !animationType;
									}
								});
							} catch (Exception e) {
								
							}
						}
					}
				});
				shakeThread.start();
			}
		}
		super.onResume();
	}

	// ads are shown only after the cutoff time
	private void ads() {
		if (System.currentTimeMillis() > adsStartTime) {
			if (unityReady) {
				UnityAds.show(activity,"Interstitial_Android",new UnityAdsShowOptions(), null);
			} else {
				StartAppAd.showAd(activity);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.first);
		
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Increments the "runned" launch count; for example a stored 4 becomes 5, and a first
		// launch goes from the default 0 to 1.
		prefs.edit().putLong("runned",prefs.getLong("runned",0)+1).commit();
		
		StartAppSDK.setUserConsent (this, "pas", System.currentTimeMillis(),true);
		StartAppAd.disableSplash();
		
		// Only after initialization completes is the interstitial placement loaded, and only a
		// successful load sets unityReady; an init or load failure leaves StartApp as the ad
		// source.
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
		
		ImageView shareButton = findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any exception while building or starting the share chooser results in ads()
				// instead.
				try {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String shareBody = "https://play.google.com/store/apps/details?id="+context.getPackageName();
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					startActivity(Intent.createChooser(sharingIntent, "Share via"));
				} catch (Exception e) {
					ads();
				}
			}
		});
		
		saved  = findViewById(R.id.last);
		custom = findViewById(R.id.newcall);

		saved.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), ActivitySaved.class);
				ActivityFirst.this.startActivity(myIntent);
			}
		});
		
		custom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), ActivityCustomizingCall.class);
				ActivityFirst.this.startActivity(myIntent);
			}
		});
		
		showFromTop = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.show_from_corner);
		
		bounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce); 
		bounce2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.up_down); 
		
		houseapps = findViewById(R.id.houseapps);
		// Filled in the order of packagesInOrder, keeping package and icon at the same index.
		final List<String> packagesNotInstalled = new ArrayList<String>();
		final List<Integer> iconsNotInstalled = new ArrayList<Integer>();
		
		for (int i=0 ;i<packagesInOrder.length;++i) {
			if (!isPackageInstalled(packagesInOrder[i], getApplicationContext())) {
				packagesNotInstalled.add(packagesInOrder[i]);
				iconsNotInstalled.add(iconsInOrder[i]);
			}
		}
		
		// Every listed package is installed, so one placeholder image is shown in place of the
		// icons.
		if (packagesNotInstalled.size()==0) {
			// all housepackages are installed
			final ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.appdayoff);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			layoutParams.setMargins(30, 30, 30, 30);
			imageView.setLayoutParams(layoutParams);
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The image shows the pressed state on down and the released state on up, and
					// the ad is shown only on release; returning true consumes the gesture, so the
					// up event reaches this listener.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						imageView.setImageResource(R.drawable.appdayon);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						imageView.setImageResource(R.drawable.appdayoff);
						ads();
					}
					return true;
				}
			});
			iconsViews.add(imageView);
			houseapps.addView(imageView);
			houseapps.startAnimation(showFromTop);
		} else {
			for (int i=0;i<packagesNotInstalled.size();++i) {
				// Only the first four missing packages get icons; with seven missing, indexes 0 to
				// 3 are shown and the loop breaks at 4.
				if (i<4) {
					ImageView imageView = new ImageView(this);
					imageView.setImageResource(iconsNotInstalled.get(i));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					layoutParams.setMargins(30, 30, 30, 30);
					imageView.setLayoutParams(layoutParams);
					// The index is copied into a final local so each click listener opens the
					// store page of its own package.
					final int position=i;
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								final String appName = packagesNotInstalled.get(position);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="+appName));
								startActivity(intent);
							} catch (Exception e) {
								// If no store app can handle the link, an ad is shown instead.
								ads();
							}
						}
					});
					iconsViews.add(imageView);
					houseapps.addView(imageView);
					houseapps.startAnimation(showFromTop);
				} else {
					break;
				}
			}
		}
		
		// Started last, once iconsViews is filled, so the first posted animation always has an
		// icon to pick.
		shakeThread = new Thread(new Runnable() {
			
			public void run() {
				while (shakingIcons && shakeThread == Thread.currentThread()) {
					try {
						Thread.sleep(timeBetweenShakes);
						mHandler.post(new Runnable() {
							public void run() {
								int randomIcon = new Random().nextInt(iconsViews.size());
								if (animationType) {
									iconsViews.get(randomIcon).startAnimation(bounce);
								} else {
									iconsViews.get(randomIcon).startAnimation(bounce2);
								}
								animationType = !animationType;
							}
						});
					} catch (Exception e) {
						
					}
				}
			}
		});
		shakeThread.start();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Opens this app's own store page, falling back to an ad when that fails.
		case R.id.action_settings2:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+getPackageName()));
				startActivity(intent);
			} catch (Exception e) {
				ads();
			}
			return true;
		// Shows a short usage dialog whose confirm button shows an ad.
		case R.id.action_settings:
			new AlertDialog.Builder(context)
			.setTitle("How to use")
			.setMessage("This app allows you to pretend that someone is calling to you. You can choose caller data and time of the call.")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ads();
				}
			})
	        .setIcon(android.R.drawable.ic_dialog_alert)
	         .show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
