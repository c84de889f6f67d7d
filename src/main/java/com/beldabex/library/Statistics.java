/*
 * Collects seven form fields for one ad event and posts them to the statistics endpoint: the host
 * app's package, the ad code, the event type, stType, and the saved domain, network code and ad
 * id.
 */
package com.beldabex.library;

import android.content.Context;

import com.beldabex.library.http.HttpNetworkManager;
import com.beldabex.library.utils.LibPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports a "Click" or "Install" of an advertised app to the ad server; the answer isn't used.
 */
public class Statistics {

	public static void doStatistics(Context context, String code, String type, String stType){
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("package", context.getPackageName()));
		valuePairs.add(new BasicNameValuePair("code", code));
		valuePairs.add(new BasicNameValuePair("type", type));
		valuePairs.add(new BasicNameValuePair("stType", stType));
		valuePairs.add(new BasicNameValuePair("domain", LibPreferences.getDomain(context)));
		valuePairs.add(new BasicNameValuePair("networkCode", LibPreferences.getNetworkCode(context)));
		valuePairs.add(new BasicNameValuePair("adId", LibPreferences.getAdId(context)));
		
		// With a null listener, HttpNetworkManager does nothing with the outcome, so a failed post
		// is simply lost. A field that LibPreferences never saved is sent as an empty value rather
		// than left out.
		HttpNetworkManager.postExecute("https://adserver.example/adlib/statistics/excuteStatistics.ctv", valuePairs, null);
	}
}
