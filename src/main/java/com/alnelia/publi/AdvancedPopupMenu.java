package com.alnelia.publi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * A focusable popup whose frame is the given layout (popup_menu, popup_menu_white). Nothing shows
 * until show() is called; a touch outside or dismiss() closes it.
 */
public class AdvancedPopupMenu extends PopupWindow {
	/** The popup on screen, if any. */
	public static AdvancedPopupMenu instance;

	public interface OnPopupShowListener {
		void onPopupShow();
	}

	private ViewGroup frame;
	private OnPopupShowListener onPopupShowListener;

	public AdvancedPopupMenu(Context context, int frameLayoutRes) {
		super(context);
		FrameLayout content = new FrameLayout(context);
		frame = (ViewGroup) LayoutInflater.from(context).inflate(frameLayoutRes, content, false);
		content.addView(frame);
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/**
	 * Inflates the layout into the frame and returns it (with the frame's layout params). With
	 * setAsContent it replaces what the frame held, otherwise it is added to it.
	 */
	public ViewGroup inflateMenu(Context context, int layoutRes, boolean setAsContent) {
		ViewGroup menu = (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, frame, false);
		if (setAsContent) frame.removeAllViews();
		frame.addView(menu);
		return menu;
	}

	public void show(View anchor) {
		instance = this;
		showAsDropDown(anchor);
		// callers set the listener after show, so it runs once the popup is up
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (isShowing() && onPopupShowListener != null) onPopupShowListener.onPopupShow();
			}
		});
	}

	/**
	 * Shows the popup scaled, e.g. by the zoom of the page its anchor is on.
	 */
	public void show(View anchor, float scale) {
		DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
		frame.measure(View.MeasureSpec.makeMeasureSpec((int) (metrics.widthPixels / scale), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec((int) (metrics.heightPixels / scale), View.MeasureSpec.AT_MOST));
		frame.setLayoutParams(new FrameLayout.LayoutParams(frame.getMeasuredWidth(), frame.getMeasuredHeight()));
		frame.setPivotX(0);
		frame.setPivotY(0);
		frame.setScaleX(scale);
		frame.setScaleY(scale);
		setWidth((int) (frame.getMeasuredWidth() * scale));
		setHeight((int) (frame.getMeasuredHeight() * scale));
		show(anchor);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (instance == this) instance = null;
	}

	/**
	 * The listener gets the clicks of the menu's clickable items; the popup closes after each.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		setItemsListener(frame, listener);
	}

	private void setItemsListener(ViewGroup group, final View.OnClickListener listener) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.isClickable()) {
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(v);
						dismiss();
					}
				});
			} else if (child instanceof ViewGroup) {
				setItemsListener((ViewGroup) child, listener);
			}
		}
	}

	public void setOnPopupShowListener(OnPopupShowListener listener) {
		onPopupShowListener = listener;
	}
}
