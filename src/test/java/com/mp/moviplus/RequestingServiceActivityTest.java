/*
 * Tests the waiting screen shown while a ride request has no driver. screen() opens
 * RequestingServiceActivity with FROM_CLOSED=YES over a ride that waitingRide stored, and keeps
 * the controller so tests can destroy the screen. The screen checks the request on a timer that
 * the tests advance with pass. The tests cover a driver taking the request, the user cancelling,
 * the outcome of each kind of cancel reply, and a cancel that fails while a status poll is held.
 * They also cover a server-side cancel that persists across a fresh launch, and the countdown
 * resuming from the ride's age and running out.
 */
package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import com.mp.objects.Request;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RequestingServiceActivityTest extends ScreenTest {

    private ActivityController<RequestingServiceActivity> controller;

    private RequestingServiceActivity screen() {
        Intent intent = new Intent(app, RequestingServiceActivity.class).putExtra("FROM_CLOSED", "YES");
        controller = Robolectric.buildActivity(RequestingServiceActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void aDriverTakingTheRequestIsStoredAndShown() throws Exception {
        Request request = waitingRide(0);
        RequestingServiceActivity screen = screen();
        // Driver 3 takes the request on the backend; passing five seconds lets the screen's next
        // poll see the change.
        standIn("/driver/take", "requestId=" + request.getRequestId() + "&driverId=3");
        pass(5);
        waitFor(() -> "TAKEN".equals(brain().getActualRequest().getStatus()));
        assertEquals("Andrés Rojas", brain().getActualRequest().getService().getDriver().getName());
        assertEquals(ConfirmedServiceActivity.class.getName(), nextStarted());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theUserCancelsTheRequest() throws Exception {
        Request request = waitingRide(0);
        RequestingServiceActivity screen = screen();
        screen.cancelService(null);
        assertEquals("¿Seguro que deseas cancelar este servicio?", alert());
        answerAlert();
        waitFor(() -> brain().getActualRequest() == null);
        assertTrue(screen.isFinishing());
        // Once the cancellation has reached the backend, the request's status there reads ERROR.
        assertEquals("ERROR", standIn("/requests/getRequestStatus.json", "requestId=" + request.getRequestId())
                .getString("status"));
    }

    @Test
    public void cancelRepliesDecideWhetherTheRequestEnds() throws Exception {
        waitingRide(0);
        RequestingServiceActivity screen = screen();
        standInDown();
        // The cancellation is called directly here, not through the confirm dialog.
        screen.sendCancelationRequest();
        waitForAlert("No tienes conexión a internet, por favor intenta de nuevo más tarde");
        answerAlert();
        screen.getResponse("<html>");
        assertEquals("No tienes conexión a internet, por favor intenta de nuevo más tarde", alert());
        // An ERROR status keeps the request stored and the screen open; only an OK status clears
        // the ride and finishes the screen.
        screen.getResponse("{\"status\":\"ERROR\"}");
        assertNotNull(brain().getActualRequest());
        assertFalse(screen.isFinishing());
        screen.getResponse("{\"status\":\"OK\"}");
        assertNull(brain().getActualRequest());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancellationThatFailsKeepsTheWaitGoing() throws Exception {
        waitingRide(0);
        RequestingServiceActivity screen = screen();
        // From here requests queue up in held, so the test decides the order in which the poll and
        // the cancellation complete.
        List<Runnable> held = holdRequests();
        pass(5);
        screen.sendCancelationRequest();
        // the status poll sent before the cancellation is answered; the cancellation finds no connection
        held.remove(0).run();
        // The hosts change comes after the poll has run and before the cancellation runs, so only
        // the cancellation fails.
        standInDown();
        held.remove(0).run();
        waitForAlert("No tienes conexión a internet, por favor intenta de nuevo más tarde");
        assertNotNull(brain().getActualRequest());
        assertFalse(screen.isFinishing());
        answerAlert();
        pass(5);
        // Five more seconds queued exactly one new request, so the timer kept running after the
        // failed cancel.
        assertEquals(1, held.size());

        controller.destroy();
        pass(10);
        // The count is still one after destroy and ten more seconds, so nothing new is scheduled
        // once the screen is gone.
        assertEquals(1, held.size());
    }

    @Test
    public void aRequestCancelledAtTheServerEndsTheWait() throws Exception {
        Request request = waitingRide(0);
        RequestingServiceActivity screen = screen();
        standIn("/driver/cancel", "requestId=" + request.getRequestId());
        pass(5);
        waitForAlert("Este servicio ha sido cancelado.");
        answerAlert();
        assertTrue(screen.isFinishing());
        assertNull(brain().getActualRequest());
        // the next launch reads what was saved and no longer returns to the wait
        freshInstall();
        // Activities started earlier are cleared so nextStarted reports only what the splash
        // screen starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.setupActivity(SplashActivity.class);
        pass(2);
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void reopenedTheCountResumesAndRunsOut() throws Exception {
        // The ride was requested 190 seconds ago, so the progress bar should start near 190.
        waitingRide(190);
        RequestingServiceActivity screen = screen();
        int resumed = ((ProgressBar) screen.findViewById(R.id.lrsa_progress_bar)).getProgress();
        // The delta of 1 allows for a second lost while the ride is built and the screen is
        // opened.
        assertEquals(190, resumed, 1);
        // This stops one second short of TOTAL_TIME: with resumed at 190 it passes TOTAL_TIME
        // minus 191 seconds, so no alert shows yet, and the next second ends the wait.
        pass(RequestingServiceActivity.TOTAL_TIME - resumed - 1);
        assertNull(alert());
        pass(1);
        assertEquals("Todos nuestros conductores se encuentran ocupados, por favor intenta de nuevo más tarde",
                alert());
        answerAlert();
        assertNull(brain().getActualRequest());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }
}
