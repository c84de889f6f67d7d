/*
 * Runs the library's startup handshake with the ad server. initAd clears stored install data,
 * saves the domain and the mobile network operator, then posts the package, domain, OS and
 * language. On a "Y" reply it stores timers, banner and offerwall settings, the app code and one
 * list of code and package entries per LibUtils.Keys slot. adInit reports progress to callers that
 * poll it: 0 while pending, 1 on success, 2 on any failure.
 */
package com.beldabex.library;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.beldabex.library.data.BaseData;
import com.beldabex.library.http.HttpNetworkManager;
import com.beldabex.library.utils.LibPreferences;
import com.beldabex.library.utils.LibUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryMain {

	Activity mActivity = null;
	
	/**
	 * Public and written from the network callback; BecomeAdLibrary.getInitLibrary reads it.
	 */
	public int adInit = 0;
	
	public LibraryMain(){}
	 
	public void initAd(Activity activity, String packageName, String domain, String languageCode){
		adInit = 0;
		mActivity = activity;
		
		LibUtils.initAdId(activity);
		LibPreferences.setInstallReadyCode(activity.getApplicationContext(), "", "", "");
		LibPreferences.setDomain(mActivity.getApplicationContext(), domain);
		
		String networkCode = "";
		// If reading the operator fails, for example because no telephony service is present,
		// networkCode stays empty.
		try{
			TelephonyManager tel = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			networkCode = tel.getNetworkOperator();
		}catch(Exception e){}
		
		LibPreferences.setBaseInfo(mActivity, domain, networkCode);
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("package", packageName));	
		valuePairs.add(new BasicNameValuePair("domain", domain));
		valuePairs.add(new BasicNameValuePair("os"	, "Android"));
		valuePairs.add(new BasicNameValuePair("lang", languageCode));
		
		HttpNetworkManager.postExecute("https://adserver.example/adlib/init/excuteInitPackageList.ctv", valuePairs, new HttpNetworkManager.HttpNetworkListener() {
			@Override
			public void onComplete(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String code = jsonObject.getString("code");
					String desc = jsonObject.getString("desc");
					if ("Y".equals(code)) {
						JSONObject jsonData = jsonObject.getJSONObject("data");
						// Timers arrive as strings; a non-numeric value throws
						// NumberFormatException, and the generic catch turns that into adInit 2.
						long cpm_timer = Long.valueOf(jsonData.getString("cpmTimer"));
						long live_cpm_timer = Long.valueOf(jsonData.getString("liveTimer"));
						
						Log.e("Unity", "cpm : " + cpm_timer);
						Log.e("Unity", "live cpm : " + live_cpm_timer);
						
						LibPreferences.setCPMTimer(mActivity, cpm_timer);
						LibPreferences.setLiveCPMTimer(mActivity, live_cpm_timer);
						LibPreferences.setFrontBannerAd(mActivity, jsonData.getString("addFlatformType"));
						LibPreferences.setBannerMode(mActivity, jsonData.getString("addFlatformMode"));
						LibPreferences.setOfferWallAd(mActivity, jsonData.getString("offerType"));
						LibPreferences.setOfferWallVersion(mActivity, jsonData.getString("offerWallVersion"));
						LibPreferences.setAppCode(mActivity, jsonData.getString("appCode"));
						
						// Every key must be present as an array in data; a missing one throws
						// JSONException after earlier settings and lists were already stored, so a
						// failed init can leave partial data.
						for(int n=0; n<LibUtils.Keys.length; ++n){
							ArrayList<BaseData> newArray = new ArrayList<BaseData>();
							JSONArray jsonArray = jsonData.getJSONArray(LibUtils.Keys[n]);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject subObject = jsonArray.getJSONObject(i);
								BaseData newData = new BaseData();
								newData.code = subObject.getString("code");
								newData.packageName = subObject.getString("package");
								newArray.add(newData);
							}
							
							LibUtils.putAdInfo(n, mActivity, newArray);
						}
						
						adInit = 1;
					} else {
						adInit = 2;
						
						// The server's desc text is shown to the user as a toast.
						Toast.makeText(mActivity, desc, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					adInit = 2;
				} catch (Exception e) {
					adInit = 2;
				}
			}
			
			@Override
			public void onError(int errorCode) {
				// Network errors carry only an error code, and it is not kept.
				adInit = 2;
			}
		});
	}	
}
