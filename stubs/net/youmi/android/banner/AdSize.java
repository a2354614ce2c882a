// Stand-in for the Youmi ad SDK's banner sizes, which is not rebuilt here.
package net.youmi.android.banner;

public enum AdSize {
	SIZE_468x60
}
