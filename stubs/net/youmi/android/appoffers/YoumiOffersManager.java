// Stand-in for the Youmi ad SDK's offers wall, which is not rebuilt here: it has no offers to show
// and says so.
package net.youmi.android.appoffers;

import android.content.Context;
import android.widget.Toast;

public class YoumiOffersManager {
	public static void init(Context context, String appId, String appSecret) {
	}

	public static void showOffers(Context context, int type) {
		Toast.makeText(context, "暂无更多应用", Toast.LENGTH_SHORT).show();
	}
}
