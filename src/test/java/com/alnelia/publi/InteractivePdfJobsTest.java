/*
 * Drives the interactive PDF reader end to end under Robolectric: each test starts the app through
 * Host.start, gets book 106 stored and opened with open106, then reaches elements through page and
 * el, which wait until a page's element container holds as many children as the book's settings
 * list for that page. Answers are checked both on the live views and in content/ccpdf.json, read
 * by saved and polled by waitSaved because the file is written off the test thread. popupList and
 * choose work only while an AdvancedPopupMenu is open, since they read its static instance.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alnelia.publi.pdf.PDFPageView;
import com.alnelia.publi.pdf.PDFReaderView;
import com.alnelia.publi.pdf.ccPDF.ccElement;
import com.alnelia.publi.pdf.ccPDF.ccElementFactory;
import com.alnelia.publi.pdf.ccPDF.ccPage;
import com.alnelia.publi.pdf.ccPDF.elements.ccEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/**
 * Issue 8, jobs 5-8: the interactive PDF (book 106 of the stand-in), downloaded and opened through
 * the library's detail popup, its elements built over the pages, answered, evaluated, erased, and
 * its contents menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class InteractivePdfJobsTest {

	/**
	 * Runs before each test so every media source an element plays reports a 1000 ms duration and
	 * prepares with no delay; the isPlaying checks in job5 need a player that gets prepared.
	 */
	@Before
	public void media() {
		// Robolectric's MediaPlayer plays any file for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Downloads book 106 through its detail popup if needed, opens it the same way, returns page 1. */
	static ccPage open106(Publi publi) {
		// State 1 is the stored state Host.download waits for; checking it first skips a second
		// download, e.g. when job6 starts Publi again and the book from the first start is still
		// on disk.
		if (publi.library.getBookByID(106).getState() != 1) Host.download(publi, 106);
		Host.open(publi, 106);
		return page(publi, 0);
	}

	/** Shows the page (0-based) and waits until all its elements are built. */
	static ccPage page(Publi publi, int index) {
		PDFReaderView reader = publi.browser.getPDFView();
		// The page is only switched when another one is shown, so the wait below covers both a
		// page just requested and one already on screen.
		if (reader.getDisplayedViewIndex() != index) reader.setDisplayedViewIndex(index);
		// The "pages" object is keyed by 1-based page numbers as strings, so index 0 reads key
		// "1"; the length of that array is how many elements the page must end up with.
		int count = pages(publi).optJSONArray("" + (index + 1)).length();
		// A lower child count means elements are still being added, so the poll goes on until the
		// displayed view is a PDFPageView and its ccPage holds exactly that count.
		Host.waitFor(() -> reader.getDisplayedView() instanceof PDFPageView
				&& ((PDFPageView) reader.getDisplayedView()).getCcPDFContainer().getChildCount() == count);
		// Gives the main looper 300 ms more so work the new elements post settles before the test
		// reads or taps them.
		Host.idle(300);
		return ((PDFPageView) reader.getDisplayedView()).getCcPDFContainer();
	}

	static JSONObject pages(Publi publi) {
		// optJSONObject yields null when the settings have no "pages" key.
		return publi.browser.getCurrentBook().getCCSettings().optJSONObject("pages");
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T el(ccPage page, int id) {
		// Only direct children that are ccElements are matched, and by the numeric id in their
		// settings rather than the Android view id; the unchecked cast means a wrong expected type
		// shows up as a ClassCastException at the caller.
		for (int i = 0; i < page.getChildCount(); i++) {
			View v = page.getChildAt(i);
			if (v instanceof ccElement && ((ccElement) v).getSettings().id == id) return (T) v;
		}
		// A missing element becomes a test failure that names the id.
		throw new AssertionError("no element " + id);
	}

	/** The element's object as saved in the book's content/ccpdf.json. */
	static JSONObject saved(Book book, int page, int id) throws Exception {
		// The file is read fresh on each call, so the result is what the app last wrote, not the
		// in-memory settings.
		File file = new File(book.getDirectory(), "content/ccpdf.json");
		// The page argument is 1-based like the file's keys: saved(book, 1, 11) reads element 11
		// of the first page.
		JSONArray elements = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject("pages").getJSONArray("" + page);
		for (int i = 0; i < elements.length(); i++) {
			if (elements.getJSONObject(i).getInt("id") == id) return elements.getJSONObject(i);
		}
		throw new AssertionError("no element " + id);
	}

	/** Waits until content/ccpdf.json holds the element's key with this value (null: without the key). */
	static void waitSaved(Book book, int page, int id, String key, Object value) {
		// Comparing string forms lets an Integer expectation match whatever number type the parsed
		// JSON holds; for a null expectation opt returns null on a missing key and both sides read
		// "null", so the wait ends once the key is gone.
		Host.waitFor(() -> {
			try {
				return String.valueOf(value).equals(String.valueOf(saved(book, page, id).opt(key)));
			} catch (Exception e) {
				// A half-written file makes parsing or the lookup throw; that counts as not saved
				// yet, so polling continues until Host.waitFor's 30 s limit.
				return false; // being written
			}
		});
	}

	static ListView popupList() {
		// Needs a popup menu to be open; job8 shows the instance is null again once a row is
		// chosen.
		return AdvancedPopupMenu.instance.getContentView().findViewById(R.id.categories_list);
	}

	/** Taps row i of the open popup list. */
	static void choose(int i) {
		ListView list = popupList();
		// A fresh row view is built through the adapter and i is passed as both position and id,
		// as the list's item-click listener receives them.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void job5_openBuildsEveryElementOverItsPage() throws Exception {
		Publi publi = Host.start();
		ccPage p1 = open106(publi);
		// The ccPage container sits directly inside the PDFPageView, so elements move with the
		// rendered page.
		assertTrue(p1.getParent() instanceof PDFPageView);
		assertEquals("7 + 5 =", ((TextView) el(p1, 1)).getText().toString());
		assertEquals("?", ((TextView) el(p1, 11)).getHint().toString());
		assertEquals("colour?", ((TextView) ((ViewGroup) el(p1, 13)).getChildAt(1)).getText().toString());
		assertEquals(2, ((ViewGroup) el(p1, 14)).getChildCount());
		assertEquals(3, ((ViewGroup) el(p1, 15)).getChildCount());
		assertEquals("Check", ((TextView) el(p1, 16)).getText().toString());
		// frames are percent of the page: the text starts at 10 % x 20 %
		View text = el(p1, 1);
		// x 10 % of the page gives width / 10 and y 20 % gives height / 5; the 1 px delta allows
		// for rounding.
		assertEquals(p1.getWidth() / 10, text.getLeft(), 1);
		assertEquals(p1.getHeight() / 5, text.getTop(), 1);
		int w = p1.getWidth(), h = p1.getHeight();
		// Laying the page out at double size stands for zooming; the font size must then match
		// ccPage.calculateFontSizeInPx for the element, and the original bounds are restored so
		// later steps see the normal layout.
		p1.layout(0, 0, w * 2, h * 2); // zoomed in: the text grows with its box
		assertEquals(ccPage.calculateFontSizeInPx(((ccElement) text).getSettings()), ((TextView) text).getTextSize(), 0.01f);
		p1.layout(0, 0, w, h);

		ccPage p2 = page(publi, 1);
		// The image element loads its bitmap asynchronously, so the test waits for a
		// BitmapDrawable before going on.
		Host.waitFor(() -> ((ImageView) el(p2, 21)).getDrawable() instanceof BitmapDrawable);
		// Element 22 plays through ccPage's shared current media player, which the next line
		// inspects.
		el(p2, 22).performClick();
		assertTrue(ccPage.getCurrentMediaPlayer().isPlaying());

		ViewGroup video = el(p2, 23);
		video.findViewById(R.id.cc_play_btn).performClick();
		// Lets the work posted by the play click run before the player is checked.
		Host.idle(0);
		assertTrue(ccPage.getCurrentMediaPlayer().isPlaying());
		video.findViewById(R.id.cc_fullscreen_btn).performClick();
		View fullscreen = publi.findViewById(R.id.fullscreen_video_wrapper);
		assertEquals(View.VISIBLE, fullscreen.getVisibility());
		// Back from fullscreen hides the wrapper and shows the book browser container again, as
		// the next two checks require.
		publi.onBackPressed();
		assertEquals(View.GONE, fullscreen.getVisibility());
		assertEquals(View.VISIBLE, publi.findViewById(R.id.book_browser_container).getVisibility());

		// the second video back from fullscreen, playing there: its own play button goes
		ViewGroup second = el(p2, 26);
		second.findViewById(R.id.cc_play_btn).performClick();
		Host.idle(0);
		second.findViewById(R.id.cc_fullscreen_btn).performClick();
		// The fullscreen VideoView is the first child of a holder that is itself the first child
		// of fullscreen_video_view.
		ViewGroup holder = (ViewGroup) ((ViewGroup) publi.findViewById(R.id.fullscreen_video_view)).getChildAt(0);
		((VideoView) holder.getChildAt(0)).start();
		publi.onBackPressed();
		// The second video keeps playing from its fullscreen state, so its inline play button
		// stays hidden while the first video's shows again.
		assertEquals(View.GONE, second.findViewById(R.id.cc_play_btn).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.cc_play_btn).getVisibility());

		// a background over the whole frame is fitted to the element's box
		View whole = (View) ccElementFactory.createElement(publi, publi.browser.getCurrentBook(), p2, new JSONObject(
				"{\"type\": 8, \"id\": 27, \"backgroundFileId\": 2, \"frame\": {\"origin\": {\"x\": 0, \"y\": 0}, \"size\": {\"width\": 100, \"height\": 100}}}"));
		// An element built directly with a 0,0 to 100,100 frame covers the whole page; its
		// background arrives asynchronously and must be scaled to the page width, within 1 px.
		Host.waitFor(() -> whole.getBackground() instanceof BitmapDrawable);
		assertEquals(p2.getWidth(), ((BitmapDrawable) whole.getBackground()).getBitmap().getWidth(), 1);

		el(p2, 24).performClick();
		Intent view = shadowOf(publi).getNextStartedActivity();
		assertEquals("content", view.getData().getScheme());
		assertTrue(view.getData().getPath().endsWith("/content/image/scan.png"));
		assertEquals("image/*", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void job6_answersAreEvaluatedSavedAndComeBack() throws Exception {
		Publi publi = Host.start();
		ccPage p = open106(publi);
		Book book = publi.browser.getCurrentBook();
		// Tapping text field 11 opens ccPage's floating editor; typed characters go into its first
		// child EditText, not into the element itself.
		el(p, 11).performClick();
		EditText typing = (EditText) ccPage.floatingEditText.getChildAt(0);
		typing.append("1");
		typing.append("2");
		// Element 12 takes input from the numpad menu instead; the 200 ms idle lets that menu
		// appear before its keys are tapped.
		el(p, 12).performClick();
		Host.idle(200);
		View pad = ccEditText.numpadMenu.getContentView();
		// a lone 0 gives way to the next digit; a second comma is refused
		for (int key : new int[] {R.id.numpad_0, R.id.numpad_3, R.id.numpad_comma, R.id.numpad_5, R.id.numpad_comma}) {
			// Keys 0, 3, comma, 5, comma end up as "3,5", which the saved value checked below
			// confirms.
			pad.findViewById(key).performClick();
		}
		el(p, 13).performClick();
		// Row 1 of dropdown 13 is saved as value 1 and shows as "green" after the reload.
		choose(1);
		((ViewGroup) el(p, 14)).getChildAt(1).performClick();
		((ViewGroup) el(p, 15)).getChildAt(0).performClick();
		((ViewGroup) el(p, 15)).getChildAt(2).performClick();
		// Element 16 evaluates the page, setting validation on each answerable element.
		el(p, 16).performClick();

		int[] ids = {11, 12, 13, 14, 15};
		// Validation 1 marks a right answer and -1 a wrong one; of the five, only radio group 14
		// is wrong.
		int[] marks = {1, 1, 1, -1, 1}; // "no" is the wrong radio
		for (int i = 0; i < ids.length; i++) {
			assertEquals("element " + ids[i], marks[i], ((ccElement) el(p, ids[i])).getSettings().validation);
			// Each mark must also reach content/ccpdf.json for page 1, which is written after the
			// views change.
			waitSaved(book, 1, ids[i], "validation", marks[i]);
		}
		assertEquals("12", saved(book, 1, 11).getString("value"));
		assertEquals("3,5", saved(book, 1, 12).getString("value"));
		assertEquals(1, saved(book, 1, 13).getInt("value"));
		// The checkbox group saves its selected indices joined by "|": boxes 0 and 2 give "0|2".
		assertEquals("0|2", saved(book, 1, 15).getString("value"));

		// After closing the book, a new Publi opens it again, so every value checked below comes
		// back from the saved file.
		publi.onBackPressed(); // closes the book
		Publi again = Host.start();
		p = open106(again);
		assertEquals("12", ((TextView) el(p, 11)).getText().toString());
		assertEquals("3,5", ((TextView) el(p, 12)).getText().toString());
		assertEquals("green", ((TextView) ((ViewGroup) el(p, 13)).getChildAt(1)).getText().toString());
		assertTrue(((ViewGroup) el(p, 14)).getChildAt(1).isSelected());
		ViewGroup boxes = el(p, 15);
		assertTrue(boxes.getChildAt(0).isSelected() && !boxes.getChildAt(1).isSelected() && boxes.getChildAt(2).isSelected());
		// The validation mark comes back along with the answer itself.
		assertEquals(-1, ((ccElement) el(p, 14)).getSettings().validation);
	}

	@Test
	public void job7_eraserDeletesThePagesOrTheBooksAnswersOnceConfirmed() throws Exception {
		Publi publi = Host.start();
		ccPage p = open106(publi);
		Book book = publi.browser.getCurrentBook();
		ViewGroup radios = el(p, 14);
		el(p, 13).performClick();
		choose(0);
		radios.getChildAt(0).performClick();
		el(p, 16).performClick();
		waitSaved(book, 1, 14, "validation", 1);
		el(p, 11).performClick();
		((EditText) ccPage.floatingEditText.getChildAt(0)).append("12"); // still being typed

		// The eraser asks first; positive erases the displayed page's answers and neutral the
		// whole book's.
		publi.toolSelected(publi.findViewById(R.id.ccpdf_eraser));
		assertTrue(radios.getChildAt(0).isSelected()); // nothing goes before the answer
		Host.press(AlertDialog.BUTTON_POSITIVE); // this page
		assertFalse(radios.getChildAt(0).isSelected());
		// The dropdown returns to its placeholder text.
		assertEquals("colour?", ((TextView) ((ViewGroup) el(p, 13)).getChildAt(1)).getText().toString());
		// Erasing removes the radio group's "value" key from the file, and the dropdown loses its
		// "validation" key too.
		waitSaved(book, 1, 14, "value", null);
		assertFalse(saved(book, 1, 13).has("validation"));
		el(p, 16).performClick(); // evaluating closes any open editor
		// The discarded "12" leaves field 11 empty once its editor is closed.
		assertEquals("", ((TextView) el(p, 11)).getText().toString());

		radios.getChildAt(0).performClick();
		waitSaved(book, 1, 14, "value", 0);
		// After erasing, a new answer is saved again while field 11 stays empty in the file.
		assertEquals("", saved(book, 1, 11).optString("value"));
		page(publi, 1);
		publi.toolSelected(publi.findViewById(R.id.ccpdf_eraser));
		// With page 2 displayed, erasing "this page" leaves page 1's new radio answer both on
		// screen and in the element's feed.
		Host.press(AlertDialog.BUTTON_POSITIVE); // "this page" is page 2 now
		assertTrue(radios.getChildAt(0).isSelected());
		assertEquals(0, ((ccElement) radios).getSettings().feed.getInt("value"));

		publi.toolSelected(publi.findViewById(R.id.ccpdf_eraser));
		Host.press(AlertDialog.BUTTON_NEUTRAL); // whole book
		// The neutral button erases every page, so page 1's radio value leaves the file and the
		// view.
		waitSaved(book, 1, 14, "value", null);
		assertFalse(radios.getChildAt(0).isSelected());
	}

	@Test
	public void job8_contentsMenuShowsPrintedPageNumbersAndGoesToThePage() {
		Publi publi = Host.start();
		open106(publi);
		publi.toolSelected(publi.findViewById(R.id.ccpdf_menu));
		ListView list = popupList();
		// The contents menu lists three rows; nested entries are indented with four spaces and
		// each tag is the printed page number, not the 0-based index.
		assertEquals(3, list.getAdapter().getCount());
		String[][] rows = {{"Exercises", "12"}, {"    Exercise 1: fill in", "12"}, {"Media", "13"}};
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.list_menu_item_text)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.list_menu_item_tag)).getText().toString());
		}
		// Choosing "Media" closes the popup and jumps to page index 1, which is also stored as the
		// book's lastChapter; that page holds six elements.
		choose(2);
		assertEquals(null, AdvancedPopupMenu.instance);
		assertEquals(1, publi.browser.getPDFView().getDisplayedViewIndex());
		assertEquals(1, publi.browser.getCurrentBook().lastChapter);
		assertEquals(6, page(publi, 1).getChildCount());
	}
}
