package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.mp.objects.Request;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ConfirmedServiceActivityTest extends ScreenTest {

    private ActivityController<ConfirmedServiceActivity> controller;
    private ConfirmedServiceActivity screen;

    private void open() {
        deviceAt(LAT, LNG);
        controller = Robolectric.buildActivity(ConfirmedServiceActivity.class).setup();
        screen = controller.get();
        assertEquals("Tu conductor ha confirmado y viene en camino.", alert());
        answerAlert();
    }

    private Marker car() throws Exception {
        Field marker = ConfirmedServiceActivity.class.getDeclaredField("driverMarker");
        marker.setAccessible(true);
        return (Marker) marker.get(screen);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theDriverIsShownFollowedAndArrives() throws Exception {
        Request request = takenRide("2");
        standIn("/driver/move", "driverId=2&lat=4.652&lng=-74.06");
        open();
        assertEquals("Luisa Gómez", text(R.id.lfdi_label_name));
        assertEquals("Renault Logan", text(R.id.lfdi_vehicle_model));
        assertEquals("DEF456", text(R.id.lfdi_plates_text));
        assertTrue(text(R.id.lfdi_rating_text).matches("\\d[.,]\\d"));
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.lfdi_profile_picture)).getDrawable()).getBitmap());

        pass(8);
        waitFor(() -> car() != null);
        assertEquals(4.652, car().getPosition().latitude, 1e-9);
        standIn("/driver/move", "driverId=2&lat=4.65&lng=-74.06");
        pass(8);
        waitFor(() -> car().getPosition().latitude == 4.65);
        // moving south
        assertEquals(180, car().getRotation(), 0.1);

        standIn("/driver/arrive", "requestId=" + request.getRequestId());
        pass(8);
        waitForAlert("Tu conductor ha llegado y espera por ti.");
        assertEquals("ARRIVED", brain().getActualRequest().getStatus());
        answerAlert();
        assertEquals(InProgressServiceActivity.class.getName(), nextStarted());
    }

    @Test
    public void theMenuCallsTheDriverOrCancelsTheRide() throws Exception {
        takenRide("2");
        open();
        screen.menuClicked(null);
        assertEquals("¿Qué deseas hacer?", alert());
        answerAlert();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3107654321", call.getDataString());

        screen.menuClicked(null);
        answerAlert(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> brain().getActualRequest() == null);
        assertTrue(screen.isFinishing());
        assertFalse(standIn("/standin/driver", "driverId=2").getBoolean("busy"));
    }

    @Test
    public void aCancelThatFailsKeepsFollowingTheRide() throws Exception {
        takenRide("2");
        open();
        List<Runnable> held = holdRequests();
        pass(8);
        screen.cancelService();
        // the status poll sent before the cancel is answered; the cancel finds no connection
        held.remove(0).run();
        standInDown();
        held.remove(0).run();
        waitForAlert("No tienes conexión a internet, por favor intenta de nuevo más tarde");
        assertNotNull(brain().getActualRequest());
        assertFalse(screen.isFinishing());
        answerAlert();
        pass(8);
        assertEquals(1, held.size());
        screen.cancelService();
        screen.getResponse("<html>");
        assertEquals("No tienes conexión a internet, por favor intenta de nuevo más tarde", alert());
    }

    @Test
    public void aClosedScreenStopsPollingAndLocating() throws Exception {
        takenRide("2");
        open();
        assertTrue(locates(screen));
        List<Runnable> held = holdRequests();
        controller.destroy();
        pass(16);
        assertTrue(held.isEmpty());
        assertFalse(locates(screen));
    }

    @Test
    public void aRideCancelledAtTheServerIsCleared() throws Exception {
        Request request = takenRide("2");
        open();
        standIn("/driver/cancel", "requestId=" + request.getRequestId());
        pass(8);
        waitForAlert("Este servicio ha sido cancelado.");
        answerAlert();
        assertNull(brain().getActualRequest());
        assertTrue(screen.isFinishing());
    }
}
