/*
 * Checks MainActivity's navigation and the sections it hosts in lma_container, each test starting
 * from a user that loggedIn registered at the backend. The tests cover each list entry opening its
 * fragment and title, the about screen's version text, and the suggestion form's character count
 * and send. They also cover a suggestion reply that arrives after the screen is destroyed, and the
 * membership number that is fetched when the screen opens and then shown on the ID card.
 */
package com.mp.moviplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.objects.User;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ScreenTest {

    private MainActivity main;

    /**
     * Fragment transactions are committed only when the main looper runs, so it is idled before
     * the container is read.
     */
    private Fragment section() {
        shadowOf(getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.lma_container);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theNavigationListOpensEachSection() throws Exception {
        loggedIn();
        main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(section() instanceof HomeFragment);
        ListView sections = (ListView) main.findViewById(R.id.lma_sections);
        Class<?>[] expected = {HomeFragment.class, ProfileFragment.class, HistoryFragment.class,
            ComplainsFragment.class, AboutFragment.class};
        // The clicks go from the last entry back to the first, so every click replaces a different
        // fragment from the one on screen; HomeFragment is already shown at the start, so position
        // 0 is reached last.
        for (int i = expected.length - 1; i >= 0; i--) {
            shadowOf(sections).performItemClick(i);
            assertEquals(expected[i], section().getClass());
            assertEquals(sections.getItemAtPosition(i), main.getTitle());
        }
    }

    @Test
    public void aboutShowsTheInstalledVersion() throws Exception {
        loggedIn();
        main = Robolectric.setupActivity(MainActivity.class);
        // Index 4 in the navigation order above is AboutFragment.
        main.displayView(4);
        section();
        assertEquals("VERSION 1.0", text(R.id.lfa_text_version));
    }

    @Test
    public void aSuggestionIsCountedAndSent() throws Exception {
        User user = loggedIn();
        main = Robolectric.setupActivity(MainActivity.class);
        // Index 3 is ComplainsFragment, the suggestion form.
        main.displayView(3);
        section();
        String suggestion = "Que los conductores lleven agua & sombrilla";
        ((EditText) main.findViewById(R.id.lfc_text_message_field)).setText(suggestion);
        // The counter shows the characters left out of 500: this 43-character text leaves 457. The
        // later check of the stored text shows that the ampersand survives the request's encoding.
        assertEquals(500 - suggestion.length() + " caracteres", text(R.id.lfc_limit));
        main.findViewById(R.id.lfc_send).performClick();
        waitFor(() -> "Gracias por tu sugerencia".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(section() instanceof HomeFragment);
        // /standin/user returns what the backend stored for the user; its suggestions array holds
        // this text first.
        JSONArray sent = standIn("/standin/user", "userId=" + user.getUserId()).getJSONArray("suggestions");
        assertEquals(suggestion, sent.getString(0));
    }

    @Test
    public void aSuggestionAnsweredAfterTheScreenIsGoneIsDropped() throws Exception {
        loggedIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.displayView(3);
        section();
        // Holding requests keeps the send from finishing until after destroy; running the held
        // task then delivers its reply to a screen that is gone.
        List<Runnable> held = holdRequests();
        main.findViewById(R.id.lfc_send).performClick();
        controller.destroy();
        held.get(0).run();
        shadowOf(getMainLooper()).idle();
        // Seeing no toast at all means the late reply was not shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMembershipCardShowsTheFetchedNumber() throws Exception {
        User user = loggedIn();
        main = Robolectric.setupActivity(MainActivity.class);
        // The number is fetched in the background when the main screen opens, so the test first
        // waits for the phone user to have one and then compares it with what the backend returns
        // for the same user.
        waitFor(() -> brain().getPhoneUser().getMpsNumber() != null);
        String mps = standIn("/registration/getUserMPS.json", "user_id=" + user.getUserId()).getString("mps");
        assertEquals(mps, brain().getPhoneUser().getMpsNumber());

        main.findViewById(R.id.lfh_id_button).performClick();
        Intent card = shadowOf(app).getNextStartedActivity();
        // The ID screen is built from the intent that the button started, so it receives exactly
        // the extras the app passed.
        IDActivity id = Robolectric.buildActivity(IDActivity.class, card).setup().get();
        assertEquals("Ana Ruiz", ((TextView) id.findViewById(R.id.lida_name)).getText().toString());
        assertEquals("MPS " + mps, ((TextView) id.findViewById(R.id.lida_mps)).getText().toString());
    }
}
