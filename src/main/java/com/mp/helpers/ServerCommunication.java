package com.mp.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.mp.objects.MPConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form body to one URL of the server and hands the raw reply to the observer on the UI
 * thread. A failed request gives MPConstants.kErrorNormal or kErrorNull instead of a reply.
 */
public class ServerCommunication {

	private ServerConnect father;
	private String post;

	public ServerCommunication(ServerConnect f, String post) {
		father = f;
		this.post = post;
	}

	public void request(String url) {
		ServerTask task = new ServerTask();
		task.execute(url);
	}

	// Posts the body and reads the reply
	private String downloadUrl(String strUrl) throws IOException {

		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			// Some of the server's URLs are plain HTTP, so the HTTPS subclass is not assumed.
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(6000);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
			byte[] body = post.getBytes("UTF-8");
			urlConnection.setFixedLengthStreamingMode(body.length);
			urlConnection.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			out.write(body);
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
			Log.e("SERVER", strUrl + ": " + e);
			data = MPConstants.kErrorNormal;
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}

	public class ServerTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {

			String data = MPConstants.kErrorNull;
			try {
				data = downloadUrl(url[0]);

			} catch (NullPointerException e){
				data = MPConstants.kErrorNull;
			} catch (Exception e) {
				data = MPConstants.kErrorNormal;
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			father.getResponse(result);
		}
	}

}
