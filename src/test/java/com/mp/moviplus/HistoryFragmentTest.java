package com.mp.moviplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.objects.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryFragmentTest extends ScreenTest {

    private MainActivity main;
    private ListView list;

    private HistoryFragment history() {
        main = Robolectric.setupActivity(MainActivity.class);
        main.displayView(2);
        shadowOf(getMainLooper()).idle();
        list = (ListView) main.findViewById(R.id.lhf_list);
        return (HistoryFragment) main.getFragmentManager().findFragmentById(R.id.lma_container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pastRidesAreListedAndOpenTheirDetail() throws Exception {
        Request ride = arrivedRide("3");
        standIn("/driver/finish", "requestId=" + ride.getRequestId() + "&price=12500");
        brain().setActualRequest(null);
        history();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Calle 57 # 6", text(row, R.id.firstLine));
        assertEquals("Conductor: Andrés Rojas", text(row, R.id.secondLine));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        HistorySpecificActivity detail = Robolectric.buildActivity(HistorySpecificActivity.class, open).setup().get();
        View info = detail.getWindow().getDecorView();
        assertEquals("Andrés Rojas", text(info, R.id.lfhdi_label_name));
        assertEquals("Kia Picanto", text(info, R.id.lfhdi_vehicle_model));
        assertEquals("COP 12,500", text(info, R.id.lfhdi_service_price));
        assertTrue(text(info, R.id.lfhdi_service_date).contains(" a las "));
    }

    @Test
    public void repliesWithoutAListLeaveItEmpty() throws Exception {
        loggedIn();
        standInDown();
        HistoryFragment history = history();
        waitForAlert("No tienes conexión a internet, por favor intenta de nuevo más tarde");
        answerAlert();
        history.getResponse("{\"status\":\"ERROR\"}");
        assertNull(alert());
        history.getResponse("{\"status\":\"OK\",\"list\":[{\"id\":\"1\",\"point\":\"4.6,-74.0\"}]}");
        assertNull(list.getAdapter());
        assertEquals("No tienes conexión a internet, por favor intenta de nuevo más tarde", alert());
    }
}
