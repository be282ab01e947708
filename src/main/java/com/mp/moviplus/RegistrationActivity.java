/*
 * Collects a new user's name, last name, email, mobile number, password and birthday, checks them
 * on the device, then posts them as a form-encoded string through ServerCommunication, which hands
 * the reply back to getResponse. The birthday is never typed: touching its field opens a date
 * picker that fills in a dd/MM/yyyy text and stores the day as millis in dateSelected, which both
 * the checks and the request read. The progress dialog is shown just before the request and
 * dismissed first thing in getResponse. On status OK the returned id, the secure token and the
 * typed fields are saved in the shared Brain, the user is marked logged in, and MainActivity
 * starts in a new task; every other outcome shows an error dialog.
 */
package com.mp.moviplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.helpers.StandardRequestSender;
import com.mp.objects.Brain;
import com.mp.objects.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends Activity implements ServerConnect {

	private Button registerButton;
	private EditText textName;
	private EditText textLastName;
	private EditText emailText;
	private EditText mobileText;
	private EditText passwordText;
	private EditText birthday;
	/**
	 * Picked birthday as epoch millis, with hour and minute set to zero; 0 means no date has been
	 * picked yet, which registerClick rejects.
	 */
	private long dateSelected;
	private PersonalizedProgressDialog pd;

	static final int DATE_DIALOG_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_registration_activity);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Thin.otf");
		RelativeLayout root = (RelativeLayout) findViewById(R.id.lra_root);
		int childcount = root.getChildCount();
		dateSelected = 0;

		for (int i = 0; i < childcount; i++) {
			View child = root.getChildAt(i);

			// The exact-class test means only plain TextView children of the root get the font;
			// EditText and Button subclasses fail it, and views nested deeper are not visited.
			if (child.getClass() == TextView.class) {
				((TextView) child).setTypeface(typeFace);
			}
		}

		textName = (EditText) findViewById(R.id.lra_name_text);
		// Both name fields keep only the no-suggestions flag as input type, so the keyboard is
		// asked not to offer suggestions.
		textName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		textLastName = (EditText) findViewById(R.id.lra_last_name_text);
		textLastName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		emailText = (EditText) findViewById(R.id.lra_email_text);
		mobileText = (EditText) findViewById(R.id.lra_mobile_text);
		passwordText = (EditText) findViewById(R.id.lra_password_text);
		birthday = (EditText) findViewById(R.id.lra_birthday_text);
		registerButton = (Button) findViewById(R.id.lra_accept_button);

		// Not focusable, so a touch does not bring up the keyboard; the field only opens the
		// picker and shows its result.
		birthday.setFocusable(false);
		birthday.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v == birthday) {
					// A disabled view no longer reaches this listener, so the later events of the
					// same touch cannot open a second picker. The field is enabled again once the
					// picker closes, with or without a date.
					birthday.setEnabled(false);
					int mYear;
					int mMonth;
					int mDay;
					final Calendar c = Calendar.getInstance();
					mYear = c.get(Calendar.YEAR);
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);

					DatePickerDialog dpd = new DatePickerDialog(
							RegistrationActivity.this,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									Calendar cal = Calendar.getInstance();
									// monthOfYear is zero-based like Calendar's MONTH field, so it
									// is passed through unchanged.
									cal.set(year, monthOfYear, dayOfMonth, 0, 0);
									SimpleDateFormat format1 = new SimpleDateFormat(
											"dd/MM/yyyy");
									dateSelected = cal.getTimeInMillis();
									String formatted = format1.format(cal
											.getTime());
									birthday.setText(formatted);
									birthday.setEnabled(true);
								}
							}, mYear, mMonth, mDay);
					dpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							birthday.setEnabled(true);
						}
					});
					dpd.show();
				}
				// Returning false leaves the touch unconsumed, so the view's own handling still
				// runs.
				return false;
			}
		});

		pd = new PersonalizedProgressDialog(this, "Conectando",
				"Por favor espera");

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Detaches drawables from their views and empties the view tree, so no drawable keeps
		// pointing at views of the destroyed activity.
		unbindDrawables(findViewById(R.id.lra_root));
		System.gc();
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView throws on removeAllViews, so its subtree is neither walked nor emptied.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public void registerClick(View v) {
		String message = "";
		boolean hasError = false;
		// 18 years in milliseconds
		long grownUp = 18L * 365 * 24 * 3600 * 1000;
		// Checks stop at the first failure and only its message is shown: the phone must be
		// exactly 10 characters, the email must contain '@', then each name must be longer than
		// one character. Birthday, age and password are checked only after both names pass, so a
		// one-letter name reports missing fields even when no birthday was picked.
		if (mobileText.getText().length() != 10) {
			message = "Debes introducir un número de teléfono válido";
			hasError = true;
		} else if (!emailText.getText().toString().contains("@")) {
			message = "Debes introducir un correo electrónico válido.";
			hasError = true;
		} else if (textName.getText().length() > 1
				&& textLastName.getText().length() > 1) {
			// Age test: the time since dateSelected must reach grownUp, 18 × 365 days =
			// 567,648,000,000 ms, a value past int range and so built with a long factor. After
			// that the password needs at least 6 characters.
			if (dateSelected == 0) {
				message = "Selecciona una fecha de cumpleaños válida.";
				hasError = true;
			} else if (System.currentTimeMillis() - dateSelected < grownUp) {
				message = "Debes ser mayor de edad para utilizar el sistema.";
				hasError = true;
			} else if (passwordText.getText().length() <= 5) {
				message = "Por favor introduce una contraseña más fuerte, debe contener más de 5 caracteres.";
				hasError = true;
			}
		} else {
			message = "Por favor completa todas las casillas.";
			hasError = true;
		}

		if (hasError) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setTitle("ERROR");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog d = builder.create();
			d.show();
		} else {
			// Shown before sending; getResponse dismisses it whatever the reply.
			pd.show();
			String url = "https://backend.example/registration/registerUser.json";
			try {
				// Name, last name, email and password are URL-encoded as UTF-8; the phone, the
				// birthday and the push token from Brain are appended as they are. The birthday
				// goes as whole seconds, e.g. 946684800000 ms becomes 946684800.
				String params = "name="
						+ URLEncoder.encode(textName.getText().toString(),
								"UTF-8")
						+ "&lastName="
						+ URLEncoder.encode(textLastName.getText().toString(),
								"UTF-8")
						+ "&email="
						+ URLEncoder.encode(emailText.getText().toString(),
								"UTF-8") + "&phone=" + mobileText.getText()
						+ "&password="
						+ URLEncoder.encode(passwordText.getText().toString(),
								"UTF-8") + "&birthday=" + (dateSelected / 1000)
						+ "&authToken="
						+ Brain.sharedBrain(this).getPushToken()
						+ "&brand=" + "ANDROID";
				ServerCommunication c = new ServerCommunication(this, params);
				c.request(url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getResponse(String response) {
		pd.dismiss();
		try {
			// The literal replies "error" and "errorNull" both show the no-connection dialog; any
			// other reply is parsed as JSON.
			if (response.equals("error")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"No tienes conexión a internet, por favor intenta de nuevo más tarde")
						.setTitle("ERROR");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog d = builder.create();
				d.show();
			} else if (response.equals("errorNull")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"No tienes conexión a internet, por favor intenta de nuevo más tarde")
						.setTitle("ERROR");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog d = builder.create();
				d.show();
			} else {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");
				// Only status OK counts as success; any other status is reported as the email
				// already being registered.
				if (status.equals("OK"))
				{
					String userId = jsonObj.getString("usId");
					String usName = textName.getText().toString();
					String usLastName = textLastName.getText().toString();
					String usEmail = emailText.getText().toString();
					String usPhone = mobileText.getText().toString();
					String usPassword = passwordText.getText().toString();
					// Apart from the returned id, the stored user is built from the form fields,
					// with dateSelected as birthday and an empty final value.
					User us = new User(userId, usName, usLastName, usEmail,
							usPhone, usPassword, dateSelected, "");
					String secureToken = jsonObj.getString("secureToken");
					Brain.sharedBrain(this).setSecureToken(secureToken);
					Brain.sharedBrain(this).setPhoneUser(us);
					Brain.sharedBrain(this).setLoggedIn(true);
					// Token, user and logged-in flag are all set before save, so the saved state
					// holds all three; SplashActivity reads isLoggedIn to skip registration on
					// later launches.
					Brain.sharedBrain(this).save(this);
					StandardRequestSender r = new StandardRequestSender();
					r.sendConfirmationRegisterSuccesful(userId);
					Intent intent = new Intent(this, MainActivity.class);
					// NEW_TASK with CLEAR_TASK removes this screen and the rest of the back stack,
					// so Back from MainActivity does not return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							"Ya existe un usuario con este correo electrónico.")
							.setTitle("ERROR");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog d = builder.create();
					d.show();
				}
			}

		} catch (JSONException e) {
			// A reply that can't be read is shown as a failed connection.
			new AlertDialog.Builder(this).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
		}
		return null;
	}
}
