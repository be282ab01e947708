/*
 * Shows a map centred on the device, reverse-geocodes the point under the map centre and estimates
 * how long the nearest driver would take to reach it, then lets the user request a ride there.
 * Camera moves of at least 40 metres become lastAskedPoint, and a Handler-posted runnable,
 * debounced to one pending task, calls askForGeocode and askForNearUser. Their callbacks,
 * onGeocoderResult and didGetNearDriver, fill the address field and the button's minutes.
 * requestService first pings the backend, then onResponsePing posts the point and address.
 * getResponse stores the created Request in Brain and opens RequestingServiceActivity.
 * lastAskedPoint, the Handler runnable and the progress dialog are shared across these callbacks,
 * and the views set in onViewCreated must exist before any callback fires.
 */
package com.mp.moviplus;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mp.helpers.GeocoderConnect;
import com.mp.helpers.GeocoderProcess;
import com.mp.helpers.NearDriverConnect;
import com.mp.helpers.NearDriverProcess;
import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.PingConnect;
import com.mp.helpers.PingProcess;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.helpers.StandardRequestSender;
import com.mp.objects.Brain;
import com.mp.objects.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements LocationListener, GeocoderConnect, GoogleMap.OnCameraChangeListener, NearDriverConnect, ServerConnect, PingConnect {

    /**
     * Set once by initilizeMap and cleared in onDestroyView so a new view fetches a fresh map.
     */
    private GoogleMap googleMap;

    /**
     * Also reassigned in getLocation, and removeUpdates in onDestroyView acts on whichever
     * instance is current.
     */
    private LocationManager locationManager;

    private ProgressBar spinner;
    private ImageView bigSpinner;
    private Animation anim;
    private ImageView completeView;
    private EditText addressText;
    private Button requestButton;

    /**
     * The handler and runnable together hold at most one pending lookup; each new post first
     * removes the previous runnable.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Last accepted camera target; it is the point used for the driver distance, the request
     * coordinates and the resumed lookup.
     */
    private LatLng lastAskedPoint;

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Keeps the container passed to onCreateView.
     */
    ViewGroup con;

    /**
     * Shown in requestService and dismissed in getResponse or on a failed ping, so it spans both
     * network calls.
     */
    PersonalizedProgressDialog pd;

    public HomeFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        con = container;

        // The font is loaded from assets on each onCreateView and applied only to the request
        // button.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Thin.otf");

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();

        requestButton = (Button) rootView.findViewById(R.id.lfh_locating_button);
        requestButton.setTypeface(typeFace);

        Button locateButton = (Button) rootView.findViewById(R.id.lfh_position);
        // The locate button re-centres on the current location rather than on lastAskedPoint.
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMap();
            }
        });

        // The map must be set up before centerMap, which animates its camera; any failure is
        // printed and the rest of setup still runs.
        try {

            initilizeMap();

            // Push registration runs only when Brain's isUpdateGCM flag is set.
            if (Brain.sharedBrain(getActivity()).isUpdateGCM()) {
                registerInBackground();
            }

            centerMap();

        } catch (Exception e) {
            e.printStackTrace();
        }


        pd = new PersonalizedProgressDialog(getActivity(), "Conectando", "Por favor espera");

        // Location is treated as available if either the GPS or the network provider is on.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, the user is offered the system location settings, and the
        // screen still loads.
        if (!enabled) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Parece que el GPS esta desactivado. ¿Deseas activarlo?")
                    .setTitle("ERROR");
            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        }

        return rootView;

    }

    /**
     * Views are looked up here from getView, so the map callbacks depend on onViewCreated having
     * run first.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        addressText = (EditText) getView().findViewById(R.id.lfh_addressText);
        // Any focus change on the address field hides the check mark, whether focus is gained or
        // lost.
        addressText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                completeView.setVisibility(View.GONE);
            }
        });

        spinner = (ProgressBar) getView().findViewById(R.id.lfh_spinner);
        bigSpinner = (ImageView) getView().findViewById(R.id.lfh_small_spinner_image);
        spinner.setVisibility(View.GONE);

        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_loop);
        // The big spinner starts rotating at once and keeps running until didGetNearDriver clears
        // it.
        bigSpinner.startAnimation(anim);

        completeView = (ImageView) getView().findViewById(R.id.lfh_complete_image);
        completeView.setVisibility(View.GONE);

        // The membership card tutorial shows once; the flag is set and saved right away, so it is
        // not shown again even if it is dismissed early.
        if (!Brain.sharedBrain(getActivity()).isTutorialIdShow()) {

            ShowcaseView sv = new ShowcaseView.Builder(getActivity())
                    .setTarget(new ViewTarget(R.id.lfh_id_button, getActivity()))
                    .setContentTitle("Tu Carné")
                    .setContentText("Ahora puedes ver tu carné de membresía RUTAYA. Dale tap al botón del carné y podrás verlo.")
                    .hideOnTouchOutside()
                    .setStyle(R.style.CustomShowcaseTheme)
                    .build();

            sv.show();

            Brain.sharedBrain(getActivity()).setTutorialIdShow(true);
            Brain.sharedBrain(getActivity()).save(getActivity());

        }

    }

    /**
     * Removes the map fragment registered under lfh_map. Any failure is ignored so teardown always
     * finishes. Location updates stop, and the next view sets up its own map.
     */
    public void onDestroyView() {

        super.onDestroyView();
        // Detaches the listener registered by getLocation's requestLocationUpdates calls.
        locationManager.removeUpdates(this);
        googleMap = null;

        try {

            MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.lfh_map);
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }

        } catch (Exception e) {

        }

    }

    /**
     * A null location leaves the camera where it is, and any error, such as a map that was never
     * set up, is printed and ignored.
     */
    public void centerMap() {

        try {

            Location lastLocation = getLocation();

            if (lastLocation != null) {

                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();

                LatLng ll = new LatLng(lat, lon);

                // Zoom level 16 is used for every re-centre.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The map is fetched only while googleMap is null, so repeated calls reuse it.
     */
    public void initilizeMap() {

        if (googleMap == null) {

            // From Lollipop on, the map fragment is looked up through the child fragment manager;
            // on older versions it is found through the activity's manager.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                MapFragment mapFrag = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.lfh_map));
                googleMap = mapFrag.getMap();
            }else {
                googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.lfh_map)).getMap();
            }

            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Registering the camera listener is what starts the whole address and driver lookup
            // flow.
            googleMap.setOnCameraChangeListener(this);

            if (googleMap == null) {

            }
        }
    }

    private void registerInBackground() {

        // The application's context outlives this screen, so the task can finish after the user
        // leaves it.
        final Context context = getActivity().getApplicationContext();
        // gcm.register blocks, so it runs in doInBackground off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String msg = "";

                try {

                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    // The flag, the token and the save happen only after register succeeds; an
                    // IOException skips them and the server update.
                    Brain.sharedBrain(context).setUpdateGCM(true);
                    Brain.sharedBrain(context).setPushToken(regid);
                    Brain.sharedBrain(context).save(context);

                    StandardRequestSender s = new StandardRequestSender();
                    // The new token and the user id are sent to the backend from the same
                    // background thread.
                    s.sendGCMUpdate(regid, Brain.sharedBrain(context).getPhoneUser().getUserId());

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Only a log line results; the UI does not react to success or failure.
                Log.e("REGISTERED", msg);
            }
        }.execute(null, null, null);

    }


    /**
     * On return to the screen, the lookup for the last accepted point runs again after one second,
     * so the address and driver estimate are refreshed.
     */
    public void onResume() {
        super.onResume();

        // Copied to a final local so the runnable uses the point as it was at resume time.
        final LatLng ls = lastAskedPoint;

        if (ls != null) {

            // Removes any earlier pending lookup so only one runnable is queued.
            handler.removeCallbacks(runnable);

            runnable = new Runnable() {
                public void run() {
                    askForGeocode(ls);
                    askForNearUser(ls);
                }
            };

            handler.postDelayed(runnable, 1000);

        }
    }

    public void onPause() {
        super.onPause();
        // A pending lookup is dropped while paused; onResume schedules a new one.
        handler.removeCallbacks(runnable);
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Prefers the network provider's last known location and uses GPS only as a fallback; it
     * returns null when both are off or an exception occurs.
     */
    public Location getLocation() {

        Location location = null;

        try {

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {

            } else {

                if (isNetworkEnabled) {

                    // minTime is 30 ms and minDistance 100 m, with this fragment as the listener,
                    // until onDestroyView removes it.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30, 100, this);

                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                }
                // Fall back to GPS only when the network gave no fix
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30, 100, this);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;

    }


    /**
     * These four listener callbacks are empty, so reported location changes never move the map;
     * only centerMap does.
     */
    public void onLocationChanged(Location location) {

    }

    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Hides the small spinner and shows the check mark even for a null address; with a non-null
     * one it keeps only the part before the first comma and the first hyphen.
     */
    public String onGeocoderResult(String addressResponse) {

        try {

            spinner.setVisibility(View.GONE);

            completeView.setVisibility(View.VISIBLE);

            if (addressResponse != null) {

                // For example "Calle 5 - 12, Centro, City" splits to "Calle 5 - 12", then to
                // "Calle 5 " with its trailing space kept.
                String finalAddress = addressResponse.split(",")[0].split("-")[0];

                addressText.setText(finalAddress);

            }

        } catch (Exception e) {

        }

        // Errors such as views not yet created are ignored, and the result is always null.
        return null;

    }

    public void onCameraChange(CameraPosition pos) {

        final LatLng ls = pos.target;

        // The first camera target is always accepted and triggers a lookup.
        if (lastAskedPoint == null) {
            lastAskedPoint = ls;
        } else {

            // Measured against the last accepted point, so many small moves count once their total
            // from that point reaches 40 m; a latitude change of 0.0003 degrees gives about 33 m
            // and is skipped.
            float dis = distance((float) ls.latitude, (float) ls.longitude, (float) lastAskedPoint.latitude, (float) lastAskedPoint.longitude);

            // Ignore small camera moves
            if (dis < 40) {
                return;
            }

        }

        lastAskedPoint = ls;

        // Cancelling the previous runnable debounces: only a camera that stays still for two
        // seconds triggers the network calls.
        handler.removeCallbacks(runnable);

        runnable = new Runnable() {
            public void run() {
                askForGeocode(ls);
                askForNearUser(ls);
                // The check mark is hidden when the lookup starts and shown again by
                // onGeocoderResult.
                completeView.setVisibility(View.GONE);
            }
        };

        handler.postDelayed(runnable, 2 * 1000);

    }

    public void askForNearUser(LatLng pos) {

        try {

            // Shows the rotating spinner and sets the button to LOCALIZANDO until didGetNearDriver
            // replaces the text.
            bigSpinner.setVisibility(View.VISIBLE);

            bigSpinner.startAnimation(anim);

            // A fresh animation is loaded after the current one starts, so the next call starts a
            // new instance.
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_loop);

            requestButton.setText("LOCALIZANDO");

            NearDriverProcess p = new NearDriverProcess(this, pos);
            p.requestNearDriver();

        } catch (Exception e) {

        }

    }

    public void askForGeocode(LatLng position) {

        // The small spinner stays visible until onGeocoderResult hides it.
        spinner.setVisibility(View.VISIBLE);

        GeocoderProcess g = new GeocoderProcess(this, position);
        g.requestGeocode();

    }

    // Haversine distance between two points, in meters
    public float distance(float lat_a, float lng_a, float lat_b, float lng_b) {

        // The radius is in miles, so the result is converted with 1609 metres per mile.
        double earthRadius = 3958.75;

        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) * Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        // c is the central angle in radians; multiplying by the radius gives the arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        return (float) (distance * meterConversion);

    }

    /**
     * The distance is taken to lastAskedPoint, not to the point passed to askForNearUser, which
     * can differ if the camera moved since. A null result leaves the spinner running and the text
     * LOCALIZANDO.
     */
    public String didGetNearDriver(LatLng near) {

        if (near != null) {

            float distance = distance((float) near.latitude, (float) near.longitude, (float) lastAskedPoint.latitude, (float) lastAskedPoint.longitude);

            // Truncated to whole minutes; a driver 2900 m away gives 12.0 and shows 12 MIN.
            int time = (int) minutesForDistance(distance);

            bigSpinner.clearAnimation();
            bigSpinner.setVisibility(View.GONE);
            requestButton.setText(Html.fromHtml("¡RECOGEME AQUI!<br/><small>" + time + " MIN</small>"));

        }

        return null;

    }

    // Rough estimate of the driver's arrival time in minutes
    public double minutesForDistance(float distance) {

        // Straight-line metres are scaled by 1.1, divided by 290 and given one extra minute: 0 m
        // gives 1, and 2900 m gives 2900*1.1/290+1 = 12.
        double minutes = (distance * 1.1 / 290 + 1);

        return minutes;

    }

    public String getResponse(String response) {


        // Dismissed outside the try, so even a null reply closes the dialog before the
        // NullPointerException is swallowed below.
        pd.dismiss();

        try {

            if (response.equals("error")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde")
                        .setTitle("ERROR");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();
            } else if (response.equals("errorNull")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde")
                        .setTitle("ERROR");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();

            } else {

                JSONObject jsonObj = new JSONObject(response);

                String status = jsonObj.getString("status");

                // A status other than OK shows nothing, and the dialog is already gone.
                if (status.equals("OK")) {

                    String requestId = jsonObj.getString("request_id");

                    // The coordinates come from lastAskedPoint, formatted as "lat,lon".
                    String point = "" + lastAskedPoint.latitude + "," + lastAskedPoint.longitude;

                    // The request is stamped with the current time and starts in the WAITING
                    // state, with the address taken from the field as shown.
                    Request req = new Request(System.currentTimeMillis(), point, addressText.getText().toString(), "WAITING", requestId, null);

                    Brain.sharedBrain(getActivity()).setActualRequest(req);
                    // Saved before leaving so the next activity can read the active request from
                    // Brain.
                    Brain.sharedBrain(getActivity()).save(getActivity());

                    StandardRequestSender r = new StandardRequestSender();
                    // The confirmation ping is sent for the new request id before the next screen
                    // opens.
                    r.sendConfirmationPingToServer(requestId);

                    Intent intent = new Intent(getActivity(), RequestingServiceActivity.class);
                    // The FROM_CLOSED extra is set to YES for RequestingServiceActivity.
                    intent.putExtra("FROM_CLOSED", "YES");
                    getActivity().startActivity(intent);

                }

            }

        } catch (JSONException e) {
            // A reply that can't be read is shown as a failed connection.
            new AlertDialog.Builder(getActivity()).setMessage("No tienes conexión a internet, por favor intenta de nuevo más tarde").setTitle("ERROR").setPositiveButton("OK", null).show();
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * An empty address field means geocoding has not filled it yet, so nothing is sent and the
     * user is asked to wait.
     */
    public void requestService(View v) {

        if (addressText.getText().length() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Por favor espera a que localicemos tu dirección.")
                    .setTitle("ERROR");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog d = builder.create();
            d.show();

        } else {

            // The dialog stays up across the ping and the service request, and onResponsePing or
            // getResponse closes it.
            pd.show();
            PingProcess pro = new PingProcess(this);
            pro.requestPing();

        }

    }

    /**
     * Any status other than OK, or an unreadable reply, marks Brain as disconnected, and the
     * request is not sent.
     */
    public void onResponsePing(String result) {

        try {
            JSONObject jsonObj = new JSONObject(result);

            String status = jsonObj.getString("status");

            if (status.equals("OK")) {
                Brain.sharedBrain(getActivity()).setConnected(true);
            } else {
                Brain.sharedBrain(getActivity()).setConnected(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Brain.sharedBrain(getActivity()).setConnected(false);
        }

        if (!Brain.sharedBrain(getActivity()).isConnected()) {
            pd.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("No tienes conexión a internet, intenta de nuevo más tarde.")
                    .setTitle("ERROR");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {

            String url = "https://rides-backend.example/requests/requestService.json";

            try {
                // Only the address is URL-encoded; the point is sent as raw "lat,lon" from
                // lastAskedPoint.
                String params = "userId=" + Brain.sharedBrain(getActivity()).getPhoneUser().getUserId() + "&point=" + lastAskedPoint.latitude + "," + lastAskedPoint.longitude + "&address=" + URLEncoder.encode(addressText.getText().toString(), "UTF-8");
                Log.e("PARAMSSSS", params);
                ServerCommunication c = new ServerCommunication(this, params);
                c.request(url);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

    }
}
