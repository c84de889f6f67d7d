// Stand-in for AdMob's banner view: an empty view whose loadAd reports a blank ad as loaded on the
// main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener mListener;

	public AdView(Context context) { super(context); }

	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize adSize) {}

	public void setAdListener(AdListener listener) { mListener = listener; }

	/**
	 * Always reports onAdLoaded and ignores the request, unlike AdMob, which can call
	 * onAdFailedToLoad.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mListener.onAdLoaded();
			}
		});
	}
}
