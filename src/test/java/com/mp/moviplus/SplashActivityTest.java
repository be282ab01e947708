package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mp.objects.Request;
import com.mp.objects.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class SplashActivityTest extends ScreenTest {

    private Intent routeAfterSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        pass(1);
        assertEquals(null, Shadows.shadowOf(app).peekNextStartedActivity());
        pass(1);
        assertTrue(splash.isFinishing());
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private void logIn() {
        brain().setPhoneUser(new User("7", "Ana", "Ruiz", "ana@correo.co", "3001112233", "secreto", 0, ""));
        brain().setLoggedIn(true);
        brain().save(app);
    }

    @Test
    public void freshInstallOpensTheFirstView() {
        assertEquals(FirstViewActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void loggedInWithoutRequestOpensTheMainScreen() {
        logIn();
        assertEquals(MainActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void storedRequestOpensTheScreenOfItsStatus() {
        logIn();
        String[][] routes = {
            {"WAITING", RequestingServiceActivity.class.getName()},
            {"TAKEN", ConfirmedServiceActivity.class.getName()},
            {"ARRIVED", InProgressServiceActivity.class.getName()},
            {"FINISH", InProgressServiceActivity.class.getName()},
        };
        for (String[] route : routes) {
            brain().setActualRequest(new Request(0, "4.6,-74.0", "Calle 57", route[0], "1", null));
            Intent next = routeAfterSplash();
            assertEquals(route[0], route[1], next.getComponent().getClassName());
            assertEquals(route[0].equals("WAITING"), next.hasExtra("FROM_CLOSED"));
        }
    }
}
