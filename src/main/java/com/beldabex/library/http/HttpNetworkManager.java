package com.beldabex.library.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Form-encoded UTF-8 POSTs made off the main thread; the listener, if any, is called on the main
 * thread. When the system property adlib.server is set (such as http://127.0.0.1:8080), each request
 * goes to that server with its URL's own path.
 */
public class HttpNetworkManager {

	public interface HttpNetworkListener {
		void onComplete(String result);

		/** errorCode is the HTTP status, or -1 when no connection could be made. */
		void onError(int errorCode);
	}

	public static void postExecute(final String url, final List<NameValuePair> valuePairs, final HttpNetworkListener listener){
		// Read once, on the calling thread, so a later change of the property does not affect this
		// request.
		final String server = System.getProperty("adlib.server");
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status;
				String body = null;
				try{
					StringBuilder form = new StringBuilder();
					for(NameValuePair pair : valuePairs){
						if(form.length() > 0){
							form.append('&');
						}
						// A null name or value makes URLEncoder throw, so the request ends in
						// onError(-1) and nothing is sent.
						form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
					URL target = server == null ? new URL(url) : new URL(server + new URL(url).getPath());
					HttpURLConnection connection = (HttpURLConnection) target.openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					status = connection.getResponseCode();
					// Any other status, other 2xx included, reads no body and ends in
					// onError(status).
					if(status == HttpURLConnection.HTTP_OK){
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for(int n; (n = in.read(buffer)) > 0; ){
							out.write(buffer, 0, n);
						}
						body = out.toString("UTF-8");
					}
					connection.disconnect();
				}catch(Exception e){
					// A failure while reading a 200 body also replaces the status with -1.
					status = -1;
				}
				final int errorCode = status;
				final String result = body;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is checked on the main thread. Without one, both result and
						// error are discarded.
						if(listener == null){
							return;
						}
						// An empty 200 body is "", not null, so it still reaches onComplete.
						if(result != null){
							listener.onComplete(result);
						}else{
							listener.onError(errorCode);
						}
					}
				});
			}
		}).start();
	}
}
