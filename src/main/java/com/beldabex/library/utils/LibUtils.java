/*
 * Saves init data: the device's ANDROID_ID as the ad id, and each ad list flattened into the two
 * comma-joined strings that LibPreferences keeps under a name from Keys.
 */
package com.beldabex.library.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.beldabex.library.data.BaseData;

import java.util.ArrayList;

public class LibUtils {

	/**
	 * The ad lists of the init response, in the order alert, CPM, live CPM, apps.
	 */
	public static final String[] Keys = { "alertList", "cpmList", "liveCpmList", "appsList" };

	public static void initAdId(Activity activity){
		LibPreferences.setAdId(activity, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/**
	 * n indexes Keys, so it must be 0 to 3. Entries AP1 and AP2 are saved as "AP1,AP2", with their
	 * package names in the same order.
	 */
	public static void putAdInfo(int n, Context context, ArrayList<BaseData> list){
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> packageNames = new ArrayList<String>();
		for(BaseData data : list){
			codes.add(data.code);
			packageNames.add(data.packageName);
		}
		LibPreferences.setAdInfo(context, Keys[n], TextUtils.join(",", codes), TextUtils.join(",", packageNames));
	}
}
