/*
 * Shows the phone user's profile from Brain in read-only fields and lets the user edit and save
 * it. onViewCreated fills and locks the fields, enableEditing unlocks most of them, and
 * saveChanges validates the input before finishSendingToServer posts it. getResponse copies the
 * accepted values into the stored User, saves Brain, relocks the fields and calls
 * MainActivity.finishSavingProfile. Picture choice is delegated to MainActivity through
 * showPutPicture, and setProfilePic takes in a new bitmap. The view-based methods need
 * onViewCreated to have run first, since they use the view fields it assigns.
 */
package com.mp.moviplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.objects.Brain;
import com.mp.objects.User;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements ServerConnect{

	private ImageView profilePicture;
	private EditText nameText;
	private EditText lastNameText;
	private EditText emailText;
	private EditText mobileText;
	private EditText passwordText;
	private EditText birthdayText;
	private Button signOutButton;
	/**
	 * The bitmap re-encoded into the User on a successful save; it stays null when no stored or
	 * new picture exists, and then the stored picture is left as it was.
	 */
	private Bitmap profilePic;
	PersonalizedProgressDialog pd;
	/**
	 * Birthday in epoch milliseconds; 0 counts as unset in saveChanges and is sent divided by
	 * 1000.
	 */
	long dateSelected;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);

		
		return rootView;
	}
	
	/**
	 * Uses profilePicture, so it must be called after onViewCreated.
	 */
	public void setProfilePic(Bitmap profilePic){
		this.profilePic = profilePic;
		profilePicture.setImageBitmap(profilePic);
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		
		profilePicture = (ImageView) view.findViewById(R.id.lfp_profile_image);
		nameText = (EditText) view.findViewById(R.id.lfp_text_name);
		lastNameText = (EditText) view.findViewById(R.id.lfp_text_last_name);
		emailText = (EditText) view.findViewById(R.id.lfp_text_email);
		mobileText = (EditText) view.findViewById(R.id.lfp_text_mobile);
		passwordText = (EditText) view.findViewById(R.id.lfp_text_password);
		birthdayText = (EditText) view.findViewById(R.id.lfp_text_birthday);
		signOutButton = (Button) view.findViewById(R.id.lfp_btn_sign_out);

		User phoneUser =  Brain.sharedBrain(getActivity()).getPhoneUser(); 
			
		nameText.setText(phoneUser.getName());
		lastNameText.setText(phoneUser.getLastName());
		emailText.setText(phoneUser.getEmail());
		mobileText.setText(phoneUser.getPhone());
		passwordText.setText(phoneUser.getPassword());
		// dateSelected starts as the stored birthday, so saving without touching the date resends
		// it unchanged.
		dateSelected = phoneUser.getBirthday();
		Date d = new Date(phoneUser.getBirthday());
		
		// Shown as day/month/year, for example 05/03/1990, in the device's time zone.
		@SuppressLint("SimpleDateFormat") SimpleDateFormat format1=new SimpleDateFormat("dd/MM/yyyy");		
		
		birthdayText.setText(format1.format(d));
		
			

		// An empty string means no picture and shows the gray placeholder; otherwise the string is
		// Base64-decoded into a bitmap and also kept in profilePic.
		if (!phoneUser.getProfilePicture().equals("")) {
			byte[] decodedByte = Base64.decode(phoneUser.getProfilePicture(), Base64.DEFAULT);
			Bitmap m = BitmapFactory.decodeByteArray(decodedByte, 0,
					decodedByte.length);
			profilePicture.setImageBitmap(m);
			profilePic = m;
		} else {
			profilePicture.setImageResource(R.drawable.ic_profile_gray);
		}
		
		

		// The picture is disabled a few lines below, so a disabled view does not report clicks and
		// this fires only after enableEditing.
		profilePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPutPicture();
			}
		});
		

		// Everything starts locked; editing begins only through enableEditing.
		nameText.setEnabled(false);
		lastNameText.setEnabled(false);
		emailText.setEnabled(false);
		mobileText.setEnabled(false);
		passwordText.setEnabled(false);
		profilePicture.setEnabled(false);
		birthdayText.setEnabled(false);
		// With focus off and no touch listener, the birthday can't be typed into or picked until
		// enableEditing installs the picker.
		birthdayText.setFocusable(false);
		birthdayText.setOnTouchListener(null);

		TextView details = (TextView) view.findViewById(R.id.lfp_details_label);
		TextView email = (TextView) view.findViewById(R.id.lfhdi_label_email);
		TextView mobile = (TextView) view.findViewById(R.id.lfp_label_mobile);
		TextView password = (TextView) view
				.findViewById(R.id.lfp_label_password);
		TextView birthday = (TextView) view
				.findViewById(R.id.lfp_label_birthday);

		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Gotham-Thin.otf");

		email.setTypeface(typeFace);
		mobile.setTypeface(typeFace);
		password.setTypeface(typeFace);
		birthday.setTypeface(typeFace);
		details.setTypeface(typeFace);

		// Shown in finishSendingToServer and dismissed at the start of getResponse.
		pd = new PersonalizedProgressDialog(getActivity(), "Actualizando",
				"Por favor espera");

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The email field is not re-enabled, so it stays read-only; it is also not among the fields
	 * sent.
	 */
	public void enableEditing() {
		profilePicture.setEnabled(true);
		signOutButton.setVisibility(View.GONE);
		nameText.setEnabled(true);
		lastNameText.setEnabled(true);
		mobileText.setEnabled(true);
		passwordText.setEnabled(true);
		birthdayText.setEnabled(true);
		// The birthday is chosen through a date picker instead of typing.
		birthdayText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v == birthdayText) {
					// Disabling the field while the picker is up keeps further touches from
					// opening more pickers; onDateSet and the dismiss listener turn it back on.
					birthdayText.setEnabled(false);

					// Process to get Current Date
					final Calendar c = Calendar.getInstance();
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					
					// Launch Date Picker Dialog
					DatePickerDialog dpd = new DatePickerDialog(getActivity(),
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									// Display Selected date in textbox
									Calendar cal = Calendar.getInstance();
									// Only year, month, day, hour and minute are set, so seconds
									// and milliseconds keep the current time's values. The month
									// is zero-based, as the picker reports it.
									cal.set(year, monthOfYear, dayOfMonth, 0, 0);
									@SuppressLint("SimpleDateFormat") SimpleDateFormat format1 = new SimpleDateFormat(
											"dd/MM/yyyy");
									// The picker opens on today's date, not on the stored
									// birthday.
									dateSelected = cal.getTimeInMillis();
									String formatted = format1.format(cal.getTime());
									birthdayText.setText(formatted);
									
									birthdayText.setEnabled(true);
								}
							}, mYear, mMonth, mDay);
					// Cancelling the picker gives the field back too.
					dpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							birthdayText.setEnabled(true);
						}
					});
					dpd.show();
				}
				// Returning false leaves the touch unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
		
		

	}
	
	/**
	 * Runs the checks in order and reports only the first one that fails in an alert; only when
	 * all pass does it call finishSendingToServer.
	 */
	@SuppressWarnings("deprecation")
	public void saveChanges() {
		String message = "";
		boolean hasError = false;
		// 18 years in milliseconds
		long grownUp = (long) 18 * 365 * 24 * 60 * 60 * 1000;

		// The mobile number must be exactly 10 characters; the characters themselves are not
		// checked.
		if (mobileText.getText().length() != 10) {
			message = "Debes introducir un número de teléfono válido";
			hasError = true;
		} else if (!emailText.getText().toString().contains("@")) {

			message = "Debes introducir un correo electrónico válido.";
			hasError = true;
		} else if (nameText.getText().length() <= 1 || lastNameText.getText().length() <= 1 ) {
			// The name and last name each need at least two characters; the email check above only
			// looks for an '@'.
			message = "Por favor completa todas las casillas.";
			hasError = true;
		} else if (dateSelected == 0) {
			// A zero dateSelected, meaning no birthday, is treated as not chosen.
			message = "Selecciona una fecha de cumpleaños válida.";
			hasError = true;
		} else if (System.currentTimeMillis() - dateSelected < grownUp) {
			// grownUp is 18 × 365 days = 567,648,000,000 ms; the long cast keeps the product from
			// overflowing int. Leap days are ignored, so a user passes four or five days before
			// their 18th birthday.
			message = "Debes ser mayor de edad para utilizar el sistema.";
			hasError = true;
		} else if (passwordText.getText().length() <= 5) {
			// Passwords need at least 6 characters.
			message = "Por favor introduce una contraseña más fuerte, debe contener más de 5 caracteres.";
			hasError = true;
		}

		if (hasError) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message).setTitle("ERROR");

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});
			
			AlertDialog d = builder.create();
			d.show();

		} else {
			finishSendingToServer();
		}
	}

	/**
	 * Shows the progress dialog and posts the form fields. The reply arrives in getResponse, which
	 * dismisses the dialog.
	 */
	public void finishSendingToServer() {

		pd.show();

		try {
			// Names and password are URL-encoded as UTF-8, while the phone number is appended raw.
			// The birthday goes in seconds, for example 946684800000 ms is sent as 946684800.
			String params = "name="
					+ URLEncoder.encode(nameText.getText().toString(), "UTF-8")
					+ "&lastName="
					+ URLEncoder.encode(lastNameText.getText().toString(),
							"UTF-8") + "&phone="
					+ mobileText.getText().toString()+"&password="
					+ URLEncoder.encode(passwordText.getText().toString(),
							"UTF-8")
					+ "&birthday=" + dateSelected/1000 + "&userId="
					+ Brain.sharedBrain(getActivity()).getPhoneUser().getUserId();

			String url = "https://backend.example/registration/updateUserInfo.json";
			

			// This fragment is passed to ServerCommunication as the ServerConnect that receives
			// the reply.
			ServerCommunication c = new ServerCommunication(this, params);
			
			c.request(url);



			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getResponse(String response) {
		// The dialog is dismissed before any branch, so it closes on every reply.
		pd.dismiss();
		try {
			// "error" and "errorNull" are matched as plain strings before any JSON parsing and get
			// the same connection-failure alert.
			if (response.equals("error")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						"No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR");
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});
				
				AlertDialog d = builder.create();
				d.show();
				
			} else if(response.equals("errorNull")){
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(
						"No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR");
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});
				
				AlertDialog d = builder.create();
				d.show();
				
			}else {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");
				if (status.equals("OK")) {
					// Only an OK status updates the stored user, and it copies what the fields
					// show now, not what was sent.
					User phoneUser = Brain.sharedBrain(
							getActivity()).getPhoneUser();
					phoneUser.setName(nameText.getText().toString());
					phoneUser.setLastName(lastNameText.getText().toString());
					phoneUser.setPhone(mobileText.getText().toString());
					phoneUser.setPassword(passwordText.getText().toString());
					phoneUser.setBirthday(dateSelected);
					
					// The picture is re-encoded as JPEG at quality 80 and stored as Base64, the
					// same form onViewCreated decodes.
					if (profilePic != null) {
						ByteArrayOutputStream baosSmall = new ByteArrayOutputStream();
						profilePic.compress(Bitmap.CompressFormat.JPEG, 80, baosSmall);
						byte[] byteArraySmallImage = baosSmall.toByteArray();
						String smallImageEncoded = Base64.encodeToString(byteArraySmallImage,
								Base64.DEFAULT);
						
						phoneUser.setProfilePicture(smallImageEncoded);
					}
					Brain.sharedBrain(getActivity()).save(getActivity());

					// Relocks the fields as onViewCreated does. The birthday loses its focus and
					// its touch listener, so the picker can't reopen until enableEditing runs
					// again.
					nameText.setEnabled(false);
					lastNameText.setEnabled(false);
					emailText.setEnabled(false);
					mobileText.setEnabled(false);
					passwordText.setEnabled(false);
					profilePicture.setEnabled(false);
					birthdayText.setFocusable(false);
					birthdayText.setOnTouchListener(null);
					Toast t = Toast.makeText(getActivity(),
							"Datos Guardados", Toast.LENGTH_SHORT);
					t.show();
					// The sign-out button, hidden by enableEditing, returns once the save
					// succeeds.
					signOutButton.setVisibility(View.VISIBLE);
					
					((MainActivity)getActivity()).finishSavingProfile();
					
					Brain.sharedBrain(getActivity()).save(getActivity());

					} else {
						// A refused save is told the same way; the fields stay open for another try.
						new AlertDialog.Builder(getActivity()).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
					}
				}
		} catch (JSONException e) {
			// A reply that can't be read is shown as a failed connection.
			new AlertDialog.Builder(getActivity()).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
		} catch (Exception e) {

		}

		// The return value is always null.
		return null;
	}
	
	/**
	 * Offers two sources and hands the choice to the host, which must be a MainActivity. Index 0
	 * calls takePicture and index 1 calls openGallery.
	 */
	public void showPutPicture() {
		
		String[] items = { "Foto", "Galería" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Seleccionar fuente");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					((MainActivity)getActivity()).takePicture();
				} else {
					((MainActivity)getActivity()).openGallery();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
}
