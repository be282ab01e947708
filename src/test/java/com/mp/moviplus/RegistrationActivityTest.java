/*
 * Tests RegistrationActivity: reaching it from FirstViewActivity, registering a new user at the
 * backend, refusing an email that is already registered, reporting a lost connection, the birthday
 * picker, and the order of its validation checks. fill() opens a fresh form each time and types
 * every field; a positive birth year is picked through the DatePickerDialog, while zero leaves the
 * birthday empty. register() taps accept, and because replies arrive off the main thread, waitFor
 * idles until Brain reports the login.
 */
package com.mp.moviplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mp.objects.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationActivityTest extends ScreenTest {

    private static final String NO_CONNECTION = "No tienes conexión a internet, por favor intenta de nuevo más tarde";

    private RegistrationActivity form;

    private RegistrationActivity fill(String name, String lastName, String email, String mobile, String password,
            int birthYear) {
        form = Robolectric.setupActivity(RegistrationActivity.class);
        ((EditText) form.findViewById(R.id.lra_name_text)).setText(name);
        ((EditText) form.findViewById(R.id.lra_last_name_text)).setText(lastName);
        ((EditText) form.findViewById(R.id.lra_email_text)).setText(email);
        ((EditText) form.findViewById(R.id.lra_mobile_text)).setText(mobile);
        ((EditText) form.findViewById(R.id.lra_password_text)).setText(password);
        // A birth year of 0 skips the picker, leaving the birthday unset for the tests that need
        // that.
        if (birthYear > 0) {
            DatePickerDialog picker = pickerOf(form.findViewById(R.id.lra_birthday_text));
            // DatePicker months start at 0, so 4 is May, and the field shows the date as
            // 20/05/1990.
            picker.updateDate(birthYear, 4, 20);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The looper is idled so the date callback updates the field before it is read.
            shadowOf(getMainLooper()).idle();
        }
        return form;
    }

    private void register() {
        form.findViewById(R.id.lra_accept_button).performClick();
    }

    @Test
    public void firstViewLeadsThroughRegistrationToTheMainScreen() throws Exception {
        Robolectric.setupActivity(FirstViewActivity.class).openRegistration(null);
        assertEquals(RegistrationActivity.class.getName(), nextStarted());

        // nanoTime keeps the email unique, since the backend keeps the users registered earlier.
        String email = "luis" + System.nanoTime() + "@correo.co";
        fill("Luis", "Mora", email, "3204445566", "clave123", 1990);
        assertEquals("20/05/1990", ((EditText) form.findViewById(R.id.lra_birthday_text)).getText().toString());
        register();
        waitFor(() -> brain().isLoggedIn());

        assertEquals(MainActivity.class.getName(), nextStarted());
        User user = brain().getPhoneUser();
        assertEquals(email, user.getEmail());
        assertEquals("Mora", user.getLastName());
        // the stand-in knows the user under the id it gave
        assertEquals("OK", standIn("/registration/getUserMPS.json", "user_id=" + user.getUserId()).getString("status"));
    }

    @Test
    public void aRegisteredEmailIsRefused() throws Exception {
        // The email that loggedIn has just registered at the backend is reused here.
        String email = loggedIn().getEmail();
        fill("Luis", "Mora", email, "3204445566", "clave123", 1990);
        register();
        waitForAlert("Ya existe un usuario con este correo electrónico.");
    }

    @Test
    public void withoutConnectionTheUserIsTold() throws Exception {
        fill("Luis", "Mora", "luis@correo.co", "3204445566", "clave123", 1990);
        // From here the backend host resolves to an address where nothing answers, until standInUp
        // restores the hosts file after the test.
        standInDown();
        register();
        waitForAlert(NO_CONNECTION);
        assertTrue(!brain().isLoggedIn());
        answerAlert();
        // A non-JSON reply handed to getResponse produces the same no-connection alert.
        form.getResponse("<html>");
        assertEquals(NO_CONNECTION, alert());
    }

    @Test
    public void aClosedDatePickerGivesTheFieldBack() {
        fill("Luis", "Mora", "luis@correo.co", "3204445566", "clave123", 0);
        EditText birthday = (EditText) form.findViewById(R.id.lra_birthday_text);
        // Cancelling the picker has to re-enable the birthday field.
        pickerOf(birthday).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(birthday.isEnabled());
    }

    @Test
    public void theFirstBrokenRuleIsReported() {
        // Each row shows which message wins when the rules are broken. The first two rows show
        // that the phone check runs before the email check, since the second row has both wrong
        // but reports the phone. The third row shows the email check comes before the name checks.
        // The fifth shows that a missing name beats a missing birthday, and the last two rows
        // reach the age and password checks.
        String[][] cases = {
            {"Luis", "Mora", "luis@correo.co", "320444556", "clave123", "1990",
                "Debes introducir un número de teléfono válido"},
            {"Luis", "Mora", "luis.correo.co", "32044455", "clave123", "1990",
                "Debes introducir un número de teléfono válido"},
            {"Luis", "Mora", "luis.correo.co", "3204445566", "clave123", "1990",
                "Debes introducir un correo electrónico válido."},
            {"L", "Mora", "luis@correo.co", "3204445566", "clave123", "1990",
                "Por favor completa todas las casillas."},
            {"Luis", "M", "luis@correo.co", "3204445566", "clave123", "0",
                "Por favor completa todas las casillas."},
            {"Luis", "Mora", "luis@correo.co", "3204445566", "clave123", "0",
                "Selecciona una fecha de cumpleaños válida."},
            {"Luis", "Mora", "luis@correo.co", "3204445566", "clave123", "2015",
                "Debes ser mayor de edad para utilizar el sistema."},
            {"Luis", "Mora", "luis@correo.co", "3204445566", "clave", "1990",
                "Por favor introduce una contraseña más fuerte, debe contener más de 5 caracteres."},
        };
        for (String[] c : cases) {
            // fill opens a new activity for every row, so nothing left over from the previous row
            // affects this one.
            fill(c[0], c[1], c[2], c[3], c[4], Integer.parseInt(c[5]));
            register();
            assertEquals(c[6], alert());
        }
    }
}
