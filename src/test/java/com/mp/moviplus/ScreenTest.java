package com.mp.moviplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.mp.objects.Brain;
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
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app's screens under Robolectric against the backend stand-in that the build starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    private static final Path HOSTS = Path.of(System.getProperty("jdk.net.hosts.file"));

    protected Application app;
    private byte[] hosts;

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
    }

    protected Brain brain() {
        return Brain.sharedBrain(app);
    }

    /** Runs the main looper until the condition holds, while the app's requests reach the stand-in. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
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

    protected void waitForAlert(String message) throws InterruptedException {
        waitFor(() -> message.equals(alert()));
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
}
