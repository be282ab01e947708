/*
 * Turns an incoming push message, delivered as Intent extras, into a single system notification
 * whose tap opens the screen for the message type. onHandleIntent runs on the IntentService worker
 * thread. It clears existing notifications, reads "ticker" as the body text and "type" to pick a
 * branch, then posts the notification under id 1. For CONFIRM, ARRIVED and FINISH the target
 * activity depends on whether Brain.sharedBrain(this).getActualRequest() is non-null, with
 * SplashActivity as the fallback. CANCEL and any other type always open SplashActivity.
 */
package com.mp.helpers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mp.moviplus.ConfirmedServiceActivity;
import com.mp.moviplus.InProgressServiceActivity;
import com.mp.moviplus.R;
import com.mp.moviplus.RateDriverActivity;
import com.mp.moviplus.SplashActivity;
import com.mp.objects.Brain;

public class MPIntentService extends IntentService {


	private NotificationManager mNotificationManager;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public MPIntentService() {
		super("MPIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		Log.i("INTENT", extras.toString());

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first, together with the shared id 1 below, leaves at most one notification
		// from this app on screen.
		mNotificationManager.cancelAll();
		// Shown both as the collapsed text and as the expanded text through BigTextStyle. For
		// CANCEL and unknown types it is also the ticker.
		String msg = extras.getString("ticker");
		NotificationCompat.Builder mBuilder;
		PendingIntent contentIntent;
		Notification notification;
		// extras and type must both be non-null, since extras.toString and type.equals are called
		// on them directly.
		String type = extras.getString("type");

		Log.e("INTENT", extras.toString());

		// Example: type "ARRIVED" with a request held by Brain opens InProgressServiceActivity,
		// and the same type with no request opens SplashActivity.
		if (type.equals("CONFIRM")) {
			mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker("Tu conductor ha confirmado").setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentTitle("Moviplus").setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[] { 500 }).setContentText(msg);
			Intent resultIntent;
			// The tap target is chosen when the message arrives, not when the user taps, so it
			// reflects Brain's state at arrival.
			if(Brain.sharedBrain(this).getActualRequest() != null){
				resultIntent = new Intent(this,ConfirmedServiceActivity.class);
				// If the target activity is already in the task, the activities above it are
				// removed and the existing instance receives the intent in onNewIntent instead of
				// being recreated.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			else{
				resultIntent = new Intent(this,SplashActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent
			// and replaces its extras instead of creating another one.
			contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			notification = mBuilder.build();
			// Every branch uses the same id 1, so a new message replaces the previous one.
			mNotificationManager.notify(1, notification);
		}
		else if (type.equals("ARRIVED")) {
			mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker("Tu conductor ha llegado y espera por ti").setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentTitle("Moviplus").setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[] { 500 }).setContentText(msg);
			Intent resultIntent;
			if(Brain.sharedBrain(this).getActualRequest() != null){
				resultIntent = new Intent(this,InProgressServiceActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			else{
				resultIntent = new Intent(this,SplashActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			notification = mBuilder.build();
			mNotificationManager.notify(1, notification);
		}
		else if (type.equals("FINISH")) {
			mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker("Tu viaje ha finalizado").setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentTitle("Moviplus").setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[] { 500 }).setContentText(msg);
			Intent resultIntent;
			if(Brain.sharedBrain(this).getActualRequest() != null){
				resultIntent = new Intent(this,RateDriverActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			else{
				resultIntent = new Intent(this,SplashActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			notification = mBuilder.build();
			mNotificationManager.notify(1, notification);
		}
		else if (type.equals("CANCEL")) {
			mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(msg).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentTitle("Moviplus").setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[] { 500 }).setContentText(msg);
			Intent resultIntent = new Intent(this,SplashActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			notification = mBuilder.build();
			mNotificationManager.notify(1, notification);
		}
		else {
			mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(msg).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentTitle("Moviplus").setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[] { 500 }).setContentText(msg);
			Intent resultIntent = new Intent(this,SplashActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			notification = mBuilder.build();
			mNotificationManager.notify(1, notification);

		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		MPBroadcastReceiver.completeWakefulIntent(intent);
	}

}
