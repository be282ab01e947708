/*
 * Waits for a driver to take the ride request stored in the shared Brain. A Handler runnable ticks
 * once a second, moving a progress bar toward TOTAL_TIME and polling the server for the request's
 * status on every fifth tick. getResponse reads each reply by the value of actualRequest, which is
 * "STATUS" while a poll is out, "CANCEL" once the user confirms cancelling, and empty otherwise.
 * When the request leaves WAITING, its service and driver are saved and ConfirmedServiceActivity
 * takes over. A server ERROR, a confirmed cancel or running out of ticks clears the stored
 * request, which is saved before this screen closes.
 */
package com.mp.moviplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.objects.Brain;
import com.mp.objects.Driver;
import com.mp.objects.Service;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class RequestingServiceActivity extends Activity implements
		ServerConnect, Observer {

	/**
	 * Progress bar maximum and the tick count at which waiting ends; at one tick per second that
	 * is about 200 seconds.
	 */
	public static final int TOTAL_TIME = 200;

	private ProgressBar progressBar;
	private Animation anim;
	/**
	 * Ticks so far; it is also the progress value, and a poll fires whenever it is a multiple of
	 * 5.
	 */
	private int actualCount;
	private Handler handler;
	PersonalizedProgressDialog pd;
	/**
	 * Routes replies in getResponse: "STATUS", "CANCEL" or "", as set by requestServiceStatus,
	 * sendCancelationRequest and the end of the cancellation branch.
	 */
	private String actualRequest;

	private long startTimeCounting;

	/**
	 * Reposts itself before calling updateTime, so a removeCallbacks inside updateTime, as at the
	 * timeout, cancels the tick just queued; in the other order the removal would come first and
	 * the runnable would keep going.
	 */
	private Runnable r = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(r, 1000);
			updateTime();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_requesting_service_activity);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Thin.otf");
		TextView locating = (TextView) findViewById(R.id.lrsa_searching);
		locating.setTypeface(typeFace);
		Button cancelButton = (Button) findViewById(R.id.lrsa_cancel_button);
		cancelButton.setTypeface(typeFace);

		anim = AnimationUtils.loadAnimation(this, R.anim.rotate_loop);
		ImageView spinner = (ImageView) findViewById(R.id.lrsa_spinner);
		spinner.startAnimation(anim);
		progressBar = (ProgressBar) findViewById(R.id.lrsa_progress_bar);
		progressBar.setMax(TOTAL_TIME);
		progressBar.setProgress(0);
		handler = new Handler();
		// First tick one second after creation.
		handler.postDelayed(r, 1000);
		pd = new PersonalizedProgressDialog(this, "Conectando",
				"Por favor espera");
		actualRequest = "";

		// SplashActivity adds FROM_CLOSED when reopening a request that is still waiting. Progress
		// resumes from the seconds since the request was asked: asked 37,500 ms ago gives 37, so
		// the next tick is 38. If 200 or more seconds have passed, the first tick already reaches
		// the timeout.
		if (getIntent().getExtras().containsKey("FROM_CLOSED")) {
			long timeRequested = Brain.sharedBrain(this).getActualRequest()
					.getDateAsked();
			long actual = System.currentTimeMillis();
			int diff = (int) ((actual - timeRequested) / 1000);
			progressBar.setProgress(diff);
			actualCount = diff;
		}
	}

	@Override
	protected void onDestroy() {
		// Ticking and polling end with the screen.
		handler.removeCallbacks(r);
		unbindDrawables(findViewById(R.id.lrsa_root));
		System.gc();
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public void updateTime() {
		actualCount++;
		progressBar.setProgress(actualCount);
		// Polls go out at ticks 5, 10, 15 and so on, including tick 200 just before the timeout
		// dialog.
		if (actualCount % 5 == 0) {
			requestServiceStatus();
		}

		// Using >= rather than == also ends a count that resumed past TOTAL_TIME.
		if (actualCount >= TOTAL_TIME) {
			handler.removeCallbacks(r);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Todos nuestros conductores se encuentran ocupados, por favor intenta de nuevo más tarde")
					.setTitle("Lo Sentimos");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(
									RequestingServiceActivity.this,
									MainActivity.class);
							// CLEAR_TOP brings an existing MainActivity to the front and drops the
							// screens above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Brain.sharedBrain(RequestingServiceActivity.this)
									.setActualRequest(null);
							Brain.sharedBrain(RequestingServiceActivity.this)
									.save(RequestingServiceActivity.this);
							startActivity(intent);
							finish();
						}
					});
			AlertDialog d = builder.create();
			d.show();
		}
	}

	public void requestServiceStatus() {
		// No poll is sent while a cancellation is out, so "CANCEL" is never overwritten by
		// "STATUS".
		if (!actualRequest.equals("CANCEL")) {
			actualRequest = "STATUS";
			String params = "requestId="
					+ Brain.sharedBrain(this).getActualRequest().getRequestId();
			String url = "https://backend.example/requests/getRequestStatus.json";
			ServerCommunication s = new ServerCommunication(new ServerConnect() {
				@Override
				public String getResponse(String response) {
					// A status reply that comes back after a cancellation was sent is dropped, so
					// it is never read as the cancellation reply.
					return actualRequest.equals("STATUS") ? RequestingServiceActivity.this.getResponse(response) : null;
				}
			}, params);
			s.request(url);
		}
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Empty, so Back does nothing; this screen is left only through cancelling, the timeout or a
	 * server reply.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public String getResponse(String response) {
		// A request still WAITING changes nothing, so the next poll retries; any parse error is
		// only logged.
		if (actualRequest.equals("STATUS")) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");
				if (status.equals("OK")) {
					JSONObject reqInfo = jsonObj.getJSONObject("request_info");
					String requestStatus = reqInfo.getString("status");
					if (!requestStatus.equals("WAITING")) {
						handler.removeCallbacks(r);
						JSONObject service = reqInfo.getJSONObject("service");
						String serviceId = service.getString("id");
						// The Service carries only the id and status TAKEN, with empty or zero
						// other values, and gets the driver attached below.
						Service ser = new Service(serviceId, "TAKEN", "", 0, 0,
								0, null);
						JSONObject driverInfo = service.getJSONObject("driver");
						String name = driverInfo.getString("name");
						String phone = driverInfo.getString("phone");
						String plates = driverInfo.getString("plates");
						String vehicle = driverInfo.getString("vehicle");
						// The rating arrives as a JSON number and is narrowed to float.
						float rating = (float) (driverInfo
								.getDouble("rating"));
						String photo = driverInfo.getString("photo");
						String driverId = driverInfo.getString("id");
						Driver driver = new Driver(driverId, name, phone,
								vehicle, plates, photo, rating);
						ser.setDriver(driver);
						Brain.sharedBrain(this).getActualRequest()
								.setService(ser);
						Brain.sharedBrain(this).getActualRequest()
								.setStatus("TAKEN");
						// Saved before leaving, so on a later launch SplashActivity finds status
						// TAKEN and reopens ConfirmedServiceActivity.
						Brain.sharedBrain(this).save(this);
						Intent intent = new Intent(this,
								ConfirmedServiceActivity.class);
						startActivity(intent);
						finish();
					}
				} else if (status.equals("ERROR")) {
					// The server reports the request as cancelled, so polling stops. After OK the
					// stored request is cleared and saved, and the screen closes.
					handler.removeCallbacks(r);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Este servicio ha sido cancelado.")
							.setTitle("Error");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Brain.sharedBrain(RequestingServiceActivity.this)
											.setActualRequest(null);
									Brain.sharedBrain(RequestingServiceActivity.this)
											.save(RequestingServiceActivity.this);
									finish();
								}
							});
					builder.create().show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Reply to the cancellation. Only status OK clears the stored request and closes the
			// screen. Otherwise the screen stays and ticking and polling resume.
			try {
				// Dismisses the dialog shown by sendCancelationRequest.
				pd.dismiss();
				if (response.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							"No tienes conexión a internet, por favor intenta de nuevo más tarde")
							.setTitle("ERROR");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else if (response.equals("errorNull")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							"No tienes conexión a internet, por favor intenta de nuevo más tarde")
							.setTitle("ERROR");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					JSONObject jsonObj = new JSONObject(response);
					String status = jsonObj.getString("status");
					if (status.equals("OK"))
					{
						Brain.sharedBrain(this).setActualRequest(null);
						Brain.sharedBrain(this).save(this);
						finish();
					}
				}

			} catch (Exception e) {
				// A reply that can't be read is shown as a failed connection.
				new AlertDialog.Builder(this).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
			}
			// The finish() above makes isFinishing() true, so a closed screen never restarts the
			// runnable; otherwise the state goes back to "" so the next poll is allowed.
			if (!isFinishing()) {
				actualRequest = "";
				handler.postDelayed(r, 1000);
			}
		}
		return null;
	}

	/**
	 * Asks first; only SI sends the cancellation, while NO just closes the dialog.
	 */
	public void cancelService(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("¿Seguro que deseas cancelar este servicio?")
				.setTitle("Cancelar Servicio");
		builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendCancelationRequest();
			}
		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * actualRequest is set and ticking is stopped before the request is sent, so the reply is
	 * routed to the cancellation branch, no status poll follows, and a status reply still on its
	 * way is dropped.
	 */
	public void sendCancelationRequest() {
		// The progress dialog stays up until the cancellation branch of getResponse dismisses it.
		pd.show();
		actualRequest = "CANCEL";
		handler.removeCallbacks(r);
		String url = "https://backend.example/requests/cancelRequest.json";
		String params = "requestId="
				+ Brain.sharedBrain(this).getActualRequest().getRequestId();
		ServerCommunication c = new ServerCommunication(this, params);
		c.request(url);
	}
}
