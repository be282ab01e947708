/*
 * Shows a splash screen for SPLASH_DISPLAY_LENGTH (2000 ms), clears this app's notifications, then
 * routes by the state saved in the shared Brain. A user not logged in goes to FirstViewActivity; a
 * logged-in user with no stored request goes to MainActivity, and one with a request goes by its
 * status: WAITING to RequestingServiceActivity, TAKEN to ConfirmedServiceActivity, ARRIVED or
 * FINISH to InProgressServiceActivity.
 */
package com.mp.moviplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.mp.objects.Brain;

public class SplashActivity extends Activity {

	private final int SPLASH_DISPLAY_LENGTH = 2000;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash_activity);
		TextView phrase = (TextView) findViewById(R.id.lsa_phrase);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Thin.otf");
		phrase.setTypeface(typeFace);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, each time the splash is created.
		mNotificationManager.cancelAll();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean isRegistered = Brain.sharedBrain(SplashActivity.this)
						.isLoggedIn();
				if (isRegistered) {
					if (Brain.sharedBrain(SplashActivity.this)
							.getActualRequest() == null) {
						Intent intent = new Intent(SplashActivity.this,
								MainActivity.class);
						// NEW_TASK with CLEAR_TASK starts the target as the only screen of a fresh
						// task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						SplashActivity.this.startActivity(intent);
					} else {
						String status = Brain.sharedBrain(SplashActivity.this)
								.getActualRequest().getStatus();
						if (status.equals("WAITING")) {
							Intent intent = new Intent(SplashActivity.this,
									RequestingServiceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							// Tells RequestingServiceActivity to resume its progress from the time
							// the request was asked instead of from zero.
							intent.putExtra("FROM_CLOSED", "YES");
							SplashActivity.this.startActivity(intent);
						} else if (status.equals("TAKEN")) {
							Intent intent = new Intent(SplashActivity.this,
									ConfirmedServiceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							SplashActivity.this.startActivity(intent);
						} else if (status.equals("ARRIVED")
								|| status.equals("FINISH")) {
							Intent intent = new Intent(SplashActivity.this,
									InProgressServiceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							SplashActivity.this.startActivity(intent);
						}
					}
				} else {
					Intent mainIntent = new Intent(SplashActivity.this,
							FirstViewActivity.class);
					SplashActivity.this.startActivity(mainIntent);
				}
				// Finishes after every branch, so Back never returns to the splash.
				SplashActivity.this.finish();
			};
		}, SPLASH_DISPLAY_LENGTH);
	}

}
