/*
 * Connects a Unity game to native Android features. It lays an overlay over the Unity activity,
 * starts LibraryMain's server initialization, and hosts Cauly and AdMob banner views. It also
 * shows a download progress notification, shares an image and checks runtime permissions.
 * startLibrary must run first, because it sets mContext, which every other method uses, and it
 * creates mMainLayout, which holds the banners. View work is posted with runOnUiThread, so it
 * takes effect after the call returns.
 */
package com.beldabex.library;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.beldabex.library.utils.LibPreferences;
import com.beldabex.library.utils.LibUtils;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

public class BecomeAdLibrary implements CaulyAdViewListener {

	Context mContext = null;
	LibraryMain mBecomeLibrary = null;
	
	/**
	 * Receives package-added broadcasts once startLibrary registers it; endLibrary unregisters it.
	 */
	InstallConfirmReceiver mPackageReceiver = new InstallConfirmReceiver();

	RelativeLayout mMainLayout			= null;
	CaulyAdView mCaulyAdView			= null;
	AdView mAdmobAdView					= null;
	/**
	 * Last banner request from the game; it starts at Hide and is read by the AdMob load listener.
	 */
	BANNER mBannerState 				= BANNER.Hide;
	/**
	 * Kept across progress updates so one notification is updated in place; set back to null when
	 * the download completes or is hidden, so the next call builds a fresh one.
	 */
	NotificationCompat.Builder mNotificationBuilder = null;
	
	public void showNotificationWithDownload(String notificationTitle, int currentData, int totalData){
		if(mNotificationBuilder == null){
			mNotificationBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());
			mNotificationBuilder.setAutoCancel(false);
			
			// Looks up the drawable named app_icon at run time; if no such resource exists,
			// getIdentifier returns 0.
			int identifier = mContext.getApplicationContext().getResources().getIdentifier("app_icon", "drawable", mContext.getPackageName());
			mNotificationBuilder.setSmallIcon(identifier);
		}
		NotificationManager notificationmanager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationBuilder.setContentTitle(notificationTitle);
		mNotificationBuilder.setContentText("게임에 필요한 리소스를 다운로드 중입니다...");
		// Progress is currentData out of totalData, e.g. 40 of 100 draws a bar 40 percent full.
		mNotificationBuilder.setProgress(totalData, currentData, false);
		
		// cancel uses the same id here and in hideNotificationWithDownload, and each notify
		// replaces the previous progress notification.
		notificationmanager.notify(1010, mNotificationBuilder.build());
		
		// When the count reaches the total, the final update is posted and removed at once; a
		// totalData of 0 or less ends it on the first call.
		if(currentData >= totalData){
			notificationmanager.cancel(1010);
			mNotificationBuilder = null;
		}		
	}
	
	public void hideNotificationWithDownload(){
		if(mNotificationBuilder != null){
			NotificationManager notificationmanager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationmanager.cancel(1010);
			mNotificationBuilder = null;
		}
	}
	
	public void startLibrary(final String domain, final String languageCode){
		// Set before posting to the UI thread, so the getters below can use it immediately; the
		// layout and LibraryMain exist only after the runnable runs.
		mContext = UnityPlayer.currentActivity;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMainLayout = new RelativeLayout(mContext);
				LayoutParams rParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mMainLayout.setLayoutParams(rParams);
				UnityPlayer.currentActivity.addContentView(mMainLayout, rParams);
				
				IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
				// Package broadcasts carry a package: URI, so without this scheme the filter would
				// match none of them.
				packageFilter.addDataScheme("package");
				mContext.registerReceiver(mPackageReceiver, packageFilter);
				
				mBecomeLibrary = new LibraryMain();
				mBecomeLibrary.initAd(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName(), domain, languageCode);
			}
		});
	}

	public void endLibrary(){
		mContext.unregisterReceiver(mPackageReceiver);
		// Writes empty strings for the install-ready code, package and type, the same values
		// LibraryMain.initAd writes at start.
		LibPreferences.setInstallReadyCode(mContext, "", "", "");
	}
	
	/**
	 * Must run after startLibrary's runnable, since it adds views to mMainLayout. The stored
	 * banner mode decides which views are built: "None" builds both, "Cauly" or "Admob" builds
	 * only that one, and any other value builds neither.
	 */
	public void initBannerView(final String caulyKey, final String admobKey){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 50 dp converted with the screen density, e.g. 100 px at density 2.0.
				int banner_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
				LayoutParams rParams = new LayoutParams(LayoutParams.WRAP_CONTENT, banner_height);
				rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rParams.addRule(RelativeLayout.CENTER_VERTICAL);
				
				String bannerMode = LibPreferences.getBannerMode(mContext);
				if(bannerMode.equals("None") || bannerMode.equals("Cauly")){
					// Stops a second call from building another view; this return also skips the
					// AdMob block below, so in "None" mode a repeat call adds nothing.
					if(mCaulyAdView != null){
						return;
					}
	
					// No transition effect, a reload interval of 30 and a fixed banner height.
					CaulyAdInfo adInfo = new CaulyAdInfoBuilder(caulyKey).effect("None").reloadInterval(30).bannerHeight("Fixed").build();
					mCaulyAdView = new CaulyAdView(mContext);
					mCaulyAdView.setAdInfo(adInfo);
					mCaulyAdView.setAdViewListener(BecomeAdLibrary.this);
					mMainLayout.addView(mCaulyAdView, rParams);
					// Views start hidden; showBannerMain or showBannerInGame makes them visible.
					mCaulyAdView.setVisibility(View.GONE);
				}
				
				if(bannerMode.equals("None") || bannerMode.equals("Admob")){
					if(mAdmobAdView != null){
						return;
					}
					
					mAdmobAdView = new AdView(mContext);
					mAdmobAdView.setAdUnitId(admobKey);
					mAdmobAdView.setAdSize(AdSize.SMART_BANNER);
					mAdmobAdView.setAdListener(new AdListener() {
						@Override
						public void onAdOpened() {}
						
						@Override
						public void onAdLoaded() {
							// If the game has banners hidden when an ad arrives, the view becomes
							// INVISIBLE, which keeps its layout space but draws nothing; in Main
							// or InGame its visibility is left as is.
							if(mBannerState == BANNER.Hide){
								mAdmobAdView.setVisibility(View.INVISIBLE);
							}
						}
						
						@Override
						public void onAdLeftApplication() {}
						
						@Override
						public void onAdFailedToLoad(int errorCode) {}
						
						@Override
						public void onAdClosed() {}
					});
					mMainLayout.addView(mAdmobAdView, rParams);
					
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdmobAdView.loadAd(adRequest);
					mAdmobAdView.setVisibility(View.GONE);
				}
			}
		});
	}

	
	/**
	 * Returns 0 until startLibrary's runnable has run and while the request is pending, 1 after a
	 * successful init, and 2 after any failure, as set by LibraryMain.
	 */
	public int getInitLibrary(){
		if(mBecomeLibrary == null){
			return 0;
		}
		
		return mBecomeLibrary.adInit;
	}

	/**
	 * Each of these four getters returns the first entry stored for one of slots 0 to 3 of
	 * LibUtils.Keys, which LibraryMain fills after initialization.
	 */
	public String getAlertData(){
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[0])[0];
	}
	
	public String getCPMData(){
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[1])[0];
	}
	
	public String getLiveCPMData(){
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[2])[0];
	}
	
	public String getAppsData(){
		return LibPreferences.getAdInfo(mContext, LibUtils.Keys[3])[0];
	}
	
	public String getOfferwall(){
		return LibPreferences.getOfferWallAd(mContext);
	}
	
	public String getOfferwallVersion(){
		return LibPreferences.getOfferWallVersion(mContext);
	}
	
	public String getAppCode(){
		return LibPreferences.getAppCode(mContext);
	}
	
	public long getCPMTimer(){
		return LibPreferences.getCPMTimer(mContext);
	}
	
	public long getLiveCPMTimer(){
		return LibPreferences.getLiveCPMTimer(mContext);
	}

	/**
	 * Stores the code, package and type of the clicked ad, then sends a "Click" statistic with the
	 * same code and type.
	 */
	public void appInstallReady(final String code, final String packageName, final String stType){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LibPreferences.setInstallReadyCode(mContext, code, packageName, stType);
				Statistics.doStatistics(mContext, code, "Click", stType);
			}
		});
	}
	
	/* ------------------   Banner Ad Action  ------------------ {{{ */
	public void showBannerMain(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The state is recorded even when the mode matches no branch below, so later AdMob
				// loads see Main.
				mBannerState = BANNER.Main;
				
				String bannerMode = LibPreferences.getBannerMode(mContext);
				// On the main screen Cauly is always hidden; AdMob is shown in "None" and "Admob"
				// modes, and "Cauly" mode shows nothing.
				if(bannerMode.equals("None")){
					if(mCaulyAdView != null){
						mCaulyAdView.setVisibility(View.GONE);
					}
					
					if(mAdmobAdView != null){
						mAdmobAdView.setVisibility(View.VISIBLE);
						mAdmobAdView.bringToFront();
					}
				}else if(bannerMode.equals("Cauly")){
					if(mCaulyAdView != null){
						mCaulyAdView.setVisibility(View.GONE);
					}
					
					if(mAdmobAdView != null){
						mAdmobAdView.setVisibility(View.GONE);
					}
				}else if(bannerMode.equals("Admob")){
					if(mCaulyAdView != null){
						mCaulyAdView.setVisibility(View.GONE);
					}
					
					if(mAdmobAdView != null){
						mAdmobAdView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public void showBannerInGame(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBannerState = BANNER.InGame;
				
				String bannerMode = LibPreferences.getBannerMode(mContext);
				// In game, "None" shows both views, with Cauly brought in front because both share
				// the same bottom layout rules; the other modes show only their own network.
				if(bannerMode.equals("None")){
					if(mCaulyAdView != null){
						mCaulyAdView.setVisibility(View.VISIBLE);
						mCaulyAdView.bringToFront();
					}
					
					if(mAdmobAdView != null){
						mAdmobAdView.setVisibility(View.VISIBLE);
					}
				}else if(bannerMode.equals("Cauly")){
					if(mCaulyAdView != null){
						mCaulyAdView.setVisibility(View.VISIBLE);
					}

					if(mAdmobAdView != null){
						mAdmobAdView.setVisibility(View.GONE);
					}
				}else if(bannerMode.equals("Admob")){
					if(mCaulyAdView != null){
						mCaulyAdView.setVisibility(View.GONE);
					}

					if(mAdmobAdView != null){
						mAdmobAdView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	public void hideBanner(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBannerState = BANNER.Hide;
				
				if(mCaulyAdView != null){
					mCaulyAdView.setVisibility(View.GONE);
				}
				
				if(mAdmobAdView != null){
					mAdmobAdView.setVisibility(View.GONE);
				}
			}
		});
	}
	/* ------------------------------------------------------ }}} */

	
	/* ---------------   Cauly Banner Ad Listener  ------------- {{{ */
	@Override
	public void onCloseLandingScreen(CaulyAdView adView) {}
	
	@Override
	public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMsg) {
		if(mBannerState == BANNER.Main){
		}else{
		}
	}

	@Override
	public void onReceiveAd(CaulyAdView adView, boolean isChargeableAd) {
		if(mBannerState == BANNER.Main){
		}else{
		}
	}

	@Override
	public void onShowLandingScreen(CaulyAdView adView) {}
	/* ------------------------------------------------------ }}} */
	
	enum BANNER
	{
		Main,
		InGame,
		Hide
	};
	
	public int dpToPixel(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}
	
	/**
	 * Registers a file from the camera folder in the media store and sends it to one fixed app
	 * through ACTION_SEND; fileName must name a file inside that folder.
	 */
	public void sendKakaoStoryImage(final String fileName){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					String t_name = System.currentTimeMillis() + ".png";
					
					String filePath = "sdcard/DCIM/Camera/" + fileName;
			
					ContentValues loContentValues = new ContentValues();
					loContentValues.put(MediaStore.Images.ImageColumns.TITLE, t_name);
					loContentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
					loContentValues.put(MediaStore.Images.Media.DATA, filePath);
					
					ContentResolver loContentResolver = mContext.getContentResolver();
			        Uri uri = loContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, loContentValues);
			        
			        Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// With the intent limited to one package, startActivity throws
					// ActivityNotFoundException if that app is missing, and the catch below turns
					// this into a toast.
					intent.setPackage("com.kakao.story");
					
					UnityPlayer.currentActivity.startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(mContext, "카카오스토리가 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public void showToast(final String text){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	String [] permissions = new String [] {
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	/**
	 * Returns false at the first listed permission that is not granted, so true means all three
	 * are granted.
	 */
	public boolean checkPermission(){
		for(int i=0; i<permissions.length; ++i){
			if(ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		
		return true;		
	}

	public void requestPermission(){
		// Request code 0; the result goes to the Unity activity's permission callback, not to this
		// class.
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, 0);
	}
}
