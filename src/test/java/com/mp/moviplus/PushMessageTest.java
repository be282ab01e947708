/*
 * Feeds GCM-style broadcasts to the app and checks the notification each one produces. push()
 * sends the RECEIVE broadcast with a type and a ticker, and drains the looper so the receiver
 * runs. It then runs the MPIntentService the receiver started by hand and returns the one
 * notification posted. opens() reads which activity the notification's content intent targets,
 * which depends on the push type and on whether Brain holds a current ride.
 */
package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.mp.helpers.MPIntentService;
import com.mp.objects.Request;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends ScreenTest {

    /** Sends the push as GCM does and lets the service that the receiver starts handle it. */
    private Notification push(String type, String ticker) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.mp.moviplus")
                .putExtra("type", type).putExtra("ticker", ticker));
        // pass(0) drains the looper so the broadcast is delivered without moving the clock.
        pass(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MPIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is created here and
        // handleIntent is called directly.
        Robolectric.buildIntentService(MPIntentService.class, started).create().handleIntent();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void aPushPostsTheNotificationOfItsType() {
        // A stored TAKEN ride makes a CONFIRM push open the confirmed-ride screen.
        brain().setActualRequest(new Request(0, "4.6,-74.0", "Calle 57", "TAKEN", "1", null));
        Notification confirm = push("CONFIRM", "Carlos llega en un Chevrolet Spark");
        // For CONFIRM the ticker shown is fixed text, while the ticker sent in the push becomes
        // the content text.
        assertEquals("Tu conductor ha confirmado", confirm.tickerText.toString());
        assertEquals("Carlos llega en un Chevrolet Spark", shadowOf(confirm).getContentText().toString());
        assertEquals(ConfirmedServiceActivity.class.getName(), opens(confirm));
    }

    @Test
    public void withoutARideOrWhenCancelledThePushOpensTheSplash() {
        // With no ride stored, a CONFIRM push opens the splash screen instead; a CANCEL push keeps
        // the pushed ticker and also opens the splash screen.
        assertEquals(SplashActivity.class.getName(), opens(push("CONFIRM", "Tu conductor va en camino")));
        brain().setActualRequest(new Request(0, "4.6,-74.0", "Calle 57", "TAKEN", "1", null));
        Notification cancel = push("CANCEL", "Tu servicio fue cancelado");
        assertEquals("Tu servicio fue cancelado", cancel.tickerText.toString());
        assertEquals(SplashActivity.class.getName(), opens(cancel));
    }
}
