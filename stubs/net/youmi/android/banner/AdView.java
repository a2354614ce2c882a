// Stand-in for the Youmi ad SDK's sized banner view, which is not rebuilt here: a plain empty view
// that holds the banner's place in the layout, as high as its AdSize names by the width it is given.
package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private final int height;

	public AdView(Context context, AdSize size) {
		super(context);
		height = size.height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
