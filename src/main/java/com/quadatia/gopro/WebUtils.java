/*
 * Fetches a URL over HTTP with Apache HttpClient, either blocking through getUrl or on a new
 * background thread through getUrlAsync, which retries getUrl and hands the resulting entity to a
 * GetUrlListener callback.
 */
package com.quadatia.gopro;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebUtils {

	/**
	 * A new client is built for every call. Connecting and reading each time out after 10 seconds.
	 * An answer outside 2xx throws an IOException.
	 */
	public static HttpEntity getUrl(String URL) throws ClientProtocolException, IOException {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet get  = new HttpGet(URL);
		HttpResponse response = client.execute(get);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300)
			throw new IOException(response.getStatusLine().toString());
		return response.getEntity();
	}
	
	/**
	 * Returns at once; the listener is called on the new thread, and gets null if all three
	 * attempts fail or the pause between them is interrupted.
	 */
	public static void getUrlAsync(final String URL, final GetUrlListener run) {
		new Thread() {

			@Override
			public void run() {
				HttpEntity data = null;
				int retryCount = 3;
				while (retryCount != 0) {
					try {
						data = WebUtils.getUrl(URL);						
						break;
					} catch (Throwable t) {
						Log.w("WebUtils", t.getMessage() + ". Unable to connect to:" + URL);
						// Each failure, the last one included, is followed by a 500 ms pause
						// before the loop checks the remaining count.
						retryCount -= 1;
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
				// Reached once per request, whether or not any data arrived.
				run.onAsyncGetFinished(data);
			}
		}.start();
	}

	interface GetUrlListener {
		public void onAsyncGetFinished(HttpEntity httpEntity);
	}
}
