/*
 * Drives the in-progress ride screen against the test backend. Each test builds an arrived ride
 * through ScreenTest's helpers and opens InProgressServiceActivity. It then changes the ride
 * through standIn, the way a driver's app would, and advances the main looper clock so the
 * screen's timed status check picks the change up. The tests check that a finished ride stores its
 * price and opens the rating screen, and that a server-side cancel clears the stored ride and
 * returns to MainActivity. They also check that destroying the screen leaves no queued requests
 * and no location listener.
 */
package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.mp.objects.Request;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class InProgressServiceActivityTest extends ScreenTest {

    @Test
    public void aFinishedRideIsPricedAndGoesToTheRating() throws Exception {
        Request request = arrivedRide("4");
        deviceAt(LAT, LNG);
        InProgressServiceActivity screen = Robolectric.setupActivity(InProgressServiceActivity.class);
        assertEquals("Marta Díaz", ((TextView) screen.findViewById(R.id.lfdi_label_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.lfdi_menu_button).getVisibility());

        standIn("/driver/finish", "requestId=" + request.getRequestId() + "&price=12500");
        // Advancing the looper clock lets the screen's timed status check fire; the reply comes
        // back off the main thread, so waitFor keeps idling until the FINISH status has been
        // stored.
        pass(6);
        waitFor(() -> "FINISH".equals(brain().getActualRequest().getStatus()));
        assertEquals(12500, brain().getActualRequest().getService().getPrice());
        assertEquals(RateDriverActivity.class.getName(), nextStarted());
    }

    @Test
    public void aRideCancelledAtTheServerReturnsToTheMainScreen() throws Exception {
        Request request = arrivedRide("4");
        Robolectric.setupActivity(InProgressServiceActivity.class);
        standIn("/driver/cancel", "requestId=" + request.getRequestId());
        pass(6);
        waitForAlert("Este servicio ha sido cancelado.");
        answerAlert();
        assertNull(brain().getActualRequest());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void aClosedScreenStopsPollingAndLocating() throws Exception {
        arrivedRide("4");
        deviceAt(LAT, LNG);
        ActivityController<InProgressServiceActivity> controller = Robolectric.buildActivity(InProgressServiceActivity.class).setup();
        assertTrue(locates(controller.get()));
        // From here each request the screen sends lands in held instead of running, so a list
        // still empty after twelve more seconds shows that nothing was scheduled after destroy.
        List<Runnable> held = holdRequests();
        controller.destroy();
        pass(12);
        assertTrue(held.isEmpty());
        // The activity itself was registered as the location listener before destroy, so this
        // checks that destroy also removed its updates.
        assertFalse(locates(controller.get()));
    }
}
