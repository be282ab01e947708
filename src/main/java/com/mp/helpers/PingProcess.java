/*
 * Checks that the backend answers by POSTing an empty request to an echo endpoint and passing the
 * raw reply to a PingConnect observer. requestPing starts a PingTask. downloadUrl runs on its
 * worker thread, and onPostExecute delivers the result on the main thread. Nothing is parsed, so
 * the observer sees the body text, "error" or "errorNull" and must tell them apart itself.
 */
package com.mp.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This Helper is just to send a request to the server to know if you are still connected
 */
public class PingProcess {
	
	private PingConnect father;

	public PingProcess(PingConnect pConn) {
		father = pConn;

	}

	public void requestPing() {
		// This URL is plain http, so an HttpURLConnection rather than an HttpsURLConnection is
		// used below.
		String url = "http://app-backend.example/registration/pingEcho.json";
		PingTask task = new PingTask();
		task.execute(url);
	}

	// Fetches data from url passed
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(6000);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
			urlConnection.setDoOutput(true);
			// Opening and then closing the output stream without writing sends an empty POST body.
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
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
		    // Logs the exception before it is flattened into "error", so the cause is otherwise
		    // lost.
		    Log.e("PING", String.valueOf(e));
			data = "error";
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			urlConnection.disconnect();
		}
		return data;
	}

	public class PingTask extends AsyncTask<String, Void, String> {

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

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
		    Log.i("GEOCODER", result);
			// The string arrives unchanged, including the error markers.
			father.onResponsePing(result);

		}
	}

}
