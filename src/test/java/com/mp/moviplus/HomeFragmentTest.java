package com.mp.moviplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mp.helpers.NearDriverProcess;
import com.mp.helpers.PingProcess;
import com.mp.objects.Request;
import com.mp.objects.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeFragmentTest extends ScreenTest {

    private MainActivity main;
    private EditText address;
    private Button button;

    private HomeFragment home() {
        main = Robolectric.setupActivity(MainActivity.class);
        address = (EditText) main.findViewById(R.id.lfh_addressText);
        button = (Button) main.findViewById(R.id.lfh_locating_button);
        return (HomeFragment) main.getFragmentManager().findFragmentById(R.id.lma_container);
    }

    private HomeFragment located() throws Exception {
        loggedIn();
        deviceAt(LAT, LNG);
        HomeFragment home = home();
        pass(2);
        waitFor(() -> address.length() > 0 && button.getText().toString().contains("MIN"));
        return home;
    }

    private boolean showsTutorial() {
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).isShown()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theMapCentresOnTheDeviceAndLooksUpTheAddressAndTheNearestDriver() throws Exception {
        HomeFragment home = located();
        assertEquals(LAT, home.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, home.getMap().getCameraPosition().target.longitude, 1e-9);
        // the geocoder's "Calle 57 # 6-77, Bogotá, Colombia", cut at the comma and the hyphen
        assertEquals("Calle 57 # 6", address.getText().toString());
        assertTrue(button.getText().toString(), button.getText().toString().matches("¡RECOGEME AQUI!\\n\\d+ MIN"));
        assertTrue(locates(home));
        main.displayView(4);
        shadowOf(getMainLooper()).idle();
        assertFalse(locates(home));
    }

    @Test
    public void onlyMovesOfFortyMetresOrMoreAreLookedUp() throws Exception {
        HomeFragment home = located();
        // 0.0002° of latitude north is about 22 m, and already on Calle 58
        home.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.0002, LNG), 16));
        pass(2);
        Thread.sleep(500);
        pass(1);
        assertEquals("Calle 57 # 6", address.getText().toString());
        home.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.0004, LNG), 16));
        pass(2);
        waitFor(() -> address.getText().toString().equals("Calle 58 # 6"));

        assertEquals(111.2, home.distance(4.0f, -74f, 4.001f, -74f), 0.5);
        assertEquals(1.0, home.minutesForDistance(0), 1e-9);
        assertEquals(4.79, home.minutesForDistance(1000), 0.01);
    }

    @Test
    public void theTutorialShowsOnTheFirstRunOnly() throws Exception {
        loggedIn();
        home();
        assertTrue(showsTutorial());
        assertTrue(brain().isTutorialIdShow());
        home();
        assertFalse(showsTutorial());
    }

    @Test
    public void withBothProvidersOffTheUserIsOfferedTheSettings() throws Exception {
        loggedIn();
        deviceAt(LAT, LNG);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home();
        assertEquals("Parece que el GPS esta desactivado. ¿Deseas activarlo?", alert());
        answerAlert();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void aNewInstallRegistersForPushAndSendsTheToken() throws Exception {
        User user = loggedIn();
        home();
        waitFor(() -> brain().getPushToken().length() > 0);
        waitFor(() -> brain().getPushToken().equals(
                standIn("/standin/user", "userId=" + user.getUserId()).getString("pushToken")));
    }

    @Test
    public void pushRegistrationEndsAfterTheUserLeaves() throws Exception {
        loggedIn();
        List<Runnable> held = holdRequests();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        for (Runnable request : new ArrayList<>(held)) {
            request.run();
        }
        assertTrue(brain().getPushToken().length() > 0);
    }

    @Test
    public void failedLookupsStillReachTheScreen() throws Exception {
        standInDown();
        List<String> pings = new ArrayList<>();
        List<LatLng> drivers = new ArrayList<>();
        new PingProcess(pings::add).requestPing();
        new NearDriverProcess(near -> {
            drivers.add(near);
            return null;
        }, new LatLng(LAT, LNG)).requestNearDriver();
        waitFor(() -> pings.size() == 1 && drivers.size() == 1);
        assertEquals("error", pings.get(0));
        assertNull(drivers.get(0));
    }

    @Test
    public void aRideIsAskedForAtTheLocatedAddress() throws Exception {
        located();
        main.requestService(button);
        waitFor(() -> brain().getActualRequest() != null);
        Request request = brain().getActualRequest();
        assertEquals("WAITING", request.getStatus());
        assertEquals("Calle 57 # 6", request.getAddress());
        assertEquals("OK", standIn("/requests/getRequestStatus.json", "requestId=" + request.getRequestId())
                .getString("status"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestingServiceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("FROM_CLOSED"));
        standIn("/requests/cancelRequest.json", "requestId=" + request.getRequestId());
    }

    @Test
    public void noRideIsAskedForWithoutAddressOrConnection() throws Exception {
        loggedIn();
        HomeFragment home = home();
        home.requestService(button);
        assertEquals("Por favor espera a que localicemos tu dirección.", alert());
        answerAlert();

        address.setText("Calle 57 # 6");
        standInDown();
        main.requestService(button);
        waitForAlert("No tienes conexión a internet, intenta de nuevo más tarde.");
        assertNull(brain().getActualRequest());
        assertNotNull(address);

        // a failed ping after a good one
        answerAlert();
        brain().setConnected(true);
        home.onResponsePing("{\"status\":\"ERROR\"}");
        assertEquals("No tienes conexión a internet, intenta de nuevo más tarde.", alert());
        answerAlert();
        home.getResponse("<html>");
        assertEquals("No tienes conexión a internet, por favor intenta de nuevo más tarde", alert());
    }
}
