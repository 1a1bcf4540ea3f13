package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.alnelia.publi.pdf.PDFCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The library against the running stand-in server (bash stubs/server/run.sh), through Publi as
 * Host.start() brings it up: the feed, downloads, sign-in and the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp") // a tablet: a handset offers no download of chapter books (types 1-3)
public class LibraryServerTest {
	@Before
	public void signedOut() {
		API.resetUserToken(); // the token is static: it outlives the previous test's Publi
	}

	/** Lets this test's pending requests answer its own Publi, not the next test's. */
	@After
	public void requestsAnswered() {
		for (int i = 0; i < 2; i++) {
			CountDownLatch reached = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
			Host.waitFor(() -> reached.getCount() == 0);
			Host.waitFor(() -> true);
		}
	}

	@Test
	public void feedBecomesBooks() throws Exception {
		// a book kept on the device that the feed no longer has
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "departments/1/99/content").mkdirs();
		Publi publi = Host.start();
		JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/books.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < data.length(); i++) {
			JSONObject jo = data.getJSONObject(i);
			Book book = publi.library.getBookByID(jo.getInt("id"));
			assertEquals(jo.getString("name"), book.getName());
			assertEquals(jo.getInt("format"), book.getType());
			assertEquals(0, book.getState());
			assertEquals(list(jo.getJSONArray("showInCategories")), book.categories);
			assertEquals(list(jo.getJSONArray("tags")), book.tags);
		}
		assertEquals(108, publi.library.getBookByID(103).fullBookId);
		assertTrue(settings(publi, 103).contains("<fullBookId>108</fullBookId>"));
		assertEquals(0, publi.library.getBookByID(108).fullBookId);
		Book kept = publi.library.getBookByID(99);
		assertTrue(kept.isStorageOnly() && kept.categories.isEmpty() && kept.tags.isEmpty());
	}

	@Test
	public void downloadUnpacksAReadableBook() throws Exception {
		Publi publi = Host.start();
		Book book = publi.library.getBookByID(101);
		download(publi, book);
		Host.waitFor(() -> book.getState() == 1);
		File content = new File(book.getDirectory(), "content");
		assertTrue(new File(content, "inc/toc.js").isFile());
		assertFalse(new File(book.getDirectory(), "content.zip").exists());
		assertTrue(settings(publi, 101).contains("<version>3</version>"));

		popup(publi, book).findViewById(R.id.btn_book_open).performClick();
		assertEquals(3, book.getChapters().size());
		for (Chapter c : book.getChapters()) assertTrue(c.getURL(), new File(c.getURL()).isFile());
	}

	@Test
	public void encryptedPdfIsDecryptedAndOpensWithItsKey() throws Exception {
		Publi publi = Host.start();
		Book book = publi.library.getBookByID(105);
		download(publi, book);
		Host.waitFor(() -> book.getState() == 1);
		assertFalse(new File(book.getDirectory(), "content.encrypted").exists());
		PDFCore core = new PDFCore(publi, book);
		assertTrue(core.needsPassword());
		book.setPDFPassword(core);
		assertEquals(3, core.countPages());
	}

	@Test
	public void signInYieldsATokenAndAWrongPasswordDoesNot() {
		Publi publi = Host.start();
		signIn(publi, "reader", "wrong");
		Host.waitFor(() -> publi.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(API.isLogged());

		signIn(publi, "reader", "reader123");
		Host.waitFor(API::isLogged);
		Host.waitFor(() -> "reader@example.com".equals(publi.data2DB.load("user_email"))); // /api/user/info took the token
	}

	@Test
	public void licenceCheckRefusesASignedInDownload() {
		Publi publi = Host.start();
		signIn(publi, "reader", "reader123");
		Host.waitFor(() -> publi.data2DB.load("user_email") != null // and the shelf reloaded for the user
				&& publi.findViewById(R.id.library_reload_animation).getVisibility() != View.VISIBLE);
		Book book = publi.library.getBookByID(101);
		download(publi, book);
		Host.waitFor(() -> book.alertDownloadDialog.isShowing());
		assertEquals(publi.getString(R.string.alert_no_perm_msg2), shadowMessage(book.alertDownloadDialog));
		assertEquals(0, book.getState());
	}

	private static ArrayList<Object> list(JSONArray a) {
		ArrayList<Object> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.opt(i));
		return l;
	}

	private static String settings(Publi publi, int id) throws Exception {
		return new String(Files.readAllBytes(new File(publi.getFilesDir(), "files/" + id + "/settings.xml").toPath()), StandardCharsets.UTF_8);
	}

	private static String shadowMessage(AlertDialog dialog) {
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}

	/** Taps the book's shelf cell and returns the detail popup. */
	private static Dialog popup(Publi publi, Book book) {
		LibraryAdapter adapter = (LibraryAdapter) Host.shelf(publi).getAdapter();
		Host.shelf(publi).scrollToPosition(adapter.books.indexOf(book) + 1);
		Host.waitFor(() -> adapter.getBookHolder(book) != null);
		adapter.getBookHolder(book).container.performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** The popup's download button, then the confirmation's download button. */
	private static void download(Publi publi, Book book) {
		popup(publi, book).findViewById(R.id.btn_book_download).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The login popup's fields and login button. */
	private static void signIn(Publi publi, String username, String password) {
		publi.openLogin(null);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}
}
