package com.mp.moviplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.mp.objects.Brain;
import com.mp.objects.Driver;
import com.mp.objects.Request;
import com.mp.objects.Service;
import com.mp.objects.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's screens under Robolectric against the backend stand-in that the build starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    private static final Path HOSTS = Path.of(System.getProperty("jdk.net.hosts.file"));

    /** Where the device is: a street of Bogotá's grid with drivers near by. */
    protected static final double LAT = 4.6486, LNG = -74.0628;

    protected Application app;
    private byte[] hosts;
    private final List<String> rides = new ArrayList<>();

    @Before
    public void freshInstall() throws Exception {
        // Brain is one per process; a test starts as a new install does.
        Field shared = Brain.class.getDeclaredField("sharedBrain");
        shared.setAccessible(true);
        shared.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /** The backend's names lead where nothing answers, as with no connection, until the test ends. */
    protected void standInDown() throws Exception {
        hosts = Files.readAllBytes(HOSTS);
        Files.writeString(HOSTS, new String(hosts).replace("127.0.0.1", "127.0.0.2"));
    }

    @After
    public void standInUp() throws Exception {
        if (hosts != null) {
            Files.write(HOSTS, hosts);
        }
        // frees the drivers of rides left open
        for (String ride : rides) {
            standIn("/driver/cancel", "requestId=" + ride);
        }
    }

    protected Brain brain() {
        return Brain.sharedBrain(app);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, while the app's requests reach the stand-in. */
    protected void waitFor(Condition done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Lets time pass on the main looper's clock. */
    protected void pass(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected void waitForAlert(String message) throws Exception {
        waitFor(() -> message.equals(alert()));
    }

    /** Answers the alert on screen with its positive (or else negative) button. */
    protected void answerAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected void answerAlert() {
        answerAlert(DialogInterface.BUTTON_POSITIVE);
    }

    /** The network provider knows the device's place; the permissions are granted at install. */
    protected void deviceAt(double lat, double lng) {
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Touches a date field and returns the picker it opens. */
    protected DatePickerDialog pickerOf(View field) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether the device's location updates still reach the listener. */
    protected boolean locates(LocationListener listener) {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(listener);
    }

    /** From now on the app's requests wait in the returned list until the test runs them, in its order. */
    protected List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    protected String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Calls the stand-in directly, as the driver's app would. */
    protected static JSONObject standIn(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://backend.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A user registered at the stand-in and logged in on this phone. */
    protected User loggedIn() throws Exception {
        String email = "ana" + System.nanoTime() + "@correo.co";
        JSONObject reply = standIn("/registration/registerUser.json", "name=Ana&lastName=Ruiz&email=" + email
                + "&phone=3001112233&password=secreto&birthday=631152000");
        User user = new User(reply.getString("usId"), "Ana", "Ruiz", email, "3001112233", "secreto",
                631152000000L, "");
        brain().setPhoneUser(user);
        brain().setLoggedIn(true);
        brain().save(app);
        return user;
    }

    /** A ride asked for at the stand-in, age seconds ago, and stored as the home screen stores it. */
    protected Request waitingRide(int age) throws Exception {
        User user = brain().getPhoneUser() == null ? loggedIn() : brain().getPhoneUser();
        String id = standIn("/requests/requestService.json", "userId=" + user.getUserId() + "&point=" + LAT + ","
                + LNG + "&address=Calle 57 # 6").getString("request_id");
        rides.add(id);
        Request request = new Request(System.currentTimeMillis() - age * 1000L, LAT + "," + LNG, "Calle 57 # 6",
                "WAITING", id, null);
        brain().setActualRequest(request);
        brain().save(app);
        return request;
    }

    /** A ride that the driver took, stored as the waiting screen stores it. */
    protected Request takenRide(String driverId) throws Exception {
        Request request = waitingRide(0);
        standIn("/driver/take", "requestId=" + request.getRequestId() + "&driverId=" + driverId);
        JSONObject service = standIn("/requests/getRequestStatus.json", "requestId=" + request.getRequestId())
                .getJSONObject("request_info").getJSONObject("service");
        JSONObject d = service.getJSONObject("driver");
        request.setService(new Service(service.getString("id"), "TAKEN", "", 0, 0, 0, new Driver(d.getString("id"),
                d.getString("name"), d.getString("phone"), d.getString("vehicle"), d.getString("plates"),
                d.getString("photo"), (float) d.getDouble("rating"))));
        request.setStatus("TAKEN");
        brain().save(app);
        return request;
    }

    /** A ride whose driver has arrived, as the confirmed screen stores it. */
    protected Request arrivedRide(String driverId) throws Exception {
        Request request = takenRide(driverId);
        standIn("/driver/arrive", "requestId=" + request.getRequestId());
        request.setStatus("ARRIVED");
        brain().save(app);
        return request;
    }
}
