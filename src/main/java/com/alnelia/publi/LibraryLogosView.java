/*
 * Places each child of the activity's library_logos_container level with the last full row of
 * thumbnails that fits on screen. A one-shot global layout listener calls updateLayout after the
 * first layout, once the title bar has a height. updateLayout derives the thumbnail size from the
 * display width, counts the whole rows that fit, then sets each logo's height, top margin and
 * visibility.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class LibraryLogosView extends RelativeLayout {

	public LibraryLogosView(Context context) {
		super(context);
		init();
	}

	public LibraryLogosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LibraryLogosView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setWillNotDraw(false);

		ViewTreeObserver vto = getViewTreeObserver();
		// Removed on its first call so the sizing runs once; releases before Jelly Bean need the
		// deprecated method name.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = getViewTreeObserver();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeGlobalOnLayoutListener(this);
				} else {
					obs.removeOnGlobalLayoutListener(this);
				}
				updateLayout();
			}
		});
	}

	private void updateLayout() {

		// Requires the view to be inflated with an Activity context, otherwise this cast throws.
		Activity parentActivity = (Activity) getContext();

		RelativeLayout logosLayout = parentActivity.findViewById(R.id.library_logos_container);

		Point libSize = new Point();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(libSize);
		float density = getContext().getResources().getDisplayMetrics().density;

		View titleBar = parentActivity.findViewById(R.id.library_title);
		int toolbarHeight = titleBar.getHeight();
		int verticalMargins = (int) (102 * density);

		// Splits the display width, less paddings and five pairs of thumbnail side margins, into
		// five equal columns.
		int itemWidthNoPadding = (libSize.x - getResources().getDimensionPixelSize(R.dimen.library_left_padding) - getResources().getDimensionPixelSize(
				R.dimen.library_left_padding) - (getResources().getDimensionPixelSize(R.dimen.thumbnail_left_margin) + getResources().getDimensionPixelSize(
				R.dimen.thumbnail_right_margin))
				* 5) / 5;
		// Thumbnails keep a 108:144 ratio, so a 200 px column gives 266 px after integer division.
		int itemHeightNoPadding = itemWidthNoPadding * 144 / 108;

		int itemHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_top_margin) + itemHeightNoPadding + getResources().getDimensionPixelSize(R.dimen.thumbnail_bottom_margin);

		// Integer division counts only rows that fit whole under the title bar, margins and bottom
		// bar.
		int logosFullLines = (libSize.y - toolbarHeight - verticalMargins - getResources().getDimensionPixelSize(R.dimen.library_bottom_bar_height)) / itemHeight;

		for (int i = 0; i < logosLayout.getChildCount(); i++) {
			View logo = logosLayout.getChildAt(i);

			LayoutParams params = (LayoutParams) logo.getLayoutParams();

			// Logo height is 15% of the display width, e.g. 162 px on a 1080 px display.
			params.height = (int) (libSize.x * 0.15);
			// Centers the logo on the last full row's thumbnail: that thumbnail ends bottomMargin
			// above the row's end, so its center is half a thumbnail higher still.
			params.topMargin = toolbarHeight + verticalMargins + logosFullLines * itemHeight - getResources().getDimensionPixelSize(R.dimen.thumbnail_bottom_margin) - params.height / 2
					- itemHeightNoPadding / 2;
			logo.setLayoutParams(params);

			if (getContext().getResources().getBoolean(R.bool.show_library_logo)) {
				logo.setVisibility(View.VISIBLE);
			} else {
				logo.setVisibility(View.GONE);
			}

		}

	}

}
