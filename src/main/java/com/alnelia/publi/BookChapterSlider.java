package com.alnelia.publi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The chapter strip under the reader: one item per chapter in chapter_slider_scroll for chapter
 * books, the page thumbnails of chapter_scroller for PDFs. It slides in and out with the toolbars,
 * or from its handle, once a book has unlocked it.
 */
public class BookChapterSlider extends LinearLayout {
	private boolean opened = true;
	private boolean locked = true;

	public BookChapterSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void unlock() {
		locked = false;
		View handle = getRootView().findViewById(R.id.browser_slider_handle_image);
		if (handle != null) {
			handle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					animateToggle();
				}
			});
		}
	}

	public void populate(BookBrowser browser, ArrayList<Chapter> chapters, int lastChapter) {
		LinearLayout container = (LinearLayout) getRootView().findViewById(R.id.browser_chapter_slider_container);
		container.removeAllViews();
		for (Chapter chapter : chapters) {
			chapter.addToSlider(browser, container);
		}
		scrollTo(lastChapter);
	}

	public boolean isOpened() {
		return opened;
	}

	public void close() {
		clearAnimation();
		opened = false;
		setVisibility(View.GONE);
	}

	/**
	 * Slides the strip down out of sight or back up, like the toolbar's 200 ms slide.
	 */
	public void animateToggle() {
		if (locked) return;
		opened = !opened;
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, opened ? 1 : 0, Animation.RELATIVE_TO_SELF, opened ? 0 : 1);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (!opened) setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}

	/**
	 * Brings the item of the chapter at this index into view (out-of-range indexes are clamped).
	 */
	public void scrollTo(int index) {
		RecyclerView pdfScroller = (RecyclerView) getRootView().findViewById(R.id.chapter_scroller);
		if (pdfScroller != null && pdfScroller.getVisibility() == View.VISIBLE) {
			// the PDF pages move before the thumbnail adapter exists
			if (pdfScroller.getAdapter() != null && index >= 0 && index < pdfScroller.getAdapter().getItemCount()) {
				pdfScroller.scrollToPosition(index);
			}
			return;
		}
		final View scroll = getRootView().findViewById(R.id.chapter_slider_scroll);
		final LinearLayout container = (LinearLayout) getRootView().findViewById(R.id.browser_chapter_slider_container);
		if (scroll == null || container == null || container.getChildCount() == 0) return;
		final int i = Math.max(0, Math.min(index, container.getChildCount() - 1));
		// after layout, so that new items have their place
		scroll.post(new Runnable() {
			@Override
			public void run() {
				View item = container.getChildAt(i);
				if (item != null) scroll.scrollTo(item.getLeft() - (scroll.getWidth() - item.getWidth()) / 2, 0);
			}
		});
	}
}
