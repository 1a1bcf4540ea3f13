/*
 * Drives the reader's annotation tools under Robolectric on a fixed 800x1280 dp mdpi screen, where
 * one dp is one pixel, so the test's touch offsets map straight to coordinates. open() downloads a
 * book, opens it and fires the page's onPageFinished by hand, because the shadowed web view does
 * not run the page. Each test then uses the toolbar buttons to add notes, bookmarks, shapes,
 * shares or a video and checks three things: the chapter's shape list, each shape's parent view,
 * and the chapters.xml that saved() writes. popup() and AdvancedPopupMenu.instance give the latest
 * note editor and the latest menu.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Issue 7, jobs 5-9 and 11: notes, bookmarks, shapes, the notes dialog, sharing, fullscreen video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class AnnotationJobsTest {

	/** Downloads book id through its detail popup, opens it there, lets the first chapter finish loading. */
	static BookPage open(Publi publi, int id) {
		Host.download(publi, id);
		BookBrowser browser = Host.open(publi, id);
		BookPage page = browser.getCurrentPage();
		// The URL passed is the one the page last loaded, as the real page-finished callback would
		// pass it.
		page.getBookPageClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// The idle time lets delayed work after the load run before the test acts.
		Host.idle(3500);
		browser.toggleToolbars(); // a double tap opens the toolbars the load closed
		Host.idle(500);
		return page;
	}

	static PopupWindow popup() {
		// Note editors open as PopupWindows, so the latest one is the editor of the note just made
		// or tapped.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String saved(Book book) throws Exception {
		// Saving first makes chapters.xml reflect the shapes as they are now.
		book.saveSettings();
		return new String(Files.readAllBytes(new File(book.getDirectory(), "chapters.xml").toPath()), "UTF-8");
	}

	@Test
	public void notes() throws Exception {
		Publi publi = Host.start();
		BookPage page = open(publi, 101);
		publi.findViewById(R.id.note).performClick();
		// The note button adds a Note as the chapter's first shape, placed on the current page.
		Note note = (Note) page.getChapter().getShapes().get(0);
		assertSame(page, note.getParent());
		((EditText) popup().getContentView().findViewById(R.id.note_text)).setText("Lamp oil low");
		// Closing the editor is what copies the typed text into the note.
		popup().getContentView().findViewById(R.id.close_note).performClick();
		assertEquals("Lamp oil low", note.getNote());

		note.performClick(); // edit
		EditText text = popup().getContentView().findViewById(R.id.note_text);
		assertEquals("Lamp oil low", text.getText().toString());
		text.setText("Lamp oil refilled");
		popup().getContentView().findViewById(R.id.close_note).performClick();
		assertEquals("Lamp oil refilled", note.getNote());

		int left = note.getXCoord(), top = note.getYCoord(); // move: long press, then drag
		// Touches are relative to the note: down at (10,10) then up at (-30,110) is a move of
		// (-40,+100), matching the asserts below.
		Host.touch(note, MotionEvent.ACTION_DOWN, 10, 10);
		// Idling past the long-press timeout makes the following drag move the note.
		Host.idle(ViewConfiguration.getLongPressTimeout() + 100);
		Host.touch(note, MotionEvent.ACTION_MOVE, -30, 110);
		Host.touch(note, MotionEvent.ACTION_UP, -30, 110);
		assertEquals(left - 40, note.getXCoord());
		assertEquals(top + 100, note.getYCoord());
		// The moved position is saved as the top attribute.
		assertTrue(saved(page.getBrowser().getCurrentBook()).contains("top=\"" + (top + 100) + "\""));

		publi.findViewById(R.id.notes_bookmarks_detail).performClick(); // list
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.notes_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Lamp oil refilled", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_title)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		note.performClick(); // delete from its popup
		popup().getContentView().findViewById(R.id.delete_note).performClick();
		// The positive button confirms deleting the note; the note leaves both the chapter and its
		// page.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(page.getChapter().getShapes().isEmpty());
		assertNull(note.getParent());
	}

	@Test
	public void bookmarks() throws Exception {
		Publi publi = Host.start();
		BookPage page = open(publi, 101);
		BookBrowser browser = page.getBrowser();
		publi.findViewById(R.id.bookmark).performClick();
		// Index 2 is the third chapter; the slide needs idle time before getCurrentPage() is the
		// new page.
		browser.slideTo(browser.getCurrentBook().getChapters().get(2));
		Host.idle(1000);
		BookPage third = browser.getCurrentPage();
		assertNotSame(page, third);
		publi.findViewById(R.id.bookmark).performClick();
		// Bookmark ids count up across the book in the order made: the first chapter's is 1 and
		// the third's is 2.
		assertEquals(1, ((Bookmark) browser.getCurrentBook().getChapters().get(0).getShapes().get(0)).getBookmarkID());
		Bookmark second = (Bookmark) third.getChapter().getShapes().get(0);
		assertEquals(2, second.getBookmarkID());
		assertTrue(saved(browser.getCurrentBook()).contains("bookmarkID=\"2\""));

		publi.findViewById(R.id.notes_bookmarks_detail).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bookmarks_switch_btn).performClick();
		ListView list = dialog.findViewById(R.id.bookmarks_list);
		assertEquals(2, list.getAdapter().getCount());
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("Bookmark 2", ((TextView) item.findViewById(R.id.list_item_title)).getText().toString());
		// A long click on the second list row offers deleting that bookmark.
		list.getOnItemLongClickListener().onItemLongClick(list, item, 1, 1);
		// Here the negative button is "yes".
		Host.press(DialogInterface.BUTTON_NEGATIVE); // "yes"
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(third.getChapter().getShapes().isEmpty());
		assertNull(second.getParent());
	}

	@Test
	public void shapesAndFreehand() throws Exception {
		Publi publi = Host.start();
		BookPage page = open(publi, 101);
		publi.findViewById(R.id.shape).performClick();
		// The rectangle is added at once with its close button shown.
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.rectangle).performClick();
		Rectangle rect = (Rectangle) page.getChapter().getShapes().get(0);
		assertEquals(View.VISIBLE, rect.closeButton.getVisibility());
		int left = rect.getXCoord(), top = rect.getYCoord();
		// The drag starts on the move handle while the moves go to the rectangle itself; (0,0) to
		// (30,40) shifts it by 30 and 40.
		Host.touch(rect.moveArrows, MotionEvent.ACTION_DOWN, 0, 0); // drag by the move handle
		Host.touch(rect, MotionEvent.ACTION_MOVE, 30, 40);
		Host.touch(rect, MotionEvent.ACTION_UP, 30, 40);
		assertEquals(left + 30, rect.getXCoord());
		assertEquals(top + 40, rect.getYCoord());
		// The tap below runs with no parent page; the test only needs it to pass without throwing.
		rect.setParentPage(null); // as a chapter change leaves the going chapter's shapes on their page
		Host.touch(rect, MotionEvent.ACTION_DOWN, 5, 5);
		Host.touch(rect, MotionEvent.ACTION_UP, 5, 5);
		rect.setParentPage(page);

		publi.findViewById(R.id.shape).performClick();
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.elipse).performClick();
		assertEquals(2, page.getChapter().getShapes().size());

		publi.findViewById(R.id.shape).performClick();
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.freehand).performClick();
		// In freehand mode the shape button stays selected, so touches on the page draw a stroke.
		assertTrue(publi.findViewById(R.id.shape).isSelected());
		// Scrolling by 500 shows that stroke coordinates include the page's scroll.
		page.scrollTo(0, 500);
		Host.touch(page, MotionEvent.ACTION_DOWN, 100, 100);
		Host.touch(page, MotionEvent.ACTION_MOVE, 150, 130);
		Host.touch(page, MotionEvent.ACTION_UP, 200, 160);
		FreehandShape stroke = (FreehandShape) page.getChapter().getShapes().get(2);
		// The stroke's box is padded by 5 px: x 100 - 5 = 95, y 100 + 500 - 5 = 595, width (200 -
		// 100) + 2 * 5 = 110.
		assertEquals(95, stroke.getXCoord());
		assertEquals(595, stroke.getYCoord());
		assertEquals(110, stroke.getW());
		assertSame(page, stroke.getParent());
		String xml = saved(page.getBrowser().getCurrentBook());
		assertTrue(xml.contains("type=\"rectangle\"") && xml.contains("type=\"elipse\""));
		// Points are saved relative to the box: the last point gives x 200 - 95 = 105 and y 160 +
		// 500 - 595 = 65.
		assertTrue(xml.contains("<point type=\"1\" x=\"105\" y=\"65\"/>") || xml.contains("x=\"105\" y=\"65\""));

		// The close button deletes the rectangle from the chapter and detaches its view.
		rect.closeButton.performClick(); // delete
		assertFalse(page.getChapter().getShapes().contains(rect));
		assertNull(rect.getParent());
	}

	@Test
	public void notesAndBookmarksDialog() {
		Publi publi = Host.start();
		BookPage page = open(publi, 101);
		BookBrowser browser = page.getBrowser();
		Chapter first = page.getChapter(), third = browser.getCurrentBook().getChapters().get(2);
		publi.findViewById(R.id.notes_bookmarks_detail).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(R.id.notes_bookmarks_message);
		// With no notes, and no bookmarks after the switch, the dialog shows a message instead of
		// a list.
		assertEquals(publi.getString(R.string.msg_no_notes_error), message.getText().toString());
		dialog.findViewById(R.id.bookmarks_switch_btn).performClick();
		assertEquals(publi.getString(R.string.msg_no_bookmarks), message.getText().toString());
		dialog.dismiss();

		page.scrollTo(0, 3000); // a note far down the first chapter, a bookmark in the third
		publi.findViewById(R.id.note).performClick();
		// Closing the editor without text still keeps the note.
		popup().getContentView().findViewById(R.id.close_note).performClick();
		Note note = (Note) page.getChapter().getShapes().get(0);
		page.scrollTo(0, 0);
		browser.slideTo(third);
		Host.idle(1000);
		publi.findViewById(R.id.bookmark).performClick();
		browser.getCurrentPage().scrollTo(0, 0);

		publi.findViewById(R.id.notes_bookmarks_detail).performClick();
		dialog = ShadowDialog.getLatestDialog();
		ListView notes = dialog.findViewById(R.id.notes_list);
		assertEquals(View.VISIBLE, notes.getVisibility());
		assertEquals(1, notes.getAdapter().getCount());
		// Tapping a note slides back to its chapter and closes the dialog.
		notes.performItemClick(notes.getAdapter().getView(0, null, notes), 0, 0); // tap: back to the note, two chapters away
		Host.idle(1000);
		assertFalse(dialog.isShowing());
		BookPage shown = browser.getCurrentPage();
		assertSame(first, shown.getChapter());
		shown.getBookPageClient().onPageFinished(shown, shadowOf(shown).getLastLoadedUrl()); // the chapter was loaded anew
		Host.idle(2500);
		Point screen = new Point();
		publi.getWindowManager().getDefaultDisplay().getSize(screen);
		// The note is brought to the middle of the screen: scrollY equals the note's y minus half
		// the screen height.
		assertEquals(note.getYCoord() - screen.y / 2, shown.getScrollY());

		publi.findViewById(R.id.notes_bookmarks_detail).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bookmarks_switch_btn).performClick();
		ListView marks = dialog.findViewById(R.id.bookmarks_list);
		assertEquals(View.VISIBLE, marks.getVisibility());
		// Tapping the bookmark slides to the third chapter.
		marks.performItemClick(marks.getAdapter().getView(0, null, marks), 0, 0);
		Host.idle(1000);
		assertSame(third, browser.getCurrentPage().getChapter());

		publi.findViewById(R.id.notes_bookmarks_detail).performClick();
		notes = ShadowDialog.getLatestDialog().findViewById(R.id.notes_list);
		// A long press deletes even with a null row view, since only the position is used here.
		notes.getOnItemLongClickListener().onItemLongClick(notes, null, 0, 0); // long press deletes
		Host.press(DialogInterface.BUTTON_NEGATIVE); // "yes"
		assertEquals(0, notes.getAdapter().getCount());
		assertNull(note.getParent());
		assertTrue(first.getShapes().isEmpty());
	}

	@Test
	public void shareWithCitation() {
		Publi publi = Host.start();
		BookPage page = open(publi, 103);
		publi.findViewById(R.id.note).performClick();
		((EditText) popup().getContentView().findViewById(R.id.note_text)).setText("Green light at midnight");
		popup().getContentView().findViewById(R.id.close_note).performClick();
		((BookPage.Selections) shadowOf(page).getJavascriptInterface("systemSelections")).setHilightedText("the sky burned green"); // getSelectedTexts()

		publi.findViewById(R.id.share).performClick();
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.share_notes).performClick(); // notes of the chapter
		// The negative button means "yes, cite".
		Host.press(DialogInterface.BUTTON_NEGATIVE); // cite: yes
		ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.citations_container);
		((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		Host.press(DialogInterface.BUTTON_NEGATIVE); // insert
		assertEquals("Pozn\u00e1mka: Green light at midnight\n\n"
				+ "Aurora over the Fjord (2021). Retrieved from https://example.org/books/aurora\n", sharedText(publi));

		publi.findViewById(R.id.share).performClick();
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.share_pins_all).performClick(); // highlights of the book
		// The positive button means "no citation", so only the heading and the highlight are
		// shared.
		Host.press(DialogInterface.BUTTON_POSITIVE); // cite: no
		assertEquals("Aurora 1:\n\nthe sky burned green\n\n\n", sharedText(publi));
	}

	static String sharedText(Publi publi) {
		// getNextStartedActivity consumes the intent, so each share must be read once, in order.
		Intent chooser = shadowOf(publi).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent, which must be plain text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void fullscreenVideo() {
		Publi publi = Host.start();
		BookPage page = open(publi, 101);
		View wrapper = publi.findViewById(R.id.fullscreen_video_wrapper);
		boolean[] hidden = new boolean[1];
		View video = new View(publi);
		// The page's chrome client is called directly; the lambda stands for the callback and
		// records that the custom view was hidden.
		page.getVideoWebChromeClient().onShowCustomView(video, () -> hidden[0] = true); // the page's <video> goes fullscreen
		assertEquals(View.VISIBLE, wrapper.getVisibility());
		assertSame(video, ((ViewGroup) publi.findViewById(R.id.fullscreen_video_view)).getChildAt(0));
		// Closing hides the wrapper, calls the callback and detaches the video view.
		publi.findViewById(R.id.fullscreen_video_close).performClick();
		assertEquals(View.GONE, wrapper.getVisibility());
		assertTrue(hidden[0]);
		assertNull(video.getParent());

		hidden[0] = false;
		page.getVideoWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		publi.onBackPressed(); // Back closes the video, not the book
		assertEquals(View.GONE, wrapper.getVisibility());
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, publi.findViewById(R.id.book_browser_container).getVisibility());
		// With the video closed, the next back press leaves the book for the library.
		publi.onBackPressed();
		assertEquals(View.VISIBLE, publi.findViewById(R.id.library_main).getVisibility());
	}

	/** A note's and a bookmark's icon keep the colour they were made (and are saved) in when a page re-attaches them. */
	@Test
	public void iconsKeepTheirColourAfterAColourChange() {
		Publi publi = Host.start();
		BookPage page = open(publi, 101);
		publi.findViewById(R.id.note).performClick();
		popup().getContentView().findViewById(R.id.close_note).performClick();
		publi.findViewById(R.id.bookmark).performClick();
		publi.findViewById(R.id.color).performClick();
		AdvancedPopupMenu.instance.getContentView().findViewById(R.id.blue).performClick();
		page.reloadChapter(); // as after a slide
		// The note and the first bookmark keep the red they were made in after the colour changed
		// to blue and the chapter reloaded.
		assertEquals(R.drawable.note_red, icon(page.getChapter().getShapes().get(0)));
		assertEquals(R.drawable.bookmark_red, icon(page.getChapter().getShapes().get(1)));
		publi.findViewById(R.id.bookmark).performClick();
		// A bookmark made after the change takes the new blue.
		assertEquals(R.drawable.bookmark_blue, icon(page.getChapter().getShapes().get(2)));
	}

	static int icon(PageShape shape) {
		// The icon is the shape's last child, and its drawable tells which resource id it was made
		// from.
		return shadowOf(((ImageView) shape.getChildAt(shape.getChildCount() - 1)).getDrawable()).getCreatedFromResId();
	}
}
