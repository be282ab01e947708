/*
 * Tracks a ride once the driver has confirmed it. It shows a map centred on the user and the
 * driver's card, and polls the ride status through ServerCommunication every 8 seconds. Status
 * replies move a car marker and fit the camera around the driver and the user; "ARRIVED" stops
 * polling, saves the state and hands over to InProgressServiceActivity, and any non-OK status ends
 * the screen as cancelled. The user can call the driver or cancel from a menu. Status and cancel
 * replies both reach getResponse, so the actualRequest tag tells them apart and decides when
 * polling restarts.
 */
package com.mp.moviplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.objects.Brain;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmedServiceActivity extends Activity implements ServerConnect, Observer, LocationListener {

    /**
     * Taken from the layout's MapFragment in onCreate, and used for the car marker and the camera
     * moves.
     */
    private GoogleMap googleMap;
    /**
     * Created on the first "TAKEN" reply and moved on later ones, so the map holds a single car
     * marker.
     */
    private Marker driverMarker;
    /**
     * The user's last known position, set by centerMap and by each location update. It is the
     * second point of the camera bounds.
     */
    private LatLng lastLocation;
    /**
     * Card in the layout that shows the driver of the current request.
     */
    private DriverInfoFragment driverInfoFragment;
    /**
     * Runs the polling Runnable r. Created in onCreate.
     */
    private Handler handler;
    /**
     * Tells getResponse which request a reply answers: "" before any poll, then "STATUS" or
     * "CANCEL". A cancel that fails sets it back to "".
     */
    private String actualRequest;
    /**
     * Set by getLocation, which registers this activity for location updates; onDestroy
     * unregisters through it.
     */
    private LocationManager locationManager;
    /**
     * Shown by cancelService while a cancel request is pending, and dismissed when the cancel
     * reply arrives.
     */
    private PersonalizedProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_confirmed_service_activity);

        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.lcsa_map)).getMap();
            // The user's location dot is drawn, but the zoom buttons and the my-location button
            // are hidden.
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            driverInfoFragment = (DriverInfoFragment) getFragmentManager().findFragmentById(R.id.lcsa_driver_info);
            // Fills the driver card from the request held by the shared Brain. This needs the
            // fragment's view to exist already.
            driverInfoFragment.setDriverInfo(Brain.sharedBrain(this).getActualRequest().getService().getDriver());
            if (googleMap == null)
            {

            }

        }

        centerMap();

        // Until the first poll the tag is empty, and getResponse ignores anything it receives.
        actualRequest = "";
        handler = new Handler();
        // The first poll runs 8 seconds after creation, not at once.
        handler.postDelayed(r, 8000);
        pd = new PersonalizedProgressDialog(this, "Conectando", "Por favor espera");

    }

    // polls the request status every 8 seconds
    private Runnable r = new Runnable() {

        @Override
        public void run() {
            // The Runnable re-posts itself before sending, which keeps the 8-second cadence going.
            // It stops only through removeCallbacks(r): on arrival, on a non-OK status, when a
            // cancel is sent, and on destroy.
            handler.postDelayed(r, 8000);
            getRequestStatus();
        }
    };

    private void getRequestStatus() {
        // While a cancel is pending no status request is sent, so the tag stays "CANCEL" for the
        // cancel reply.
        if (!actualRequest.equals("CANCEL")) {
            actualRequest = "STATUS";
            // Both ids come from the request stored in the shared Brain.
            String params = "requestId=" + Brain.sharedBrain(this).getActualRequest().getRequestId() + "&serviceId=" + Brain.sharedBrain(this).getActualRequest().getService().getServiceId();
            String url = "https://api.example/requests/getRequestStatusWhenConfirmed.json";
            // Wraps this activity in a listener that checks the tag when the reply arrives, not
            // when the request was sent.
            ServerCommunication c = new ServerCommunication(new ServerConnect() {

                @Override
                public String getResponse(String response) {
                    // A status reply that comes back after a cancel was sent is dropped, so it is
                    // never read as the cancel reply.
                    return actualRequest.equals("STATUS") ? ConfirmedServiceActivity.this.getResponse(response) : null;
                }
            }, params);
            c.request(url);
        }
    }

    /**
     * Moves the camera to the user's last known fix and stores that fix in the field. Any error is
     * printed and the camera stays where it was.
     */
    public void centerMap() {
        try
        {
            // Calling getLocation here also registers this activity for location updates. This
            // local variable shadows the field, which is set explicitly below.
            Location lastLocation = getLocation();

            if (lastLocation != null)
            {
                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();

                LatLng ll = new LatLng(lat, lon);

                this.lastLocation = ll;

                // Zoom level 16 around the user. Without any fix the camera is not moved.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Detaches background drawables from their views before the activity is torn down. Polling
        // and location updates end with it.
        handler.removeCallbacks(r);
        locationManager.removeUpdates(this);
        unbindDrawables(findViewById(R.id.lcsa_root));
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shown each time the activity is created, once the layout is in place.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Tu conductor ha confirmado y viene en camino.").setTitle("Listo");
        builder.setPositiveButton("OK", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Walks the view tree depth-first, clearing each background drawable's callback so the
     * drawable no longer points at its view, then empties each ViewGroup. AdapterViews are not
     * emptied, because removeAllViews is not supported on them and throws.
     */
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

    public Location getLocation() {
        Location location = null;

        try
        {
            // Each requestLocationUpdates call below asks for updates at most every 30 ms and only
            // after 100 m of movement; every update goes to onLocationChanged.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, no updates are requested and null is returned.
            if (!isGPSEnabled && !isNetworkEnabled)
            {

            }
            else
            {

                // The network provider is tried first. GPS is registered and asked only when the
                // network gave no last known fix, so at most one provider's fix is returned.
                if (isNetworkEnabled)
                {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            30, 100, this);
                    if (locationManager != null)
                    {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    }
                }

                if (isGPSEnabled)
                {
                    if (location == null)
                    {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                30, 100, this);

                        if (locationManager != null)
                        {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        }
                    }

                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Null when both providers are off, when no last known fix exists, or when any step
        // throws.
        return location;
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public String getResponse(String response) {
        // Status replies are handled only while the tag is "STATUS"; the polling wrapper has
        // already dropped any that arrive after a cancel was sent.
        if (actualRequest.equals("STATUS")) {
            try {
                // A parse error or a missing key falls into the empty catch below, so that reply
                // is dropped and the next poll tries again.
                JSONObject jsonObj = new JSONObject(response);
                // A "status" other than "OK" takes the else branch below, which treats the ride as
                // cancelled.
                if (jsonObj.getString("status").equals("OK")) {
                    String servStatus = jsonObj.getString("reqStatus");
                    // A "reqStatus" other than "TAKEN" or "ARRIVED" leaves the screen unchanged
                    // until the next poll.
                    if (servStatus.equals("TAKEN")) {
                        JSONArray location = jsonObj.getJSONArray("position");

                        // The server's "position" array puts longitude first, so [-74.1, 4.6]
                        // becomes LatLng(4.6, -74.1).
                        LatLng driverPos = new LatLng(location.getDouble(1), location.getDouble(0));

                        if (driverMarker == null) {
                            driverMarker = googleMap
                                    .addMarker(new MarkerOptions().position(driverPos).icon(
                                            BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker)));
                        } else {
                            driverMarker.setPosition(driverPos);
                        }

                        // "bearing" is optional; without it the marker keeps its last rotation.
                        if (jsonObj.has("bearing")) {
                            double bearing = jsonObj.getDouble("bearing");
                            driverMarker.setRotation((float) bearing);
                        }


                        // Fits the camera around the driver and the user's last known position,
                        // with 10 px of padding.
                        LatLngBounds d = LatLngBounds.builder().include(driverPos).include(lastLocation)
                                .build();


                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(d, 10));
                    } else if (servStatus.equals("ARRIVED"))
                    {
                        // Polling stops before the dialog, so no new status requests are sent
                        // while it waits for the user.
                        handler.removeCallbacks(r);
                        Brain.sharedBrain(this).getActualRequest().setStatus("ARRIVED");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // "ARRIVED" is saved before the user taps OK, so it is kept even if the
                        // dialog is never confirmed.
                        Brain.sharedBrain(this).save(this);
                        builder.setMessage("Tu conductor ha llegado y espera por ti.").setTitle(Brain.sharedBrain(this).getPhoneUser().getName());
                        builder.setPositiveButton("OK", new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Tapping OK opens InProgressServiceActivity and finishes this
                                // screen.
                                Intent intent = new Intent(ConfirmedServiceActivity.this, InProgressServiceActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        AlertDialog d = builder.create();
                        d.show();
                    }
                } else
                {
                    // Polling stops. After OK the screen closes, and the stored request is cleared
                    // and saved so the app no longer holds this ride.
                    handler.removeCallbacks(r);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Este servicio ha sido cancelado.").setTitle("Error");
                    builder.setPositiveButton("OK", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                            Brain.sharedBrain(ConfirmedServiceActivity.this).setActualRequest(null);
                            Brain.sharedBrain(ConfirmedServiceActivity.this).save(ConfirmedServiceActivity.this);
                        }
                    });
                    AlertDialog d = builder.create();
                    d.show();
                }

            } catch (Exception e)
            {
            }
        } else if (actualRequest.equals("CANCEL"))
        {
        	try{
	            // The progress dialog from cancelService is closed before any branch runs, the
	            // failing ones included.
	            pd.dismiss();
	            // "error" and "errorNull" both show the same no-connection alert.
	            if(response.equals("error")){
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR");
	                builder.setPositiveButton("OK", new OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                AlertDialog d = builder.create();
	                d.show();
	            }else if(response.equals("errorNull")){
	            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR");
	                builder.setPositiveButton("OK", new OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                AlertDialog d = builder.create();
	                d.show();
	            }
	            else{
	            
		            // A reply that parses but whose status is not "OK" shows nothing, and the code
		            // after the try resumes polling.
		            JSONObject jsonObj = new JSONObject(response);
		            if (jsonObj.getString("status").equals("OK")) {
		                // On success the stored request is cleared and saved before finishing, so
		                // the ride is gone from the saved state.
		                Brain.sharedBrain(this).setActualRequest(null);
		                Brain.sharedBrain(this).save(this);
		                finish();
		            } 
	            }
        	}catch(Exception e){
        	    // A reply that can't be read is shown as a failed connection.
        	    new AlertDialog.Builder(this).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
        	}
        	// A cancel that did not go through leaves the ride as it was, so polling resumes.
        	if (!isFinishing()) {
        	    // Clearing the tag lets getRequestStatus send polls again. An "error" reply, for
        	    // example, arrives here with the activity still open.
        	    actualRequest = "";
        	    handler.postDelayed(r, 8000);
        	}
        }

        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the user's position fresh for the camera bounds. It does not move the camera by
        // itself.
        lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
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
     * Takes a View so it can serve as a click handler. The positive button calls the driver and
     * the negative one cancels the service.
     */
    public void menuClicked(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Qué deseas hacer?").setTitle("MENU");
        builder.setPositiveButton("Llamar al conductor", new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callDriver();
            }
        });
        
        builder.setNegativeButton("Cancelar Servicio", new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelService();
            }
        });
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Order matters: show the dialog, tag the request "CANCEL", stop polling, then send. This way
     * the reply is read as the cancel reply, and a status reply still on its way is dropped.
     */
    public void cancelService() {
        pd.show();
        actualRequest = "CANCEL";
        handler.removeCallbacks(r);
        String url = "https://api.example/requests/cancelRequest.json";
        String params = "requestId=" + Brain.sharedBrain(this).getActualRequest().getRequestId();
        ServerCommunication c = new ServerCommunication(this, params);
        c.request(url);


    }
    
    public void callDriver(){
        // Builds a "tel:" URI from the stored driver's phone number.
        String uri = "tel:"+Brain.sharedBrain(this).getActualRequest().getService().getDriver().getPhone() ;
        // ACTION_CALL places the call straight away rather than opening the dialer, which Android
        // allows only with the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }
    
    
    /**
     * Opens IDActivity on top of this screen; this screen is not finished.
     */
    public void showId(View v){
        Intent intent = new Intent(this, IDActivity.class);
        startActivity(intent);
    }
}
