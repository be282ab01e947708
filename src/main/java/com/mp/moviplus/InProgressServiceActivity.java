/*
 * Shows a map and the assigned driver while a service is under way, and polls the server every six
 * seconds until the service is reported finished or cancelled. onCreate sets up the map and fills
 * the driver panel from Brain's current request. It then centers the camera on the device's last
 * known position and schedules the Runnable r on handler. Each tick of r reschedules itself and
 * then calls requestUpdates, whose reply comes back through getResponse. A FINISH reply stores the
 * price and opens the rating screen, while an ERROR reply shows a cancellation dialog and returns
 * to MainActivity. Both paths, and onDestroy, stop the loop by removing r from handler.
 */
package com.mp.moviplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.objects.Brain;

import org.json.JSONException;
import org.json.JSONObject;

public class InProgressServiceActivity extends Activity implements
		LocationListener, ServerConnect {
	private GoogleMap googleMap;
	/**
	 * Assigned only inside getLocation; onDestroy relies on it to drop the location updates
	 * registered there.
	 */
	private LocationManager locationManager;
	private DriverInfoFragment driverInfoFragment;
	/**
	 * Created in onCreate before r is first posted; every tick of r posts through it, and
	 * removeCallbacks on it is what stops the polling.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_in_progress_service_activity);

		// googleMap starts null on each new instance, so this setup runs on every onCreate.
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.lipsa_map)).getMap();
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			driverInfoFragment = (DriverInfoFragment) getFragmentManager()
					.findFragmentById(R.id.lipsa_driver_info);
			// Needs Brain to hold a current request with a service and driver; the chain of
			// getters is not null-checked.
			driverInfoFragment.setDriverInfo(Brain.sharedBrain(this)
					.getActualRequest().getService().getDriver());
			driverInfoFragment.setButtonHidden();
			// check if map is created successfully or not
			if (googleMap == null) {
			}
			// Calls getLocation, which also assigns locationManager and registers this activity
			// for location updates.
			centerMap();
		}

		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Thin.otf");

		TextView course = (TextView) findViewById(R.id.lipsa_course_text);

		course.setTypeface(typeFace);

		// start polling the server for the service status
		handler = new Handler();
		// The first poll happens 6000 ms after creation, not immediately.
		handler.postDelayed(r, 6000);
		
	}

	/**
	 * Back does nothing, so this screen is left only through the FINISH or ERROR paths in
	 * getResponse.
	 */
	@Override
	public void onBackPressed() {

	}

	// Re-schedules itself every 6 seconds and asks the server for updates
	private Runnable r = new Runnable() {

	   // Rescheduling before the request means a request that fails or never answers does not
	   // break the loop; only removeCallbacks(r) ends it.
	   public void run() {
	      handler.postDelayed(r, 6000);
	      requestUpdates();
	   }
	};
	
	/**
	 * Sends the current service id and passes this activity to ServerCommunication as the
	 * ServerConnect, so the reply is handled in getResponse.
	 */
	public void requestUpdates(){
		String url = "https://backend.example/requests/requestPriceUpdate.json";
		String params = "serviceId="
				+ Brain.sharedBrain(this).getActualRequest().getService().getServiceId();
		ServerCommunication c = new ServerCommunication(this, params);
		c.request(url);
	}
	
	public void centerMap() {

		try {
			Location location = getLocation();
			if (location != null) {
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				LatLng ll = new LatLng(lat, lon);
				// Zoom 16 shows a few streets around the fix; when getLocation returns null the
				// camera stays where the map started.
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(ll, 16));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Tries the network provider first and asks GPS only when that gave no fix. The value comes
	 * from getLastKnownLocation, so it may be stale, and it is null when neither provider is
	 * enabled or none has a fix.
	 */
	public Location getLocation() {
		Location location = null;

		try {
			locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);

			// getting GPS status
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Neither provider is on, so the method returns null.
			if (!isGPSEnabled && !isNetworkEnabled) {
				// no network provider is enabled
			} else {

				// First get location from Network Provider
				if (isNetworkEnabled) {
					// Registers for network updates with a 30 ms minimum interval and a 100 m
					// minimum distance; onLocationChanged ignores them, so the result comes only
					// from the last known fix read next.
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 30, 100, this);

					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					}
				}

				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// GPS is consulted only when the network provider gave no last known fix.
					if (location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 30, 100, this);

						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);

						}
					}
				}
			}
 
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also returned as-is when an exception was caught part-way, which may be null.
		return location;
	}

	@Override
	protected void onDestroy() {

			// Polling and location updates end with the screen.
			handler.removeCallbacks(r);
			// locationManager was set by getLocation during onCreate through centerMap, and this
			// unregisters both providers' updates at once.
			locationManager.removeUpdates(this);
			unbindDrawables(findViewById(R.id.lipsa_root));
			System.gc();

			super.onDestroy();
	}

	// Releases drawable callbacks and child views to free memory
	private void unbindDrawables(View view) {
			// Recursively detaches background drawables and empties view groups under the given
			// view.
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException.
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}

	}

	/**
	 * The listener callbacks are empty, so location changes never move the map after the first
	 * centering.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Handles one poll reply. Status OK with serviceStatus FINISH ends the service; OK with any
	 * other serviceStatus does nothing, and the next tick keeps polling. An unparseable reply is
	 * only printed, and polling continues.
	 */
	@Override
	public String getResponse(String response) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
			String status = jsonObj.getString("status");

			if (status.equals("OK")) {
				if(jsonObj.getString("serviceStatus").equals("FINISH")){
				// The price is cast to int when stored, so 12500.9 becomes 12500.
				double price = jsonObj.getDouble("price");
					Brain.sharedBrain(this).getActualRequest().getService()
							.setPrice((int) price);
					Brain.sharedBrain(this).getActualRequest().setStatus("FINISH");
					Brain.sharedBrain(this).save(this);
					

					// run already posted the next tick before requesting, so this cancels that
					// pending tick.
					handler.removeCallbacks(r);
					
					Intent intent = new Intent(this, RateDriverActivity.class);
					startActivity(intent);
					finish();
			}
			} else if (status.equals("ERROR")) {
				
				// An ERROR status stops polling at once, before the user answers the dialog.
				handler.removeCallbacks(r);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Este servicio ha sido cancelado.").setTitle(
						"Error");

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
								finish();
								// The current request is cleared and saved before MainActivity is
								// shown.
								Brain.sharedBrain(
										InProgressServiceActivity.this).setActualRequest(
										null);
								Brain.sharedBrain(
										InProgressServiceActivity.this).save(
										InProgressServiceActivity.this);
								Intent intent = new Intent(
										InProgressServiceActivity.this, MainActivity.class);
								// CLEAR_TOP drops the screens above an existing MainActivity in
								// the task instead of stacking a new copy.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

							}
						});
				AlertDialog d = builder.create();
				d.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The return value is always null.
		return null;
	}
	
	/**
	 * Opens IDActivity above this screen; since this activity is not finished, handler keeps
	 * polling meanwhile.
	 */
	public void showId(View v){
		Intent intent = new Intent(this,IDActivity.class);
		startActivity(intent);
	}

}
