/*
 * Asks the backend for the driver closest to a given position and reports that driver's location
 * to a NearDriverConnect observer. requestNearDriver starts a NearDriverTask. On a worker thread,
 * downloadUrl POSTs the position as a form field and returns the raw body, or "error".
 * onPostExecute then parses it on the main thread. The observer receives a LatLng when the reply's
 * "point" array holds coordinates, and null otherwise.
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

/**
 * This helper searches for the nearest driver according to user coordinates
 */
public class NearDriverProcess {

	private NearDriverConnect father;
	private LatLng position;

	public NearDriverProcess(NearDriverConnect f, LatLng pos) {
		father = f;
		position = pos;
	}

	public void requestNearDriver() {

		String url = "https://app-backend.example/requests/getClosestDriver.json";
		NearDriverTask task = new NearDriverTask();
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
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(6000);
			// The body reads like pointAsking=4.61,-74.08, latitude first.
			String post = "pointAsking=" + position.latitude + "," + position.longitude;
			
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
			// The body holds only ASCII characters, so the getBytes length equals the byte count
			// writeBytes sends. A mismatch would make the fixed-length stream fail.
			urlConnection.setFixedLengthStreamingMode(post.getBytes().length);
			urlConnection.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			out.writeBytes(post);
			out.flush();
			out.close();

			iStream = urlConnection.getInputStream();

			InputStreamReader is = new InputStreamReader(iStream, "utf-8");
			StringWriter sw = new StringWriter();
			char[] buffer = new char[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				sw.write(buffer, 0, read);
			}
			data = sw.toString();

		} catch (Exception e) {
			data = "error";
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			urlConnection.disconnect();
		}
		return data;
	}

	public class NearDriverTask extends AsyncTask<String, Void, String> {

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

		// Send results to observer
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {

			    Log.i("GEOCODER", result);
			    
				JSONObject object = new JSONObject(result);

				// get the points Array
				JSONArray resultArray = object.getJSONArray("point");

				// When no driver is found, the reply has an empty point array, and that is
				// reported as null.
				if(resultArray.length()==0)
				    father.didGetNearDriver(null);
				
				else{
    				// The array is ordered longitude then latitude: point [-74.08, 4.61] becomes
    				// LatLng(4.61, -74.08). A one-element array makes getDouble(1) throw, which
    				// also ends in null.
    				double latDouble = resultArray.getDouble(1);
    				double lngDouble = resultArray.getDouble(0);
    				LatLng close = new LatLng(latDouble, lngDouble);
    				father.didGetNearDriver(close);
				}

			} catch (JSONException e) {

				// An unparsable response, including "error", reaches the observer as null, as no
				// driver found does.
				e.printStackTrace();
				father.didGetNearDriver(null);
			}
		}
	}

}
