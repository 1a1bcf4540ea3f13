/*
 * Exercises the reader's views after book 101 has been downloaded and opened from the shelf,
 * acting through clicks and raw touch events. stroke() turns a list of points into one gesture,
 * and that gesture feeds both the brush selection and the freehand shape tests. The results are
 * read back from Book, Chapter and the browser, in one case after closing and reopening the book
 * so that the stored chapters.xml is used. The splash test swaps in Host.Bools to turn the COGY
 * flag on and resets the splash's static played flag first.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Issue 4's views at work: the shelf's categories popup; book 101 is downloaded from the stand-in and
 * opened from the shelf (on a tablet: phones are offered no chapter books), then the colour menu, the
 * brush's stored selection, the chapter slider and the freehand layer are used; the COGY splash runs once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
public class ReaderViewsTest {

	/** Downloads book 101 (detail popup, then the alert) and opens it. */
	static Book open(Publi publi) {
		Book book = Host.download(publi, 101);
		Host.open(publi, 101);
		return book;
	}

	/**
	 * Sends the points as one gesture: the first pair is ACTION_DOWN, the last pair ACTION_UP, and
	 * any pairs between them ACTION_MOVE, with event times t + i. Given only two values, it sends
	 * a single DOWN.
	 */
	static void stroke(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
	}

	@Test
	public void colourFromTheMenuIsStoredWithTheHighlightAcrossReopening() {
		Publi publi = Host.start();
		publi.findViewById(R.id.library_categories).performClick(); // the shelf's categories popup
		AdvancedPopupMenu categories = AdvancedPopupMenu.instance;
		// The categories popup is an AdvancedPopupMenu2 and takes focus.
		assertTrue(categories instanceof AdvancedPopupMenu2 && categories.isShowing() && categories.isFocusable());
		assertEquals(400, categories.getWidth()); // 400 dp on this mdpi screen
		categories.dismiss();
		Book book = open(publi);
		ImageButton color = publi.findViewById(R.id.color);
		color.performClick();
		AdvancedPopupMenu menu = AdvancedPopupMenu.instance;
		assertTrue(menu.isShowing());
		// Picking a colour sets the browser's highlight colour, swaps the toolbar icon and
		// dismisses the menu, which clears AdvancedPopupMenu.instance.
		menu.getContentView().findViewById(R.id.blue).performClick();
		assertEquals(0xFF0024FF, publi.browser.getCurrentHighlightColor());
		assertEquals(R.drawable.toolbar_color_blue, shadowOf(color.getDrawable()).getCreatedFromResId());
		assertFalse(menu.isShowing());
		assertNull(AdvancedPopupMenu.instance);

		View brush = publi.findViewById(R.id.brush);
		brush.performClick();
		assertTrue(brush.isSelected());
		// The points (20,120), (300,140) and (300,140) become down, move and up, ending at
		// (300,140). That end point is what the reloaded selection must keep.
		stroke(publi.browser.getCurrentPage(), 20, 120, 300, 140, 300, 140);
		publi.onBackPressed(); // back to the library: chapters.xml is written
		Host.open(publi, 101);
		// Read after reopening, so the colour and the end point come from the chapters.xml written
		// by the back press.
		TextSelection selection = book.getChapters().get(0).getSelections().get(0);
		assertEquals("#0024ff", selection.getColor());
		assertEquals(300f, selection.getEndX(), 0);
		assertEquals(140f, selection.getEndY(), 0);
	}

	@Test
	public void sliderHoldsTheChaptersAndScrollsToTheOneSlidTo() {
		Publi publi = Host.start();
		Book book = open(publi);
		LinearLayout items = publi.findViewById(R.id.browser_chapter_slider_container);
		assertEquals(3, items.getChildCount());
		assertEquals("The Storm", ((TextView) items.getChildAt(1).findViewWithTag("title")).getText().toString());
		// The window is narrowed and a resize is forced, and the slider must then scroll to show
		// the third item.
		RuntimeEnvironment.setQualifiers("w360dp-h960dp"); // a narrower window (split screen)
		((ShadowViewRootImpl) Shadow.extract(publi.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
		publi.browser.toggleToolbars(true);
		Host.idle(500);
		items.getChildAt(2).performClick();
		Host.idle(1000);
		assertEquals(2, book.lastChapter);
		assertSame(book.getChapters().get(2), publi.browser.getCurrentPage().getChapter());
		HorizontalScrollView scroll = publi.findViewById(R.id.chapter_slider_scroll);
		View item = items.getChildAt(2);
		// The slider has scrolled, and item 2 lies wholly within the visible span from scrollX to
		// scrollX plus the view's width.
		assertTrue(scroll.getScrollX() > 0);
		assertTrue(item.getLeft() >= scroll.getScrollX() && item.getRight() <= scroll.getScrollX() + scroll.getWidth());
	}

	@Test
	public void freehandStrokeBecomesAShapeOnTheChapter() {
		Publi publi = Host.start();
		open(publi);
		publi.findViewById(R.id.shape).performClick();
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.freehand).performClick();
		BookPage page = publi.browser.getCurrentPage();
		// Three points with x from 100 to 300 and y from 200 to 260.
		stroke(page, 100, 200, 150, 260, 300, 240);
		FreehandShape shape = (FreehandShape) page.getChapter().getShapes().get(0);
		assertSame(page, shape.getParent());
		AbsoluteLayout.LayoutParams bounds = (AbsoluteLayout.LayoutParams) shape.getLayoutParams();
		assertEquals(95, bounds.x); // the stroke's bounds and its 5 px width
		assertEquals(195, bounds.y);
		// Width 210 is 200 + 2 × 5 and height 70 is 60 + 2 × 5, matching x = 100 − 5 and y = 200 −
		// 5.
		assertEquals(210, bounds.width);
		assertEquals(70, bounds.height);
		// drawn twice, the shape's path stays the stroke, within the shape
		View layer = shape.getChildAt(0);
		// The canvas is the shape's own size, 210 by 70.
		Canvas canvas = new Canvas(Bitmap.createBitmap(210, 70, Bitmap.Config.ARGB_8888));
		layer.draw(canvas);
		layer.draw(canvas);
		RectF drawn = new RectF();
		((FreehandShape.PaintLayer) layer).getPath().getPath().computeBounds(drawn, true);
		// In the layer's coordinates the stroke runs from (5,5) to (205,65), and the second draw
		// does not move it again.
		assertEquals(new RectF(5, 5, 205, 65), drawn);
	}

	@Test
	@Config(shadows = Host.Bools.class) // the build with COGY on
	public void cogyVideoSplashOpensOnceAndClosesWhenTheVideoEnds() {
		// Reset so that the splash is not skipped as already played earlier in this JVM.
		ActivityVideoSplash.videoPlayed = false;
		Publi publi = Host.start(R.bool.use_cogy_api);
		Host.idle(1000);
		Intent intent = shadowOf(publi).getNextStartedActivity();
		assertEquals(ActivityVideoSplash.class.getName(), intent.getComponent().getClassName());
		// The splash is started once and no other activity follows it.
		assertNull(shadowOf(publi).getNextStartedActivity());
		ActivityVideoSplash splash = Robolectric.buildActivity(ActivityVideoSplash.class, intent).setup().get();
		// The VideoView sits two levels below the content view.
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ShadowVideoView shadow = shadowOf(video);
		assertTrue(shadow.getVideoURIString().endsWith("/" + R.raw.splash_video));
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Reporting the video's completion finishes the splash activity.
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(splash.isFinishing());
	}
}
