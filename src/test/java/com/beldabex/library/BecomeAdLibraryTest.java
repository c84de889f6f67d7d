/*
 * Drives BecomeAdLibrary under Robolectric against a local AdServer that is started again for each
 * test on a free port. The adlib.server property points HttpNetworkManager at that server. Each
 * test builds an Activity and publishes it as UnityPlayer.currentActivity before calling the
 * library. HTTP replies and broadcasts are delivered through the main looper, which only runs when
 * a test idles it, so waitFor and addPackage idle it before any assertion.
 */
package com.beldabex.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.beldabex.library.utils.LibPreferences;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BecomeAdLibraryTest {
	/**
	 * The server answers init from <package>.json, and Robolectric's default test app has the
	 * package org.robolectric.default, so this file is the init reply. Its folder serves as the
	 * server's data folder.
	 */
	private static final Path DATA = Paths.get("stubs/adserver/org.robolectric.default.json");

	private AdServer server;
	private Activity activity;
	/**
	 * start() replaces this instance. The field's own value serves the tests that call
	 * startLibrary directly.
	 */
	private BecomeAdLibrary library = new BecomeAdLibrary();

	@Before
	public void setUp() throws Exception {
		// The server starts first so that adlib.server is set before any request.
		startServer(DATA.getParent());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void startServer(Path dataFolder) throws Exception {
		// Port 0 lets the system pick a free port, and port() reads back the one chosen.
		// HttpNetworkManager then swaps the URL's scheme, host and port for this address and keeps
		// the URL's path.
		server = new AdServer(0, dataFolder);
		System.setProperty("adlib.server", "http://127.0.0.1:" + server.port());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 500 times, 20 ms apart, for about 10 s in all. On timeout it returns
		// quietly, so the assertion that follows reports the failure. Each round idles the main
		// looper so that posted replies can run.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++){
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private int start() throws InterruptedException {
		library = new BecomeAdLibrary();
		library.startLibrary("example.com", "ko");
		// getInitLibrary stays 0 until init ends. The tests expect 1 after a good reply and 2
		// after any failure.
		waitFor(() -> library.getInitLibrary() != 0);
		return library.getInitLibrary();
	}

	private void addPackage(String packageName) {
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		// The receiver runs on the main looper, so the looper is idled before the test checks
		// preferences.
		shadowOf(getMainLooper()).idle();
	}

	private Notification download() {
		// Null when no notification is posted under id 1010.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1010);
	}

	@Test
	public void startLibraryInitialisesFromTheServer() throws Exception {
		library.startLibrary("example.com", "ko");
		// Still 0 right after the call, because the reply comes back on another thread and only
		// lands when the looper is idled.
		assertEquals(0, library.getInitLibrary());
		waitFor(() -> library.getInitLibrary() != 0);
		assertEquals(1, library.getInitLibrary());
	}

	@Test
	public void gettersGiveTheSavedInitData() throws Exception {
		start();
		// Each list getter returns its list's codes joined with ",".
		assertEquals("AL1,AL2", library.getAlertData());
		assertEquals("CP1,CP2", library.getCPMData());
		assertEquals("LC1,LC2", library.getLiveCPMData());
		assertEquals("AP1,AP2", library.getAppsData());
		assertEquals("Offerwall", library.getOfferwall());
		assertEquals("3", library.getOfferwallVersion());
		assertEquals("A100", library.getAppCode());
		assertEquals(60, library.getCPMTimer());
		assertEquals(30, library.getLiveCPMTimer());
	}

	@Test
	public void initFailsOnRefusalBadDataOrNoServer() throws Exception {
		// An empty folder has no data file, so init gets code "N", and its desc shows up as the
		// latest toast.
		Path folder = Files.createTempDirectory("adserver");
		server.stop();
		startServer(folder);
		assertEquals(2, start());
		assertEquals("This app is not registered.", ShadowToast.getTextOfLatestToast());

		// The next two cases copy the good file into the empty folder with one change each: first
		// a list is removed, then a timer is set to a non-number. Both still fail init.
		JSONObject data = new JSONObject(Files.readString(DATA));
		data.remove("appsList");
		Files.writeString(folder.resolve(DATA.getFileName()), data.toString());
		assertEquals(2, start());

		data = new JSONObject(Files.readString(DATA)).put("cpmTimer", "soon");
		Files.writeString(folder.resolve(DATA.getFileName()), data.toString());
		assertEquals(2, start());

		// With the server stopped, the connection fails, HttpNetworkManager reports -1, and init
		// fails as well.
		server.stop();
		assertEquals(2, start());
	}

	@Test
	public void initBannerViewMakesBothViewsInNoneMode() throws Exception {
		start();
		library.initBannerView("cauly", "admob");
		assertEquals(View.GONE, library.mCaulyAdView.getVisibility());
		assertEquals(View.GONE, library.mAdmobAdView.getVisibility());
	}

	@Test
	public void bannersFollowTheScreenInNoneMode() throws Exception {
		start();
		library.initBannerView("cauly", "admob");
		library.showBannerMain();
		assertEquals(View.GONE, library.mCaulyAdView.getVisibility());
		// The main screen shows only the AdMob view, while in game both are visible.
		assertEquals(View.VISIBLE, library.mAdmobAdView.getVisibility());
		library.showBannerInGame();
		assertEquals(View.VISIBLE, library.mCaulyAdView.getVisibility());
		assertEquals(View.VISIBLE, library.mAdmobAdView.getVisibility());
		library.hideBanner();
		assertEquals(View.GONE, library.mCaulyAdView.getVisibility());
		// The Cauly view is hidden at once, but the AdMob view only changes after the looper runs
		// a posted step. It then ends INVISIBLE, not GONE.
		shadowOf(getMainLooper()).idle();
		assertEquals(View.INVISIBLE, library.mAdmobAdView.getVisibility());
	}

	@Test
	public void caulyAndAdmobModesMakeOnlyTheirOwnView() throws Exception {
		library.startLibrary("example.com", "ko");
		library.initBannerView("cauly", "admob");
		// Init has not finished here, so no view is made.
		assertNull(library.mCaulyAdView);
		assertNull(library.mAdmobAdView);

		start();
		// Saved after start() and before initBannerView, which then makes only the Cauly view.
		LibPreferences.setBannerMode(activity, "Cauly");
		library.initBannerView("cauly", "admob");
		assertNull(library.mAdmobAdView);
		library.showBannerInGame();
		assertEquals(View.VISIBLE, library.mCaulyAdView.getVisibility());
		library.showBannerMain();
		assertEquals(View.GONE, library.mCaulyAdView.getVisibility());

		start();
		LibPreferences.setBannerMode(activity, "Admob");
		library.initBannerView("cauly", "admob");
		assertNull(library.mCaulyAdView);
		library.showBannerMain();
		assertEquals(View.VISIBLE, library.mAdmobAdView.getVisibility());
	}

	@Test
	public void installOfTheReadyAppIsReported() throws Exception {
		start();
		library.appInstallReady("AP1", "com.example.apps1", "main");
		// Waiting for the Click report first keeps the two reports in order in server.statistics.
		waitFor(() -> server.statistics.size() == 1);
		addPackage("com.example.apps1");
		waitFor(() -> server.statistics.size() == 2);
		assertEquals("Click", server.statistics.get(0).get("type"));
		assertEquals("Install", server.statistics.get(1).get("type"));
		assertEquals("AP1", server.statistics.get(1).get("code"));
		assertEquals("main", server.statistics.get(1).get("stType"));
		assertEquals("", LibPreferences.getInstallReadyPackage(activity));
	}

	@Test
	public void otherPackagesAndEndLibraryReportNoInstall() throws Exception {
		start();
		library.appInstallReady("AP1", "com.example.apps1", "main");
		addPackage("com.example.other");
		// A different package leaves the pending install in place.
		assertEquals("com.example.apps1", LibPreferences.getInstallReadyPackage(activity));

		library.endLibrary();
		assertEquals("", LibPreferences.getInstallReadyPackage(activity));
		// The install is saved again by hand after endLibrary cleared it. The test still expects
		// no Install report for the matching broadcast.
		LibPreferences.setInstallReadyCode(activity, "AP1", "com.example.apps1", "main");
		addPackage("com.example.apps1");
		// A fixed wait is used because no request is expected, so there is nothing to poll for.
		// Only the earlier Click is counted.
		Thread.sleep(300);
		assertEquals(1, server.statistics.size());
	}

	@Test
	public void downloadNotificationGoesAtTotal() throws Exception {
		start();
		library.showNotificationWithDownload("Download", 30, 120);
		assertEquals(30, download().extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(120, download().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Progress equal to the total removes the notification.
		library.showNotificationWithDownload("Download", 120, 120);
		assertNull(download());
	}

	@Test
	public void hideNotificationCancelsOnlyALiveOne() throws Exception {
		start();
		// Hiding with nothing shown must be harmless, and a later progress value shows the
		// notification again.
		library.hideNotificationWithDownload();
		library.showNotificationWithDownload("Download", 30, 120);
		library.hideNotificationWithDownload();
		assertNull(download());
		library.showNotificationWithDownload("Download", 60, 120);
		assertNotNull(download());
	}

	@Test
	public void kakaoStoryShareOrToast() throws Exception {
		start();
		library.sendKakaoStoryImage("shot.png");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.kakao.story", share.getPackage());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		// With activity checking on, Robolectric finds no activity for the share intent, so the
		// library shows its not-installed toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		library.sendKakaoStoryImage("shot.png");
		assertEquals("카카오스토리가 설치되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showToastShowsTheText() throws Exception {
		start();
		library.showToast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionsNeedAllThree() throws Exception {
		start();
		// Two of the three permissions are not enough.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
		assertFalse(library.checkPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(library.checkPermission());
		library.requestPermission();
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dpToPixelUsesTheDensity() throws Exception {
		start();
		// xhdpi is a density of 2.0, so 50 dp gives 100 px.
		assertEquals(100, library.dpToPixel(50));
	}
}
