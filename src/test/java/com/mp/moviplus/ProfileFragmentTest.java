/*
 * Exercises ProfileFragment inside MainActivity. The tests cover showing and editing the logged-in
 * user's fields, the options-menu item that switches between edit and save, picking a picture from
 * the camera or the gallery, field validation, failed save replies, and sign-out. profile() opens
 * section 1 and flushes the looper so the fragment is attached before its views are read; field()
 * looks views up through main, which profile() sets. Saved results are read back either from
 * Brain's phone user or from the backend's stored copy through standIn.
 */
package com.mp.moviplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.mp.objects.Brain;
import com.mp.objects.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends ScreenTest {

    /**
     * A single menu item id serves both for entering edit mode and for saving; each click toggles
     * between the two.
     */
    private static final int EDIT_OR_SAVE = 1;

    private MainActivity main;

    private ProfileFragment profile() {
        // This sets main as a side effect, and field and pickPicture rely on it, so profile() has
        // to run first in every test.
        main = Robolectric.setupActivity(MainActivity.class);
        main.displayView(1);
        shadowOf(getMainLooper()).idle();
        return (ProfileFragment) main.getFragmentManager().findFragmentById(R.id.lma_container);
    }

    private EditText field(int id) {
        return (EditText) main.findViewById(id);
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as a PNG at quality 100, giving real image
     * bytes for the camera file and the gallery stream.
     */
    private byte[] picture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Taps the picture and picks a source from the dialog; the answer comes back as MainActivity's result. */
    private Intent pickPicture(int source) {
        // source indexes the dialog's list: 0 gives the camera capture intent and 1 the gallery
        // pick intent, as the action checks in the test confirm.
        main.findViewById(R.id.lfp_profile_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(source);
        // Returns the intent MainActivity started for a result, so the test can answer it later
        // with receiveResult.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theProfileIsEditedCheckedAndSaved() throws Exception {
        User user = loggedIn();
        profile();
        EditText name = field(R.id.lfp_text_name);
        assertEquals("Ana", name.getText().toString());
        assertEquals("3001112233", field(R.id.lfp_text_mobile).getText().toString());
        // The fields stay disabled until the menu item switches the fragment into edit mode.
        assertFalse(name.isEnabled());

        shadowOf(main).clickMenuItem(EDIT_OR_SAVE);
        assertTrue(name.isEnabled());
        name.setText("Ana María");
        field(R.id.lfp_text_mobile).setText("3009998877");
        // The second click saves; waitFor is needed because the save reply arrives from a
        // background request.
        shadowOf(main).clickMenuItem(EDIT_OR_SAVE);
        waitFor(() -> "Datos Guardados".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(name.isEnabled());
        // After a successful save the picture is locked as well as the text fields.
        assertFalse(main.findViewById(R.id.lfp_profile_image).isEnabled());
        assertEquals("Ana María", brain().getPhoneUser().getName());
        JSONObject stored = standIn("/standin/user", "userId=" + user.getUserId());
        assertEquals("Ana María", stored.getString("name"));
        assertEquals("3009998877", stored.getString("phone"));
    }

    @Test
    public void picturesFromTheCameraAndTheGalleryAreStoredOnSave() throws Exception {
        loggedIn();
        profile();
        // Edit mode is turned on before the picture is tapped.
        shadowOf(main).clickMenuItem(EDIT_OR_SAVE);

        Intent camera = pickPicture(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes through the content URI into the app's photo file
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.mp.moviplus.photos/photos/" + Brain.TEMP_PHOTO_FILE_NAME, output.toString());
        // The test writes the file the camera would have filled before answering the result, so
        // the fragment finds image bytes at that path.
        Files.write(new File(app.getFilesDir(), Brain.TEMP_PHOTO_FILE_NAME).toPath(), picture(40, 30));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // Edit mode is still on from the first click, so this click saves, and the picture becomes
        // non-empty once the save reply is stored.
        shadowOf(main).clickMenuItem(EDIT_OR_SAVE);
        waitFor(() -> !brain().getPhoneUser().getProfilePicture().isEmpty());
        String fromCamera = brain().getPhoneUser().getProfilePicture();

        Intent gallery = pickPicture(1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // Makes the content resolver return a 60 by 20 PNG for the chosen gallery URI.
        shadowOf(app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(picture(60, 20)));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
        // Two clicks are needed: the first re-enters edit mode after the earlier save, and the
        // second saves the gallery picture.
        shadowOf(main).clickMenuItem(EDIT_OR_SAVE);
        shadowOf(main).clickMenuItem(EDIT_OR_SAVE);
        // A different stored value shows that the gallery image replaced the camera one.
        waitFor(() -> !brain().getPhoneUser().getProfilePicture().equals(fromCamera));
    }

    @Test
    public void theFirstBrokenRuleIsReported() throws Exception {
        loggedIn();
        ProfileFragment profile = profile();
        profile.enableEditing();
        // Each row starts from a valid profile, breaks one rule and gives the expected message: a
        // nine-digit mobile, an email without @, a one-letter last name, and a five-letter
        // password. Every row resets all five fields, so no row depends on the one before it.
        String[][] cases = {
            {"Ana", "Ruiz", "ana@correo.co", "300111223", "secreto", "Debes introducir un número de teléfono válido"},
            {"Ana", "Ruiz", "ana.correo.co", "3001112233", "secreto", "Debes introducir un correo electrónico válido."},
            {"Ana", "R", "ana@correo.co", "3001112233", "secreto", "Por favor completa todas las casillas."},
            {"Ana", "Ruiz", "ana@correo.co", "3001112233", "secre",
                "Por favor introduce una contraseña más fuerte, debe contener más de 5 caracteres."},
        };
        for (String[] c : cases) {
            field(R.id.lfp_text_name).setText(c[0]);
            field(R.id.lfp_text_last_name).setText(c[1]);
            field(R.id.lfp_text_email).setText(c[2]);
            field(R.id.lfp_text_mobile).setText(c[3]);
            field(R.id.lfp_text_password).setText(c[4]);
            profile.saveChanges();
            assertEquals(c[5], alert());
        }
        // dateSelected is set directly instead of through the picker; 0 gives the invalid-date
        // message.
        profile.dateSelected = 0;
        profile.saveChanges();
        assertEquals("Selecciona una fecha de cumpleaños válida.", alert());
        // This is 17 years of 365 days before now, which is still under age. The product is
        // 536,112,000,000 ms, far beyond int range, so the 17L keeps the arithmetic in long.
        profile.dateSelected = System.currentTimeMillis() - 17L * 365 * 24 * 3600 * 1000;
        profile.saveChanges();
        assertEquals("Debes ser mayor de edad para utilizar el sistema.", alert());
    }

    @Test
    public void aClosedPickerOrAFailedSaveKeepsEditing() throws Exception {
        loggedIn();
        ProfileFragment profile = profile();
        profile.enableEditing();
        EditText birthday = field(R.id.lfp_text_birthday);
        // Cancelling the birthday picker has to give the field back as enabled.
        pickerOf(birthday).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(birthday.isEnabled());

        String noConnection = "No tienes conexión a internet, por favor intenta de nuevo más tarde";
        // getResponse is fed raw reply text directly: both an ERROR status and a non-JSON body
        // produce the no-connection alert, and the fields stay editable.
        profile.getResponse("{\"status\":\"ERROR\"}");
        assertEquals(noConnection, alert());
        // The first alert is dismissed so that the next alert() check reads the new dialog and not
        // the one still showing.
        answerAlert();
        profile.getResponse("<html>");
        assertEquals(noConnection, alert());
        assertTrue(field(R.id.lfp_text_name).isEnabled());
    }

    @Test
    public void signingOutReturnsToTheFirstView() throws Exception {
        loggedIn();
        profile();
        // Sign-out clears the logged-in flag and starts FirstViewActivity.
        main.findViewById(R.id.lfp_btn_sign_out).performClick();
        assertFalse(brain().isLoggedIn());
        assertEquals(FirstViewActivity.class.getName(), nextStarted());
    }
}
