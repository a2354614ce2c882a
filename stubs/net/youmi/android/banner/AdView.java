// Stand-in for the Youmi ad SDK's sized banner view, which is not rebuilt here: a plain empty view
// that holds the banner's place in the layout.
package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AdSize size) {
		super(context);
	}
}
