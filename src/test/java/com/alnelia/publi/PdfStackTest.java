/*
 * Drives the PDF reader the way a user would and checks it against the book's PDFCore.
 * PdfJobsTest.open opens a PDF book in the browser, and core() takes the core that the chapter
 * strip renders from. The tests then check page counts, page sizes and page turns on that core.
 * The encrypted case builds a second PDFCore on the same Book, and its pages stay hidden until the
 * book supplies its password.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alnelia.publi.pdf.PDFCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 5: the PDF stack (MuPDF stand-in, PDFReaderView, PDFPageAdapter) as BookBrowser drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PdfStackTest {

	/**
	 * The strip's adapter is set only once the book has loaded, so the wait must come before the
	 * cast.
	 */
	static PDFCore core(Publi publi) {
		RecyclerView strip = publi.findViewById(R.id.chapter_scroller);
		Host.waitFor(() -> strip.getAdapter() != null);
		return ((BookBrowser.PDFChaptersAdapter) strip.getAdapter()).core;
	}

	@Test
	public void pdfOpensRendersAndPages() {
		Publi publi = Host.start();
		BookBrowser browser = PdfJobsTest.open(publi, 104);
		PDFCore core = core(publi);
		assertEquals(4, core.countPages());
		PointF size = core.getPageSize(3);
		assertEquals(419.5f, size.x, 0.1f);
		assertEquals(595.3f, size.y, 0.1f);
		View page = browser.pdfReaderView.getDisplayedView();
		// The displayed page view keeps the page's aspect ratio: 419.5 / 595.3 is about 0.705, and
		// the view must match within 0.01.
		assertEquals(size.x / size.y, page.getWidth() / (float) page.getHeight(), 0.01f);
		assertTrue(PdfJobsTest.inked(page) > 100);

		PdfJobsTest.swipe(browser.pdfReaderView, -1);
		assertEquals(1, browser.getCurrentBook().lastChapter);
		assertEquals(1, browser.pdfReaderView.getDisplayedViewIndex());
	}

	@Test
	public void encryptedPdfNeedsItsBooksKey() throws Exception {
		Publi publi = Host.start();
		BookBrowser browser = PdfJobsTest.open(publi, 105);
		assertEquals(3, core(publi).countPages());

		Book book = browser.getCurrentBook();
		PDFCore core = new PDFCore(publi, book);
		assertTrue(core.needsPassword());
		// A password other than the book's is refused and leaves the core locked, so countPages
		// reports 0 until the book sets its own.
		assertFalse(core.authenticatePassword("k7Hc9Za1Xu5Me9Hs"));
		assertTrue(core.needsPassword());
		assertEquals(0, core.countPages());
		book.setPDFPassword(core);
		assertFalse(core.needsPassword());
		assertEquals(3, core.countPages());
		// The test built this core itself, not the reader, so the test releases it.
		core.onDestroy();
	}
}
