// Stand-in for the Cauly ad SDK's settings builder: takes the settings and builds an empty CaulyAdInfo.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	public CaulyAdInfoBuilder(String appCode) {}

	public CaulyAdInfoBuilder effect(String effect) { return this; }

	public CaulyAdInfoBuilder reloadInterval(int seconds) { return this; }

	public CaulyAdInfoBuilder bannerHeight(String height) { return this; }

	public CaulyAdInfo build() { return new CaulyAdInfo(); }
}
