/*
 * Exercises the library screen against the HTTP server started from stubs/server: each test starts
 * Publi through Host.start, reads the shelf as book ids with shelf, and counts requests by lines
 * in the server's log through serverLog, comparing counts before and after an action. A slow
 * network is simulated by holdNetwork, which parks a task on AsyncTask's serial executor so
 * requests queued behind it wait until the returned latch is released; the tests release it in a
 * finally block so later waits are not stuck. Category and phone-filter choices are static fields
 * of Publi, which resetChoices restores after each test.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnelia.publi.Utils.ImageLoader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The library screen's jobs (issue 6, jobs 1-7), each from Publi as Host.start() brings it up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class LibraryJobsTest {
	/**
	 * The full feed in shelf order; tests compare shelf(publi) with it after reloads and after
	 * filters are cleared.
	 */
	static final List<Integer> FEED = Arrays.asList(101, 102, 104, 105, 106, 107, 108);

	@After
	public void resetChoices() {
		// These are static, so resetting them after each test keeps one test's category or phone
		// filter from shaping another test's shelf.
		Publi.currentCategoryID = 0;
		Publi.selectedCategories.clear();
		Publi.category_mobileSwitcherState = "2";
	}

	@Test
	public void job1_splashThenShelfOnline_cachedFeedAndStoredBooksOffline() throws Exception {
		Publi online = Host.start();
		assertEquals(FEED, shelf(online));
		assertEquals("7 publications", header(online).getText().toString());
		// Covers load asynchronously; the wait ends once cell 101 shows a 120 px wide bitmap.
		Host.waitFor(() -> cover(Host.cell(online, 101).thumbnail.getDrawable()) == 120);
		// Ribbons are compared by the resource id their drawable was created from, read through
		// Robolectric's drawable shadow.
		assertEquals(R.drawable.library_ribbon_red, ribbon(online, 101));
		assertEquals(R.drawable.library_ribbon_locked, ribbon(online, 108));
		assertEquals(View.VISIBLE, Host.cell(online, 107).ribbonGray.getVisibility());

		// a downloaded book the feed no longer lists, then the network goes away
		new File(online.getExternalFilesDir(null), "departments/1/199/content").mkdirs();
		// A folder under departments/1/199 in external files plus a settings.xml in internal files
		// make up a stored book 199 that the feed does not list; its name comes from the settings
		// file.
		write(new File(online.getFilesDir(), "files/199/settings.xml"), "<settings><name>Kept book</name><version>1</version></settings>");
		// With no active network info the app treats the device as offline.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// API request count before the offline start; the equality at the end shows that start
		// made no API calls.
		int calls = serverLog("GET /api/");
		// Built directly instead of through Host.start so the splash stage can be seen: right
		// after setup the shelf view does not exist yet.
		Publi offline = Robolectric.buildActivity(Publi.class).setup().get();
		assertNull(offline.findViewById(R.id.library_books_container));
		// 4000 ms of looper time passes the splash screen, as Host.start does.
		Host.idle(4000);
		Host.waitFor(() -> Host.shelf(offline).getChildCount() > 2);
		// Offline, the shelf still shows the cached feed, and the toast gives the no-network
		// message.
		assertEquals(FEED, shelf(offline));
		assertEquals(offline.getString(R.string.err_no_net), ShadowToast.getTextOfLatestToast());
		// bottomButton clicks the text view's parent; "my library" then lists only the stored book
		// 199.
		bottomButton(offline, R.id.text_lib).performClick();
		assertEquals(Arrays.asList(199), shelf(offline));
		assertEquals("Kept book", offline.library.getBookByID(199).getName());
		assertEquals(calls, serverLog("GET /api/"));
	}

	@Test
	public void job2_pullDownAndReloadButtonAskTheServerAgain() throws Exception {
		Publi publi = Host.start();
		// Counts taken before the pull-down, so the later checks measure only the requests it
		// causes.
		int feeds = serverLog("GET /api/publications"), covers = serverLog("GET /cover/");
		Book before = publi.library.getBookByID(101);
		pullDown(publi.findViewById(R.id.library_pull_down_to_refresh_container));
		View animation = publi.findViewById(R.id.library_reload_animation);
		assertEquals(View.VISIBLE, animation.getVisibility());
		Host.waitFor(() -> animation.getVisibility() == View.GONE);
		assertEquals(feeds + 1, serverLog("GET /api/publications"));
		// A reload replaces the Book objects, so the same id now maps to a new instance.
		assertNotSame(before, publi.library.getBookByID(101));
		assertEquals(FEED, shelf(publi));

		publi.findViewById(R.id.library_department_switch).performClick();
		// The department switch also reloads: a second feed request, and covers are fetched again
		// for every feed book.
		Host.waitFor(() -> animation.getVisibility() == View.GONE && serverLog("GET /cover/") >= covers + FEED.size());
		assertEquals(feeds + 2, serverLog("GET /api/publications"));
	}

	@Test
	public void job3_myLibraryHoldsTheDownloadedBooks() throws Exception {
		Publi publi = Host.start();
		// Only book 104 is stored, so "my library" must list just that one, with the singular
		// header.
		Host.download(publi, 104);
		bottomButton(publi, R.id.text_lib).performClick();
		assertEquals(Arrays.asList(104), shelf(publi));
		assertEquals("1 publication", header(publi).getText().toString());
		assertEquals(publi.getColor(R.color.library_bottom_button_active), ((TextView) publi.findViewById(R.id.text_lib)).getCurrentTextColor());
		bottomButton(publi, R.id.text_pub).performClick();
		assertEquals(FEED, shelf(publi));

		// Signing in reloads the library for that user; my library still lists only 104.
		Host.signIn(publi, "reader", "reader123"); // paid 108 was never bought
		bottomButton(publi, R.id.text_lib).performClick();
		assertEquals(Arrays.asList(104), shelf(publi));
	}

	@Test
	@Config(qualifiers = "w411dp-h731dp-xhdpi")
	public void job4_categoriesPopupFiltersTheShelf() throws Exception {
		Publi publi = Host.start();
		// Counts come from Publi.categories, the subcategory books counts Publi keeps.
		assertEquals(3, count("Novels"));
		assertEquals(1, count("Physics"));
		ListView list = openCategories(publi);
		assertEquals(Arrays.asList("All", "Free", "Paid", "Demos", "Literature", "    Novels", "    Short stories",
				"Science", "    Physics", "    Biology", "Interactive"), rows(list));
		EditText search = AdvancedPopupMenu.instance.getContentView().findViewById(R.id.library_categories_search);
		// Search ignores case and accents: "PHÝS" keeps Physics with its parent Science, and the
		// four top rows always stay.
		search.setText("PHÝS");
		assertEquals(Arrays.asList("All", "Free", "Paid", "Demos", "Science", "    Physics"), rows(list));
		search.setText("");
		// Rows are chosen by their exact text, indentation included; the header then shows the
		// name without it.
		choose(list, "    Novels");
		assertEquals(Arrays.asList(101, 108), shelf(publi));
		assertEquals("Novels", ((TextView) publi.findViewById(R.id.library_categories_text)).getText().toString());
		choose(openCategories(publi), "Paid");
		assertEquals(Arrays.asList(108), shelf(publi));

		// on a phone: show only the publications made for phones, then all again
		choose(openCategories(publi), "All");
		openCategories(publi);
		// The tablet button narrows the shelf to 104 to 107 and the mobile button restores the
		// full feed; the 300 ms idles let each change reach the shelf.
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.tablet).performClick();
		Host.idle(300);
		assertEquals(Arrays.asList(104, 105, 106, 107), shelf(publi));
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.mobile).performClick();
		Host.idle(300);
		assertEquals(FEED, shelf(publi));
	}

	@Test
	public void job5_searchByNameAndTagsIgnoringAccents() throws Exception {
		Publi publi = Host.start();
		// The search field lives in the shelf's header row at adapter position 0.
		EditText field = Host.shelf(publi).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_search);
		// Matching folds case and accents and covers names and tags: "NÓVEL" finds 101 and 108,
		// "líght" also finds 104.
		field.setText("NÓVEL");
		assertEquals(Arrays.asList(101, 108), shelf(publi));
		assertEquals("2 publications", header(publi).getText().toString());
		field.setText("líght");
		assertEquals(Arrays.asList(101, 104, 108), shelf(publi));
		Host.shelf(publi).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_reset).performClick();
		assertEquals(FEED, shelf(publi));
	}

	@Test
	public void job6_detailPopupShowsTheBookAndItsButtons() throws Exception {
		Publi publi = Host.start();
		// Book 108 is paid and not bought, so its popup offers only buy and demo download.
		Dialog popup = Host.popup(publi, 108);
		assertEquals("Northern Lights", ((TextView) popup.findViewById(R.id.textTitle)).getText().toString());
		assertTrue(((TextView) popup.findViewById(R.id.textDesc)).getText().toString().contains("Price: 149,-"));
		assertTrue(((TextView) popup.findViewById(R.id.textAnnotation)).getText().length() > 0);
		Host.waitFor(() -> cover(((ImageView) popup.findViewById(R.id.image)).getDrawable()) == 120);
		assertEquals(Arrays.asList(R.id.btn_book_buy, R.id.btn_demo_download), buttons(popup));
		popup.findViewById(R.id.btn_demo_download).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The demo confirmation asks with the book's name plus "(demo)"; the negative button
		// dismisses it without downloading.
		assertEquals("Northern Lights (demo)?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Free book 101 not yet stored offers download alone.
		assertEquals(Arrays.asList(R.id.btn_book_download), buttons(Host.popup(publi, 101)));
	}

	@Test
	public void job7_downloadsQueueUnpackDecryptIndexAndCancel() throws Exception {
		Publi publi = Host.start();
		// Request count for 104's content before the downloads, compared at the end.
		int transfers = serverLog("GET /content/104");
		List<String> progress = new ArrayList<>();
		((TextView) publi.findViewById(R.id.library_progressbar_text)).addTextChangedListener(recorder(progress));
		// Holding the network keeps the first download running, so the next two wait in the queue
		// while the test looks at them.
		CountDownLatch network = holdNetwork();
		try {
			Host.startDownload(publi, 104);
			Host.startDownload(publi, 101);
			Host.startDownload(publi, 105);
			assertEquals(R.drawable.library_ribbon_orange, ribbon(publi, 105));
			// Book.bookBeingDonwloaded is the one download under way; while it is, 105 already
			// carries the orange ribbon.
			assertEquals(104, Book.bookBeingDonwloaded.getID()); // the others wait in the queue
			Dialog popup = Host.popup(publi, 104);
			assertEquals(Arrays.asList(R.id.btn_cancel_download), buttons(popup));
			popup.findViewById(R.id.btn_cancel_download).performClick();
			// The cancel confirmation is answered with its negative button; the checks below show
			// 104 ends not stored and its content never requested.
			Host.press(AlertDialog.BUTTON_NEGATIVE);
		} finally {
			// Released in finally so queued work is not stuck up to the 30 s latch limit if an
			// assertion fails.
			network.countDown();
		}
		Book book = publi.library.getBookByID(101), encrypted = publi.library.getBookByID(105);
		// Waits until 101 and 105 are stored and 101 has rows in the search cache table.
		Host.waitFor(() -> book.getState() == 1 && encrypted.getState() == 1 && indexed(publi, 101) > 0);
		assertEquals(0, publi.library.getBookByID(104).getState());
		assertTrue(!publi.library.getBookByID(104).getContentFile().exists());
		assertEquals(transfers, serverLog("GET /content/104"));
		// 101 was unpacked: its table of contents script exists under content/inc.
		assertTrue(new File(book.getDirectory(), "content/inc/toc.js").exists());
		assertTrue(progress.contains("The Lighthouse Keeper: 100 %"));
		assertTrue(progress.contains(publi.getString(R.string.dowload_prepare)));
		byte[] pdf = Files.readAllBytes(encrypted.getContentFile().toPath());
		// 105 is encrypted; the stored file starts with "%PDF", so it was decrypted before being
		// saved.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
		assertEquals(R.drawable.library_ribbon_green, ribbon(publi, 101));
	}

	// ---- faults in the rules the jobs rest on

	@Test
	public void aRefreshRunningMakesLaterRefreshesDoNothing() throws Exception {
		Publi publi = Host.start();
		int feeds = serverLog("GET /api/publications");
		CountDownLatch network = holdNetwork();
		try {
			pullDown(publi.findViewById(R.id.library_pull_down_to_refresh_container));
			// Both refreshes start while the network is held; only one feed request is counted, so
			// the second did nothing while the first ran.
			publi.findViewById(R.id.library_department_switch).performClick();
		} finally {
			network.countDown();
		}
		Host.waitFor(() -> publi.findViewById(R.id.library_reload_animation).getVisibility() == View.GONE);
		assertEquals(feeds + 1, serverLog("GET /api/publications"));
	}

	@Test
	public void aRefreshDuringADownloadKeepsTheDownloadOnTheShelf() throws Exception {
		Publi publi = Host.start();
		CountDownLatch network = holdNetwork();
		try {
			pullDown(publi.findViewById(R.id.library_pull_down_to_refresh_container));
			Host.startDownload(publi, 101);
		} finally {
			network.countDown();
		}
		// Waits for the download and the reload both to end; 101 must still be stored with the
		// green ribbon after the shelf was rebuilt.
		Host.waitFor(() -> Book.bookBeingDonwloaded == null && publi.findViewById(R.id.library_reload_animation).getVisibility() == View.GONE);
		assertEquals(1, publi.library.getBookByID(101).getState());
		assertEquals(R.drawable.library_ribbon_green, ribbon(publi, 101));
	}

	@Test
	public void aBigBookWithoutRoomGetsTheNoRoomAlert() throws Exception {
		Publi publi = Host.start();
		Book book = publi.library.getBookByID(101);
		book.fileSize = 1_000_000_000; // unpacking needs 3 GB
		Files.delete(book.getDirectory().toPath()); // a missing folder has no usable space
		Host.startDownload(publi, 101);
		// The no-room alert appears at once, before any transfer, and the book stays not stored
		// (state 0).
		assertEquals(publi.getString(R.string.alert_noroom_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(0, book.getState());
	}

	/** Covers come through ImageLoader: the last request for a cell wins, and a cached file gone before its turn ends the load. */
	@Test
	public void coverLoadsEndWithTheLastRequestAndSurviveAGoneFile() {
		Host.idle(0); // Host has the stand-in's certificate trusted
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor holds AsyncTask work until runNext or runAll, so the test decides
		// when each background step runs.
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			Context context = RuntimeEnvironment.getApplication();
			ImageLoader loader = ImageLoader.with(context);
			String cover = context.getString(R.string.api_url) + "/cover/%d.png?loader";
			// Clearing every cache for the four covers makes each first load go to the network.
			for (int id : new int[] {101, 102, 104, 105}) loader.load(String.format(cover, id)).clearCache(ImageLoader.CACHE_ALL);
			ImageView first = new ImageView(context), cell = new ImageView(context);
			loader.load(String.format(cover, 104)).into(first);
			background.runAll();
			Host.idle(0);
			// The cell gets 101, then 102 while 101's picture is still on its way, then 104 from
			// memory; after everything runs, the cell must show the same drawable as first, so the
			// last request wins.
			loader.load(String.format(cover, 101)).into(cell);
			background.runNext(); // downloaded; the picture is still on its way to the main thread
			loader.load(String.format(cover, 102)).into(cell);
			Host.idle(0);
			loader.load(String.format(cover, 104)).into(cell); // from the memory cache
			background.runAll();
			Host.idle(0);
			assertSame(first.getDrawable(), cell.getDrawable());

			loader.load(String.format(cover, 105)).into(first);
			background.runAll();
			Host.idle(0);
			// 105 is on file but not in memory, its load from file is queued, then the file is
			// deleted before the load runs; the progress indicator must still end GONE.
			loader.load(String.format(cover, 105)).clearCache(ImageLoader.CACHE_MEMORY);
			View progress = new View(context);
			loader.load(String.format(cover, 105)).progressIndicator(progress).into(cell); // from the file
			loader.load(String.format(cover, 105)).clearCache(ImageLoader.CACHE_FILE);
			background.runAll();
			Host.idle(0);
			assertEquals(View.GONE, progress.getVisibility());
		} finally {
			// Restores AsyncTask's executor even on failure, so later tests run their tasks
			// normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void anExtraLargeScreenIsATablet() {
		// Only the xlarge qualifier matters here, so a plain Activity is enough to measure.
		assertTrue(Helper.isTablet(Robolectric.buildActivity(Activity.class).setup().get()));
	}

	// ---- helpers

	static List<Integer> shelf(Publi publi) {
		List<Integer> ids = new ArrayList<>();
		// The adapter's books list in display order; header rows are not in it.
		for (Book book : ((LibraryAdapter) Host.shelf(publi).getAdapter()).books) ids.add(book.getID());
		return ids;
	}

	static TextView header(Publi publi) {
		// Row 0 of the shelf is the header with the search field and the result count.
		return Host.shelf(publi).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_search_result);
	}

	static int ribbon(Publi publi, int id) {
		return shadowOf(Host.cell(publi, id).ribbon.getDrawable()).getCreatedFromResId();
	}

	/** width of a loaded cover's bitmap (the stand-in's covers are 120 px wide) */
	static int cover(Drawable drawable) {
		// 0 for anything but a bitmap keeps waitFor polling until the cover has loaded.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	static View bottomButton(Publi publi, int text) {
		return (View) publi.findViewById(text).getParent();
	}

	static List<Integer> buttons(Dialog popup) {
		List<Integer> shown = new ArrayList<>();
		// The result follows this fixed order, not the layout's; findViewById finds a button that
		// is present but hidden too, so only buttons left out of the popup are missing.
		for (int id : new int[] {R.id.btn_book_buy, R.id.btn_book_download, R.id.btn_book_update, R.id.btn_book_delete, R.id.btn_book_open,
				R.id.btn_demo_download, R.id.btn_demo_update, R.id.btn_demo_open, R.id.btn_demo_delete, R.id.btn_cancel_download}) {
			if (popup.findViewById(id) != null) shown.add(id);
		}
		return shown;
	}

	static ListView openCategories(Publi publi) {
		publi.findViewById(R.id.library_categories).performClick();
		return AdvancedPopupMenu.instance.getContentView().findViewById(R.id.categories_list);
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row is a TextView whose text keeps the four-space indentation of subcategories.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	static void choose(ListView list, String row) {
		// Looked up by exact text; a missing row gives -1.
		int i = rows(list).indexOf(row);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** the books count Publi gives a subcategory */
	static int count(String category) throws Exception {
		for (int i = 0; i < Publi.categories.length(); i++) {
			JSONArray subs = Publi.categories.getJSONObject(i).getJSONArray("subcategories");
			for (int j = 0; j < subs.length(); j++) {
				if (subs.getJSONObject(j).getString("name").equals(category)) return subs.getJSONObject(j).getInt("booksCount");
			}
		}
		// -1 when no subcategory has that name.
		return -1;
	}

	/**
	 * The pull-down: the listener Library set on the SwipeRefreshLayout (under Robolectric a drawn
	 * gesture starts the spinner, but its view animation never ends, which is what calls the listener).
	 */
	static void pullDown(View swipe) throws Exception {
		// SwipeRefreshLayout keeps its listener in a private field, read by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	/** Holds AsyncTask's serial executor (server requests, downloads) until released: a slow network. */
	static CountDownLatch holdNetwork() {
		CountDownLatch latch = new CountDownLatch(1);
		// The serial executor runs one task at a time, so everything submitted after this task
		// waits for the latch.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				// The 30 s cap matches Host.waitFor's limit, so a latch left unreleased ends on
				// its own.
				latch.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		return latch;
	}

	static int indexed(Publi publi, int bookId) {
		// Opens the app's database separately and read-only, so the app's own connection is left
		// alone.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(publi.getDatabasePath("db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT book_id FROM cache", null)) {
			int n = 0;
			while (c.moveToNext()) {
				// Counts the cache rows for the book in Java rather than with a WHERE clause.
				if (c.getInt(0) == bookId) n++;
			}
			return n;
		} finally {
			db.close();
		}
	}

	static TextWatcher recorder(List<String> texts) {
		return new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Only the full text after each change is kept, one entry per change.
				texts.add(s.toString());
			}
		};
	}

	/** lines of the stand-in server's request log that start with the given method and path */
	static int serverLog(String request) {
		try {
			// Re-reads the whole log each call, so the count includes requests from earlier tests;
			// callers compare differences, never absolute numbers.
			return (int) Files.readAllLines(new File("stubs/server/work/server.log").toPath()).stream().filter(l -> l.startsWith(request)).count();
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static void write(File file, String text) throws Exception {
		// Creates missing parent folders before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
