/*
 * Decides on each app start whether to ask the user for a store review, and shows that request as
 * a dialog built in code. app_launched keeps a launch count, the first-launch time and an opt-out
 * flag in the private "apprater" preferences, and calls showRateDialog once both thresholds are
 * met. The dialog gets the same preferences editor so that its "No, grazie" button can store the
 * opt-out flag, and each button logs a Firebase select_content event before dismissing.
 */
package com.dorneno.android.bam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppRater {
	private final static String APP_TITLE = "Bollo Auto & Moto";
	private final static String APP_PNAME = "com.dorneno.android.bolloauto";

	/**
	 * Zero days adds no offset to the time test in app_launched, so in practice the launch count
	 * alone decides.
	 */
	private final static int DAYS_UNTIL_PROMPT = 0;
	/**
	 * The first start stores count 1 and shows nothing; the second start stores 2, and 2 >= 2
	 * shows the dialog.
	 */
	private final static int LAUNCHES_UNTIL_PROMPT = 2;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Set only by the "No, grazie" button; once it is true, launches are no longer counted and
		// no dialog appears.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 is the default for a missing key, so it marks the first start; that time is stored
		// once and reused on later starts.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// show() does not wait for a click, so the commit below saves the count at once; a
				// later "No, grazie" click commits the opt-out flag through this same editor.
				showRateDialog(mContext, editor);
			}
		}

		editor.commit();
	}

	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Recensisci " + APP_TITLE);

		mContext.setTheme(android.R.style.DeviceDefault_Light_ButtonBar);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText("Se hai trovato utile " + APP_TITLE + ", condividi il tuo giudizio. Grazie per il supporto!");
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

		Button b1 = new Button(mContext);
		b1.setText("Recensisci " + APP_TITLE);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Review");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Review");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + APP_PNAME)));
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("Ricordamelo in futuro");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Review remember later");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Review remember later");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

				// Nothing is stored here, so with the count already past the threshold the dialog
				// comes back on the next start.
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText("No, grazie");
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a null editor the refusal is not saved and the prompt keeps returning on
				// later starts.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Review never");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Review never");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}
}
