/*
 * Shows a title-less dialog asking the user to rate the app, with a "don't show" checkbox backed
 * by the "nevershowrate" preference. Closing saves the checkbox; releasing the rate image marks
 * "rated" and opens the app's store page.
 */
package us.mireria.fakecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

public class RateDialog {
	private ImageView close;
	private ImageView rate;
	private SharedPreferences prefs;
	private Activity activity;
	private CheckBox dontShow;

	public void showDialog(final Activity hostActivity){
		final Dialog dialog = new Dialog(hostActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rate);
		activity = hostActivity;
		prefs = activity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
		
		dontShow = dialog.findViewById(R.id.dontshow); 
		// The box starts in its saved state, so reopening the dialog shows the earlier choice.
		dontShow.setChecked(prefs.getBoolean("nevershowrate", false));
		
		close = dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox value is written only when close is tapped.
				prefs.edit().putBoolean("nevershowrate", dontShow.isChecked()).commit();
				dialog.dismiss();
			}
		});
		rate = dialog.findViewById(R.id.imageView1);
		rate.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press shows the lit image and the release restores it; only the release opens
				// the store.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rate.setImageResource(R.drawable.rateon);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					rate.setImageResource(R.drawable.rateoff);
					try {
						// "rated" is written before the launch, so it stays true even when no app
						// can open the market link and the catch just closes the dialog.
						prefs.edit().putBoolean("rated", true).commit();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
						activity.startActivity(i);
						dialog.dismiss();
					} catch (Exception e) {
						dialog.dismiss();
					}
				}
				// Returning true consumes the press, so the release event also reaches this
				// listener.
				return true;
			}
		});
		dialog.show();
	}
}
