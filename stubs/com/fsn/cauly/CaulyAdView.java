// Stand-in for the Cauly ad SDK's banner view: an empty view that requests no ads.
package com.fsn.cauly;

import android.content.Context;
import android.view.View;

public class CaulyAdView extends View {
	public CaulyAdView(Context context) { super(context); }

	public void setAdInfo(CaulyAdInfo adInfo) {}

	public void setAdViewListener(CaulyAdViewListener listener) {}
}
