/*
 * Tests the rating screen shown after a ride ends. finishedRide() builds an arrived ride with
 * driver 1 and finishes it on the backend at 12500. It mirrors that price and status in Brain and
 * saves them before opening the screen. Rating with no stars gives an alert, while rating four
 * stars adds one to the driver's rating count at the backend and clears the ride; skipping also
 * clears the ride and returns to MainActivity.
 */
package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.RatingBar;
import android.widget.TextView;

import com.mp.objects.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RateDriverActivityTest extends ScreenTest {

    private RateDriverActivity finishedRide() throws Exception {
        Request request = arrivedRide("1");
        standIn("/driver/finish", "requestId=" + request.getRequestId() + "&price=12500");
        request.getService().setPrice(12500);
        request.setStatus("FINISH");
        // The saved ride now matches the backend's finished state before the screen opens.
        brain().save(app);
        return Robolectric.setupActivity(RateDriverActivity.class);
    }

    @Test
    public void theRatingReachesTheStandIn() throws Exception {
        RateDriverActivity screen = finishedRide();
        // The price 12500 is shown grouped with a comma and prefixed with COP.
        assertEquals("COP 12,500", ((TextView) screen.findViewById(R.id.lrda_price_text)).getText().toString());
        assertEquals("Carlos Pérez", ((TextView) screen.findViewById(R.id.lrda_driver_name)).getText().toString());
        // The count is read before rating so the test can check that it rises by exactly one.
        int ratings = standIn("/standin/driver", "driverId=1").getInt("ratings");

        // null is passed in place of the clicked view; with no stars set, the screen asks for a
        // rating.
        screen.rateDriverClick(null);
        assertEquals("Por favor asigna una calificación al conductor.", alert());
        answerAlert();
        ((RatingBar) screen.findViewById(R.id.lrda_rating_bar)).setRating(4);
        screen.rateDriverClick(null);
        waitFor(() -> brain().getActualRequest() == null);
        assertEquals(ratings + 1, standIn("/standin/driver", "driverId=1").getInt("ratings"));
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void skippingTheRatingClearsTheRide() throws Exception {
        finishedRide().cancelClick(null);
        assertNull(brain().getActualRequest());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }
}
