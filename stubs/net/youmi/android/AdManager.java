// Stand-in for the Youmi ad SDK's AdManager, which is not rebuilt here: it takes the app's keys
// and serves no ads.
package net.youmi.android;

import android.content.Context;

public class AdManager {
	public static void init(Context context, String appId, String appSecret, int refreshSeconds,
			boolean testMode) {
	}
}
