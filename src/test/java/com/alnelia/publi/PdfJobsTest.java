package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnelia.publi.pdf.PDFReaderView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Issue 8, jobs 1-4 and 9: PDF books opened from the library of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PdfJobsTest {

	/** Downloads book id through its detail popup, opens it there and waits for its first page. */
	static BookBrowser open(Publi publi, int id) {
		Host.download(publi, id);
		return reopen(publi, id);
	}

	/** Opens a downloaded book through its detail popup and waits for its first page. */
	static BookBrowser reopen(Publi publi, int id) {
		BookBrowser browser = Host.open(publi, id);
		Host.waitFor(() -> browser.pdfReaderView != null && browser.pdfReaderView.getDisplayedView() != null);
		return browser;
	}

	/** Waits for the view's drawing and counts its pixels that are not white. */
	static int inked(View view) {
		int[] count = {0};
		Host.waitFor(() -> {
			Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bm));
			int[] px = new int[bm.getWidth() * bm.getHeight()];
			bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
			count[0] = 0;
			for (int p : px) if ((p & 0xffffff) != 0xffffff) count[0]++;
			return count[0] > 0;
		});
		return count[0];
	}

	/** A touch event of one or more fingers at x0, y0, x1, y1... */
	static boolean touch(View v, long down, long t, int action, float... xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pp.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = pc[i].size = 1;
		}
		return v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** A swipe over 0.4 of the width, leftwards (dir -1, to the next page) or rightwards (dir 1). */
	static void swipe(PDFReaderView reader, int dir) {
		long t = SystemClock.uptimeMillis();
		float x = reader.getWidth() / 2f, y = reader.getHeight() / 2f, step = dir * reader.getWidth() / 25f;
		touch(reader, t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) touch(reader, t, t + 20 * i, MotionEvent.ACTION_MOVE, x + i * step, y);
		touch(reader, t, t + 220, MotionEvent.ACTION_UP, x + 10 * step, y);
		Host.idle(1000);
	}

	/** Job 1: a PDF book opens portrait, pages forth and back by swipes and zooms by a pinch. */
	@Test
	public void job1OpenSwipeZoom() {
		Publi publi = Host.start();
		BookBrowser browser = open(publi, 104);
		PDFReaderView reader = browser.pdfReaderView;
		assertEquals(View.GONE, publi.findViewById(R.id.library_main).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, publi.getRequestedOrientation());
		assertTrue(reader.getDisplayedView().isShown());
		swipe(reader, -1);
		swipe(reader, -1);
		assertEquals(2, reader.getDisplayedViewIndex());
		swipe(reader, 1);
		assertEquals(1, reader.getDisplayedViewIndex());
		assertEquals(1, browser.getCurrentBook().lastChapter);

		int width = reader.getDisplayedView().getWidth();
		long t = SystemClock.uptimeMillis();
		float x = reader.getWidth() / 2f, y = reader.getHeight() / 2f;
		touch(reader, t, t, MotionEvent.ACTION_DOWN, x - 100, y - 200);
		touch(reader, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y - 200, x + 100, y + 200);
		for (int i = 1; i <= 10; i++) touch(reader, t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, x - 100 - 20 * i, y - 200 - 20 * i, x + 100 + 20 * i, y + 200 + 20 * i);
		touch(reader, t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 300, y - 400, x + 300, y + 400);
		touch(reader, t, t + 250, MotionEvent.ACTION_UP, x - 300, y - 400);
		Host.idle(1000);
		assertTrue(reader.getScale() > 1.3f);
		assertEquals(width * reader.getScale(), reader.getDisplayedView().getWidth(), 2);
		assertEquals(1, reader.getDisplayedViewIndex());
	}

	/** Job 2: an encrypted PDF opens landscape with its key; an old download without a password asks to be updated. */
	@Test
	public void job2EncryptedAndOldDownload() throws Exception {
		Publi publi = Host.start();
		BookBrowser browser = open(publi, 105);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, publi.getRequestedOrientation());
		assertTrue(inked(browser.pdfReaderView.getDisplayedView()) > 100);
		publi.onBackPressed();

		// The copy an older release left: its PDF without a password, one version behind the server.
		File dir = publi.library.getBookByID(105).getDirectory();
		try (PDDocument plain = new PDDocument()) {
			plain.addPage(new PDPage());
			plain.save(new File(dir, Book.getContentFileName(105)));
		}
		File settings = new File(publi.getFilesDir(), "files/105/settings.xml");
		Files.write(settings.toPath(), new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)
				.replace("<version>1</version>", "<version>0</version>").getBytes(StandardCharsets.UTF_8));
		publi = Host.start();
		Book book = publi.library.getBookByID(105);
		assertEquals(2, book.getState());
		Host.popup(publi, 105).findViewById(R.id.btn_book_update).performClick();
		Host.press(AlertDialog.BUTTON_POSITIVE);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(publi.getString(R.string.book_needs_to_be_updated), shadowOf(alert).getMessage());
		assertEquals(View.VISIBLE, publi.findViewById(R.id.library_main).getVisibility());
		assertNull(((BookBrowser) publi.findViewById(R.id.book_browser)).pdfReaderView);
	}

	/** Job 3: the page strip shows numbered thumbnails, cached encrypted for an encrypted book, and a tap goes to the page. */
	@Test
	public void job3ThumbnailStrip() throws Exception {
		Publi publi = Host.start();
		BookBrowser browser = open(publi, 105);
		RecyclerView strip = publi.findViewById(R.id.chapter_scroller);
		Host.waitFor(() -> strip.getAdapter() != null);
		doubleTap(browser.pdfReaderView);
		Host.waitFor(() -> strip.findViewHolderForAdapterPosition(2) != null
				&& thumb(strip, 2).getDrawable() != null);
		View item = strip.findViewHolderForAdapterPosition(2).itemView;
		assertEquals("3", ((TextView) item.findViewById(R.id.chapter_slider_item_number)).getText().toString());
		File cached = new File(browser.getCurrentBook().getDirectory(), "content/thumbs/thumbnail_2.jpg");
		Host.waitFor(cached::exists);
		byte[] stored = Files.readAllBytes(cached.toPath());
		assertNull(BitmapFactory.decodeByteArray(stored, 0, stored.length));
		ByteArrayOutputStream jpeg = FileCrypt.decrypt("k7Qp2Lx9Vb4Nz8Rt", cached);
		assertEquals(240, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()).getHeight());
		item.performClick();
		assertEquals(2, browser.pdfReaderView.getDisplayedViewIndex());
		assertEquals(2, browser.getCurrentBook().lastChapter);

		// Opened again, the strip shows the cached thumbnails.
		publi.onBackPressed();
		long made = cached.lastModified();
		doubleTap(reopen(publi, 105).pdfReaderView);
		RecyclerView strip2 = publi.findViewById(R.id.chapter_scroller);
		Host.waitFor(() -> strip2.getAdapter() != null && strip2.findViewHolderForAdapterPosition(0) != null
				&& thumb(strip2, 0).getDrawable() != null);
		assertEquals(240, ((BitmapDrawable) thumb(strip2, 0).getDrawable()).getBitmap().getHeight());
		assertEquals(made, cached.lastModified());
	}

	static long lastTap;

	/** A double tap on the page, which shows the toolbars and the page strip (more than 0.5 s after the last: the reader pairs taps by the clock). */
	static void doubleTap(View reader) {
		Host.waitFor(() -> System.currentTimeMillis() - lastTap > 500);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			touch(reader, t, t, MotionEvent.ACTION_DOWN, 100, 100);
			touch(reader, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		}
		lastTap = System.currentTimeMillis();
	}

	static ImageView thumb(RecyclerView strip, int position) {
		return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.chapter_slider_item_image);
	}

	/** Job 4: turning the device refreshes the open PDF: the page is made again for the new size. */
	@Test
	public void job4Rotation() {
		Publi publi = Host.start();
		BookBrowser browser = open(publi, 104);
		swipe(browser.pdfReaderView, -1);
		View before = browser.pdfReaderView.getDisplayedView();
		RuntimeEnvironment.setQualifiers("+land");
		Host.controller.configurationChange(); // Publi handles it itself (configChanges)
		assertSame(publi, Host.controller.get());
		Host.idle(200);
		View after = browser.pdfReaderView.getDisplayedView();
		assertNotSame(before, after);
		assertEquals(1, browser.pdfReaderView.getDisplayedViewIndex());
		// fitted into the landscape reader: full height, A5 width
		assertEquals(browser.pdfReaderView.getHeight(), after.getHeight());
		assertEquals(after.getHeight() * 419.5f / 595.3f, after.getWidth(), 1);
		assertTrue(browser.pdfReaderView.getWidth() > browser.pdfReaderView.getHeight());
		assertTrue(inked(after) > 100);
	}

	/** Job 9: the toolbar's back button closes the book and brings the library back. */
	@Test
	public void job9Close() {
		Publi publi = Host.start();
		BookBrowser browser = open(publi, 104);
		RecyclerView strip = publi.findViewById(R.id.chapter_scroller);
		Host.waitFor(() -> strip.getAdapter() != null);
		BookBrowser.PDFChaptersAdapter thumbs = (BookBrowser.PDFChaptersAdapter) strip.getAdapter();
		((ViewGroup) publi.findViewById(R.id.tools_library_container_left)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, publi.findViewById(R.id.library_main).getVisibility());
		assertEquals(View.GONE, publi.findViewById(R.id.book_browser_container).getVisibility());
		assertNull(browser.getCurrentBook());
		assertNull(browser.pdfReaderView);
		assertNull(thumbs.core);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, publi.getRequestedOrientation());
	}
}
