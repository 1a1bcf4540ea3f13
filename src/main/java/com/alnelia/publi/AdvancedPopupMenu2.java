package com.alnelia.publi;

import android.content.Context;

/**
 * The categories popup: an AdvancedPopupMenu of a fixed width (in dp, at most the screen width).
 */
public class AdvancedPopupMenu2 extends AdvancedPopupMenu {

	public AdvancedPopupMenu2(Context context, int frameLayoutRes, int width) {
		super(context, frameLayoutRes);
		float density = context.getResources().getDisplayMetrics().density;
		setWidth(Math.min((int) (width * density), context.getResources().getDisplayMetrics().widthPixels));
	}
}
