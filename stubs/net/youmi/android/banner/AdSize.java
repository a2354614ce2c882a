// Stand-in for the Youmi ad SDK's banner sizes, which is not rebuilt here: each names its height in px.
package net.youmi.android.banner;

public enum AdSize {
	SIZE_468x60(60);

	final int height;

	AdSize(int height) {
		this.height = height;
	}
}
