/*
 * Calls the library in the order a game would: start, read init data, banners, an install, a
 * download notification, a toast, a share, permissions, a unit conversion and shutdown. For each
 * call it prints "call -> result". Unlike BecomeAdLibraryTest, it starts no server and sets no
 * property, so adlib.server must be given when it runs; otherwise requests go to the URLs written
 * in the code. It asserts nothing and paces itself with fixed sleeps.
 */
package com.beldabex.library;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.beldabex.library.utils.LibPreferences;
import com.beldabex.library.utils.LibUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part against the ad server that adlib.server names, and prints what each
 * call gives back. Run by the README's example command, not by the build.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		BecomeAdLibrary library = new BecomeAdLibrary();

		library.startLibrary("example.com", "ko");
		// There is no time limit: the loop ends only once getInitLibrary leaves 0. Each pass idles
		// the main looper so the reply can land.
		while(library.getInitLibrary() == 0){
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		print("getInitLibrary", library.getInitLibrary());
		print("getAlertData", library.getAlertData());
		print("getCPMData", library.getCPMData());
		print("getLiveCPMData", library.getLiveCPMData());
		print("getAppsData", library.getAppsData());
		print("getOfferwall", library.getOfferwall());
		print("getOfferwallVersion", library.getOfferwallVersion());
		print("getAppCode", library.getAppCode());
		print("getCPMTimer", library.getCPMTimer());
		print("getLiveCPMTimer", library.getLiveCPMTimer());

		library.initBannerView("cauly-key", "admob-key");
		print("initBannerView", banners(library));
		library.showBannerMain();
		print("showBannerMain", banners(library));
		library.showBannerInGame();
		print("showBannerInGame", banners(library));
		library.hideBanner();
		// Hiding the AdMob view only takes effect once the main looper runs, as the tests also
		// show.
		shadowOf(getMainLooper()).idle();
		print("hideBanner", banners(library));

		// Keys[3] is the apps list. Its first code and first package form a matching pair because
		// both strings keep list order. With no apps saved, both split to a single "", and the
		// calls below use "".
		String[] apps = LibPreferences.getAdInfo(activity, LibUtils.Keys[3]);
		String code = apps[0].split(",")[0];
		String packageName = apps[1].split(",")[0];
		library.appInstallReady(code, packageName, "main");
		print("appInstallReady(" + code + ", " + packageName + ", main)", "Click sent");
		// Gives the Click report time to reach the server before the install broadcast arrives.
		Thread.sleep(500);
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(getMainLooper()).idle();
		// Prints an empty name when the receiver matched the package and cleared the pending
		// install.
		print("PACKAGE_ADDED " + packageName, "pending install now '" + LibPreferences.getInstallReadyPackage(activity) + "'");
		// Lets the Install report go out before the next call.
		Thread.sleep(500);

		library.showNotificationWithDownload("Download", 30, 120);
		print("showNotificationWithDownload(30, 120)", progress(activity));
		library.showNotificationWithDownload("Download", 120, 120);
		print("showNotificationWithDownload(120, 120)", progress(activity));

		library.showToast("Hello from Unity");
		print("showToast", ShadowToast.getTextOfLatestToast());

		library.sendKakaoStoryImage("shot.png");
		Intent share = shadowOf(activity).getNextStartedActivity();
		// A null intent means no share activity was started, so the latest toast is printed
		// instead.
		print("sendKakaoStoryImage", share == null ? "toast: " + ShadowToast.getTextOfLatestToast()
				: "started " + share.getPackage() + " with " + share.getParcelableExtra(Intent.EXTRA_STREAM));

		print("checkPermission", library.checkPermission());
		library.requestPermission();
		print("requestPermission", String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		print("dpToPixel(50)", library.dpToPixel(50));

		library.endLibrary();
		print("endLibrary", "pending install '" + LibPreferences.getInstallReadyPackage(activity) + "'");
	}

	private static String banners(BecomeAdLibrary library){
		return "Cauly " + visibility(library.mCaulyAdView) + ", AdMob " + visibility(library.mAdmobAdView);
	}

	private static String visibility(View view){
		// INVISIBLE and GONE both print as "hidden".
		return view == null ? "none" : view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}

	private static String progress(Context context){
		// Reads the same notification id, 1010, that the tests read, and gives null when none is
		// posted.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1010);
		return notification == null ? "no notification" : notification.extras.getInt(Notification.EXTRA_PROGRESS) + " of " + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
	}

	private static void print(String call, Object result){
		System.out.println(call + " -> " + result);
	}
}
