/*
 * Runs each reader job of HTML books from a fresh start. Host downloads and opens a book, open()
 * completes the first chapter's load, and each test then acts through the activity, its popups or
 * the page's client. ScriptLog records every URL and javascript: call that a WebView is given, so
 * most checks compare that log with what an action should send. Some checks read back the
 * settings.xml and chapters.xml files that closing a book writes, or the book's files on disk.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The reader jobs of HTML books (issue 7), each run from the start on books downloaded from the
 * stand-in. A WebView here loads no page and runs no script: the URLs and scripts the Java side
 * sends are checked, and a page's load is finished by calling its client. Chapter books download
 * on tablets (the shelf offers them to phones only when the category switch says so).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderJobsTest.ScriptLog.class, qualifiers = "w800dp-h1280dp")
public class ReaderJobsTest {
	/** Keeps every URL and script a WebView is given (Robolectric's own shadow keeps the last). */
	@Implements(WebView.class)
	public static class ScriptLog extends ShadowWebView {
		/**
		 * Holds every URL in call order, scripts included. Tests clear it when they want only the
		 * scripts that one action sends.
		 */
		final List<String> urls = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			// The parent is called first so that Robolectric keeps its own last-loaded URL, which
			// finish() reads.
			super.loadUrl(url, headers);
			urls.add(url);
		}
	}

	private Publi publi;

	@Before
	public void start() {
		publi = Host.start();
	}

	private static List<String> log(WebView view) {
		return ((ScriptLog) Shadow.extract(view)).urls;
	}

	private Book book(int id) {
		return publi.library.getBookByID(id);
	}

	/** Opens a downloaded chapter book from the detail popup and finishes its chapter's load. */
	private BookPage open(int id) {
		BookPage page = Host.open(publi, id).getCurrentPage();
		finish(page);
		return page;
	}

	/** What the WebView tells its client when the page last asked for has loaded. */
	private static void finish(WebView view) {
		// Uses the most recently loaded URL, so it must come after the loadUrl it completes. It
		// reports started and then finished, the order in which a WebView reports a load.
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	private static String url(Chapter chapter) {
		// Builds a chapter's URL in the same form as the logged loads, so the two can be compared
		// as strings.
		return "file:///" + chapter.getURL();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void job1_chapterBooksOfTypes1To3OpenAndCloseSavingTheLastChapter() throws Exception {
		Book book = Host.download(publi, 101);
		BookPage page = open(101);
		assertEquals(3, book.getChapters().size());
		// A page's first load is the chapter to show, which is chapter 0 for a book never opened
		// before.
		assertEquals(url(book.getChapters().get(0)), log(page).get(0));
		assertEquals(View.GONE, publi.findViewById(R.id.library_main).getVisibility());
		// slideTo followed by idle lets the change of page settle before the selection is added to
		// chapter 2.
		publi.browser.slideTo(book.getChapters().get(2));
		Host.idle(500);
		book.getChapters().get(2).addSelection(new TextSelection(10, 20, 0));

		// Closing the book writes the last chapter to settings.xml and the selections to
		// chapters.xml. The next two lines read both files from disk.
		publi.onBackPressed();
		assertEquals(View.VISIBLE, publi.findViewById(R.id.library_main).getVisibility());
		assertTrue(read(new File(publi.getFilesDir(), "files/101/settings.xml")).contains("<lastChapter>2</lastChapter>"));
		assertTrue(read(new File(book.getDirectory(), "chapters.xml")).contains("<selection "));

		page = open(101);
		// Reopened, the page starts at the saved chapter 2 and gets its selection back.
		assertEquals(url(book.getChapters().get(2)), log(page).get(0));
		assertEquals(1, book.getChapters().get(2).getSelections().size());
		publi.onBackPressed();

		Book demo = Host.download(publi, 103);
		page = open(103);
		assertEquals(3, demo.getType());
		assertEquals(1, demo.getChapters().size());
		assertEquals(url(demo.getChapters().get(0)), log(page).get(0));
		publi.onBackPressed();

		// 102 needs sign-in; a signed-in download asks the licence server, which refuses, unless offline
		Host.signIn(publi, "reader", "reader123");
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) publi.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo online = ((ConnectivityManager) publi.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the download takes the offline path and the licence server is
		// never asked. The network is restored afterwards so that the refill sees the device
		// online.
		network.setActiveNetworkInfo(null);
		Host.download(publi, 102);
		network.setActiveNetworkInfo(online);
		publi.library.updateBooks(false, false); // offline, the shelf was refilled from the cached feed
		// Polls rather than reading the state once, because the state of book 102 may not read 1
		// straight after the refill.
		Host.waitFor(() -> book(102).getState() == 1);
		Book landscape = book(102);
		page = open(102);
		assertEquals(2, landscape.getType());
		assertEquals(2, landscape.getChapters().size());
		assertTrue(log(page).get(0).endsWith("/content/story1.html"));
	}

	@Test
	public void job2_chaptersTurnBySwipeSliderAndLinks() {
		Book book = Host.download(publi, 101);
		open(101);
		BookBrowser browser = publi.browser;
		// The drag starts 2 px inside the right edge and ends at mid-screen, half the width to the
		// left. This turns to the next chapter, so lastChapter goes from 0 to 1.
		int width = browser.getResources().getDisplayMetrics().widthPixels;
		Host.touch(browser, MotionEvent.ACTION_DOWN, width - 2, 300);
		Host.touch(browser, MotionEvent.ACTION_MOVE, width / 2, 300);
		Host.touch(browser, MotionEvent.ACTION_UP, width / 2, 300);
		Host.idle(500);
		assertEquals(1, book.lastChapter);
		assertEquals(book.getChapters().get(1), browser.getCurrentPage().getChapter());

		LinearLayout slider = publi.findViewById(R.id.browser_chapter_slider_container);
		// The slider has one item per chapter, and clicking the third jumps straight to chapter
		// index 2.
		assertEquals(3, slider.getChildCount());
		slider.getChildAt(2).performClick();
		Host.idle(500);
		assertEquals(2, book.lastChapter);

		BookPage page = browser.getCurrentPage();
		String link = "file://" + new File(book.getDirectory(), "content/chapter1.html").getAbsolutePath() + "#top";
		// True means the client handles the link itself: it switches the browser to chapter 0
		// instead of letting the WebView follow it.
		assertTrue(page.getBookPageClient().shouldOverrideUrlLoading(page, link));
		Host.idle(500);
		page = browser.getCurrentPage();
		assertEquals(0, book.lastChapter);
		assertEquals(url(book.getChapters().get(0)), shadowOf(page).getLastLoadedUrl());
		finish(page);
		// The anchor is sent only after the new chapter has finished loading, so this check
		// follows finish(). Either quoting of the fragment passes.
		assertTrue(log(page).stream().anyMatch(s -> s.contains("'top'") || s.contains("'#top'")));
	}

	@Test
	public void job3_fullTextSearchFindsTheChapterAndGoesThere() {
		Book book = Host.download(publi, 101);
		open(101);
		publi.toolSelected(publi.findViewById(R.id.search));
		ViewGroup popup = (ViewGroup) AdvancedPopupMenu.instance.getContentView();
		LinearLayout results = (LinearLayout) ((ScrollView) popup.findViewById(R.id.tool_fulltext_search_results)).getChildAt(0);
		// The text is set inside the poll, so the search runs again on each try until at least one
		// result row appears.
		Host.waitFor(() -> {
			((EditText) popup.findViewById(R.id.tool_fulltext_search)).setText("salt");
			return results.getChildCount() > 0;
		});
		assertEquals(1, results.getChildCount());
		// A result's title holds the chapter's number and title, separated by two spaces.
		assertEquals("2  The Storm", ((android.widget.TextView) results.getChildAt(0).findViewWithTag("search_result_title")).getText().toString());
		results.getChildAt(0).performClick();
		Host.idle(500);
		assertEquals(book.getChapters().get(1), publi.browser.getCurrentPage().getChapter());
	}

	@Test
	public void job4_brushAndEraserInSevenColoursAreSentAndReplayed() throws Exception {
		Host.download(publi, 101);
		BookPage page = open(101);
		// The colour ids and the hex strings the page should receive are paired by index.
		int[] colours = {R.id.red, R.id.gray, R.id.blue, R.id.green, R.id.white, R.id.yellow, R.id.black};
		String[] hex = {"#ff0000", "#6a6a6a", "#0024ff", "#1fc332", "#ffffff", "#fff600", "#000000"};
		View brush = publi.findViewById(R.id.brush);
		for (int i = 0; i < colours.length; i++) {
			publi.toolSelected(publi.findViewById(R.id.color));
			AdvancedPopupMenu.instance.getContentView().findViewById(colours[i]).performClick();
			// The brush is toggled only while it is off, so every round draws with it on.
			if (!brush.isSelected()) publi.toolSelected(brush);
			// Cleared here so that entries 0 to 3 are exactly the four scripts this stroke sends.
			log(page).clear();
			Host.touch(page, MotionEvent.ACTION_DOWN, 40, 100);
			Host.touch(page, MotionEvent.ACTION_MOVE, 200, 140);
			Host.touch(page, MotionEvent.ACTION_UP, 200, 140);
			// White (index 4) and yellow (index 5) highlights get black text; the other five get
			// white.
			String fg = i == 4 || i == 5 ? "#000000" : "#ffffff";
			// A brush stroke sends, in this order: the selection colour, a range built from the
			// touch points, the highlight with its text colour, and a request for the selected
			// texts.
			assertEquals("javascript:setSelectionColor('#ffffff', '" + hex[i] + "');", log(page).get(0));
			assertTrue(log(page).get(1).startsWith("javascript:selectRange("));
			assertEquals("javascript:highlight('" + hex[i] + "', '" + fg + "');", log(page).get(2));
			assertEquals("javascript:getSelectedTexts();", log(page).get(3));
		}
		publi.toolSelected(publi.findViewById(R.id.eraser));
		log(page).clear();
		// A tap with no move erases, and sends two scripts, the second setting the highlight to
		// transparent.
		Host.touch(page, MotionEvent.ACTION_DOWN, 40, 100);
		Host.touch(page, MotionEvent.ACTION_UP, 40, 100);
		assertEquals("javascript:setSelectionColor('#ffffff', '#f1f1f1');", log(page).get(0));
		assertEquals("javascript:highlight('transparent', '#ffffff');", log(page).get(1));

		// the page hands the highlighted text back through the bridge
		Object bridge = shadowOf(page).getJavascriptInterface("systemSelections");
		// A WebView exposes to page scripts only the methods that carry @JavascriptInterface, so
		// the annotation is checked before the method is called by reflection.
		assertNotNull(bridge.getClass().getMethod("setHilightedText", String.class).getAnnotation(JavascriptInterface.class));
		bridge.getClass().getMethod("setHilightedText", String.class).invoke(bridge, "the keeper");
		assertEquals("the keeper", page.getChapter().getHilightedTexts());

		// The reload is followed by a cleared log and a finished load, so sent holds only what the
		// page receives on loading.
		page.reloadChapter();
		log(page).clear();
		finish(page);
		List<String> sent = log(page);
		assertTrue(sent.stream().anyMatch(s -> s.startsWith("javascript:") && s.contains("function highlight(")));
		List<String> replayed = new ArrayList<>();
		// substring(22, 31) skips "javascript:highlight('", which is 22 characters, and keeps the
		// next nine. That gives "#ff0000'," for a colour and "transpare" for the eraser.
		for (String s : sent) if (s.startsWith("javascript:highlight(")) replayed.add(s.substring(22, 31));
		// Eight highlights are replayed in drawing order: the seven brush strokes, then the erase.
		assertEquals(List.of("#ff0000',", "#6a6a6a',", "#0024ff',", "#1fc332',", "#ffffff',", "#fff600',", "#000000',", "transpare"), replayed);
	}

	@Test
	public void job10_mediaOfABookWithMediaJsonIsDownloadedOnOpening() {
		Book book = Host.download(publi, 101);
		File bell = new File(book.getDirectory(), "content/media/bell.wav");
		// The book's media is not part of the download and arrives only when the book is opened.
		assertFalse(bell.exists());
		open(101);
		Host.waitFor(bell::exists);
		// The alert is shown after the media download, by which time the progress bar is already
		// hidden.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.GONE, publi.findViewById(R.id.media_progressbar).getVisibility());
		// Confirming the alert leaves the reader on chapter 0.
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Host.idle(200);
		assertEquals(url(book.getChapters().get(0)), shadowOf(publi.browser.getCurrentPage()).getLastLoadedUrl());
	}

	@Test
	public void job12_appBookLoadsItsIndexAndGetsTheUsersDetails() {
		Book book = Host.download(publi, 107);
		Host.signIn(publi, "reader", "reader123");
		Host.open(publi, 107);
		BookHTML html = publi.browser.getBookHTML();
		// An app book loads content/index.html into the BookHTML view, not into a chapter page.
		assertEquals("file:///" + book.getDirectory() + "/content/index.html", log(html).get(0));
		finish(html);
		// The openBook call is the last script sent after the load and carries the signed-in
		// user's token and e-mail, which is why sign-in comes before opening.
		String cue = log(html).get(log(html).size() - 1);
		assertTrue(cue, cue.startsWith("javascript:openBook('YOUR_OPEN_BOOK_KEY','readable','android','" + API.getUserToken() + "','Star Map App'"));
		assertTrue(cue, cue.contains("'reader@example.com'"));

		// Back first closes the book's fullscreen video, then the book
		ViewGroup decor = (ViewGroup) publi.getWindow().getDecorView();
		int layers = decor.getChildCount();
		// Showing a custom view adds one layer to the decor view. The first back removes only that
		// layer, and the library stays hidden because the book is still open.
		html.getWebVideoChromeClient().onShowCustomView(new View(publi), () -> { });
		assertEquals(layers + 1, decor.getChildCount());
		publi.onBackPressed();
		assertEquals(layers, decor.getChildCount());
		assertEquals(View.GONE, publi.findViewById(R.id.library_main).getVisibility());
		publi.onBackPressed();
		assertEquals(View.VISIBLE, publi.findViewById(R.id.library_main).getVisibility());
	}

	@Test
	public void chapterHtmlIsStoredEncryptedAndReadBackPlain() throws Exception {
		Book book = Host.download(publi, 101);
		BookPage page = open(101);
		File chapter = new File(book.getChapters().get(1).getURL());
		// The chapter file on disk contains no readable chapter text.
		assertFalse(read(chapter).contains("The Storm"));
		// The page client decrypts the file on request and serves the HTML. A path with no file
		// behind it gets the app's error string as its body.
		WebResourceResponse response = page.getBookPageClient().shouldInterceptRequest(page, url(book.getChapters().get(1)));
		String html = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("the salt from the glass"));
		response = page.getBookPageClient().shouldInterceptRequest(page, "file:///" + book.getDirectory() + "/content/missing.html");
		assertEquals(publi.getString(R.string.error_book_html), new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void pageSlipsOfSelectionSharingAndNotesList() {
		Book book = Host.download(publi, 101);
		BookPage page = open(101);
		// a text selection of current Android (floating toolbar) closes the reader's toolbars too
		assertTrue(publi.browser.toolbarIsOpened());
		// A floating action mode, as a text selection starts, hides the reader's toolbars.
		page.startActionMode(page.new SelectActionModeCallBack(), ActionMode.TYPE_FLOATING);
		assertFalse(publi.browser.toolbarIsOpened());

		// sharing all highlights of a book whose TOC entry has no page number
		Chapter first = book.getChapters().get(0);
		// A null sliderPageNumber is the case of a TOC entry with no page number, and sharing must
		// still build its text.
		first.sliderPageNumber = null;
		first.setHilightedText("the keeper");
		publi.toolSelected(publi.findViewById(R.id.share));
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.share_pins_all).performClick();
		Intent chooser = shadowOf(publi).getNextStartedActivity();
		// The share goes through a chooser intent, whose EXTRA_INTENT carries the text.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("The Light:\n\nthe keeper"));

		// a note picked in the notes list scrolls the page there, animated (animators end at once here)
		first.scrollTo = 300;
		page.reloadChapter();
		finish(page);
		// 2500 ms of idle time lets the animated scroll to 300 finish. An empty
		// PropertyValuesHolder log shows that the animator found the property it animates.
		Host.idle(2500);
		assertEquals(300, page.getScrollY());
		assertTrue(ShadowLog.getLogsForTag("PropertyValuesHolder").isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void freehandStrokeIsRedrawnOnceWhereItIs() {
		FreehandPath path = new FreehandPath();
		path.addPoint(100, 200, 0);
		path.addPoint(150, 260, 1);
		// Attaching the path to a shape moves it into the shape's coordinates. The points
		// (100,200) and (150,260) become bounds from (5,5) to (55,65): the 50 by 60 stroke inset
		// by 5 px.
		new FreehandShape(publi).setPath(path);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
		// Drawn twice, the path is moved only once, so its bounds do not shift again.
		path.reDraw(canvas);
		path.reDraw(canvas);
		RectF bounds = new RectF();
		path.getPath().computeBounds(bounds, true);
		assertEquals(new RectF(5, 5, 55, 65), bounds);
	}

	@Test
	public void bookmarkSavedWithoutIdKeepsItsDate() throws Exception {
		Element saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<shape top='1' left='2' width='3' height='4' color='-1' type='bookmark' created='1700000000000'/>"))).getDocumentElement();
		// Loaded from an element with no bookmark id, the bookmark gets id 0 but keeps its created
		// attribute as the date.
		Bookmark bookmark = new Bookmark(publi, 7);
		bookmark.loadSettings(saved);
		assertEquals(0, bookmark.getBookmarkID());
		assertEquals(1700000000000L, bookmark.getCreated());
	}
}
