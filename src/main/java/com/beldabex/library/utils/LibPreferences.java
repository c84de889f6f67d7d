/*
 * Wraps one private SharedPreferences store in typed getters and setters. The values fall into
 * groups: the pending install (code, package and stType, written and cleared together), base info
 * (domain, network code, ad id), two long timers, banner and offerwall settings with the app code,
 * and ad lists saved per key as two comma-joined strings. Each write uses apply(), so the new
 * value can be read at once in this process while the disk write happens later.
 */
package com.beldabex.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Everything the library saves, in one SharedPreferences file. An unsaved string reads "" and an
 * unsaved timer 0.
 */
public class LibPreferences {

	/**
	 * Looked up by name on each call. Android returns the same instance for a name within a
	 * process, so every accessor here shares one store.
	 */
	private static SharedPreferences prefs(Context context){
		return context.getSharedPreferences("BecomeAdLibrary", Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, String value){
		prefs(context).edit().putString(key, value).apply();
	}

	private static String get(Context context, String key){
		// An unsaved key and a key saved as "" read the same. After clearing, the saved package is
		// "" and matches no real package name in InstallConfirmReceiver.
		return prefs(context).getString(key, "");
	}

	public static void setInstallReadyCode(Context context, String code, String packageName, String stType){
		// All three values go through one editor and one apply, so they are replaced together.
		// InstallConfirmReceiver clears them by passing three empty strings.
		prefs(context).edit().putString("installCode", code).putString("installPackage", packageName).putString("installStType", stType).apply();
	}

	public static String getInstallReadyCode(Context context){ return get(context, "installCode"); }

	public static String getInstallReadyPackage(Context context){ return get(context, "installPackage"); }

	public static String getInstallReadyStType(Context context){ return get(context, "installStType"); }

	public static void setDomain(Context context, String domain){ put(context, "domain", domain); }

	public static String getDomain(Context context){ return get(context, "domain"); }

	/**
	 * The two values are applied in two separate edits, unlike the install values.
	 */
	public static void setBaseInfo(Context context, String domain, String networkCode){
		setDomain(context, domain);
		put(context, "networkCode", networkCode);
	}

	public static String getNetworkCode(Context context){ return get(context, "networkCode"); }

	public static void setAdId(Context context, String adId){ put(context, "adId", adId); }

	public static String getAdId(Context context){ return get(context, "adId"); }

	public static void setCPMTimer(Context context, long timer){ prefs(context).edit().putLong("cpmTimer", timer).apply(); }

	/**
	 * Reads 0 until a timer has been saved.
	 */
	public static long getCPMTimer(Context context){ return prefs(context).getLong("cpmTimer", 0); }

	public static void setLiveCPMTimer(Context context, long timer){ prefs(context).edit().putLong("liveTimer", timer).apply(); }

	public static long getLiveCPMTimer(Context context){ return prefs(context).getLong("liveTimer", 0); }

	public static void setFrontBannerAd(Context context, String type){ put(context, "frontBannerAd", type); }

	public static void setBannerMode(Context context, String mode){ put(context, "bannerMode", mode); }

	public static String getBannerMode(Context context){ return get(context, "bannerMode"); }

	public static void setOfferWallAd(Context context, String type){ put(context, "offerWallAd", type); }

	public static String getOfferWallAd(Context context){ return get(context, "offerWallAd"); }

	public static void setOfferWallVersion(Context context, String version){ put(context, "offerWallVersion", version); }

	public static String getOfferWallVersion(Context context){ return get(context, "offerWallVersion"); }

	public static void setAppCode(Context context, String appCode){ put(context, "appCode", appCode); }

	public static String getAppCode(Context context){ return get(context, "appCode"); }

	/**
	 * Saves one ad list as its codes and its package names, each joined with ",".
	 */
	public static void setAdInfo(Context context, String key, String codes, String packageNames){
		// The store keys become key + ".codes" and key + ".packages". For example,
		// "appsList.codes" holds "AP1,AP2". Both strings are written in one apply, so the codes
		// and packages stay in matching positions.
		prefs(context).edit().putString(key + ".codes", codes).putString(key + ".packages", packageNames).apply();
	}

	/**
	 * The codes, then the package names, of the ad list saved under key.
	 */
	public static String[] getAdInfo(Context context, String key){
		// Index 0 holds the codes and index 1 the package names. For a key never saved, both are
		// "", and "".split(",") gives one empty element, not none.
		return new String[] { get(context, key + ".codes"), get(context, key + ".packages") };
	}
}
