/*
 * Turns a LatLng into a street address through the Google Geocoding web service and hands it to a
 * GeocoderConnect observer. requestGeocode builds the query URL from myLocation and starts a
 * GeoCoderTask. Its doInBackground calls downloadUrl on a worker thread, and onPostExecute parses
 * the JSON on the main thread and calls the observer's onGeocoderResult. The observer gets the
 * first result's formatted_address, or null when the reply cannot be read.
 */
package com.mp.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderProcess {
	
	public GeocoderConnect father;
	public LatLng myLocation;


	/**
	 * Both values are read only when requestGeocode runs, so the public fields can still be
	 * replaced before that call.
	 */
	public GeocoderProcess(GeocoderConnect f, LatLng loc) {
		father = f;
		myLocation = loc;
	}

	public void requestGeocode() {

		// Coordinates go in latitude first, in Double's string form, e.g. latlng=4.61,-74.08.
		String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + myLocation.latitude + "," + myLocation.longitude;
		GeoCoderTask task = new GeoCoderTask();
		task.execute(url);

	}

	// Fetches data from url passed
	private String downloadUrl(String strUrl) throws IOException {

		String data = "";
		InputStream iStream = null;
		HttpsURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Bounds only the connection attempt, at 6 seconds; reading the body has no timeout
			// set here.
			urlConnection.setConnectTimeout(6000);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");

			urlConnection.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			out.flush();
			out.close();

			iStream = urlConnection.getInputStream();
			InputStreamReader is = new InputStreamReader(iStream, "utf-8");
			StringWriter sw = new StringWriter();
			char[] buffer = new char[8192];
			int read;
			// Appends chunks of up to 8192 chars until read returns -1, so the whole body ends up
			// in sw whatever its length.
			while ((read = is.read(buffer)) != -1) {
				sw.write(buffer, 0, read);
			}

			data = sw.toString();

		} catch (Exception e) {
			// A failure while connecting or reading becomes the literal "error". That is not JSON,
			// so it ends in the JSONException branch of onPostExecute.
			data = "error";
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			urlConnection.disconnect();
		}
		return data;
	}

	// Async task to request GeoCoding
	public class GeoCoderTask extends AsyncTask<String, Void, String> {

		// Background thread requesting url
		@Override
		protected String doInBackground(String... url) {

			String data = "errorNull";
			try {
				// Execute reading
				data = downloadUrl(url[0]);

			} catch (NullPointerException e){
				data = "errorNull";
			} catch (Exception e) {
				data = "error";
			}
			return data;
		}

		// Return results to observer
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			try {
				Log.i("GEOCODER", result);

				JSONObject object = new JSONObject(result);
				JSONArray resultArray = object.getJSONArray("results");
				// An empty results array makes get(0) throw JSONException, which also gives the
				// observer null.
				JSONObject place = (JSONObject) resultArray.get(0);
				String fullAddress = place.getString("formatted_address");
				father.onGeocoderResult(fullAddress);

			} catch (JSONException e) {
				e.printStackTrace();
				father.onGeocoderResult(null);
			}
		}
	}

}
