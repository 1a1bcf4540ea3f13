package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.alnelia.publi.pdf.PDFCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The library against the running stand-in server (bash stubs/server/run.sh), through Publi as
 * Host.start() brings it up: the feed, downloads, sign-in and the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp") // a tablet: a handset offers no download of chapter books (types 1-3)
public class LibraryServerTest {
	@Test
	public void feedBecomesBooks() throws Exception {
		// a book kept on the device that the feed no longer has
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "departments/1/99/content").mkdirs();
		// Start only after the directory exists, so the library finds book 99 on storage with no
		// matching feed entry.
		Publi publi = Host.start();
		// Expected values come from the server's data file, so the checks follow that data instead
		// of fixed names.
		JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/books.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < data.length(); i++) {
			JSONObject jo = data.getJSONObject(i);
			Book book = publi.library.getBookByID(jo.getInt("id"));
			assertEquals(jo.getString("name"), book.getName());
			assertEquals(jo.getInt("format"), book.getType());
			assertEquals(0, book.getState());
			// list() keeps each JSON element as its own Object, so these are equal only if the
			// book stores the same element types.
			assertEquals(list(jo.getJSONArray("showInCategories")), book.categories);
			assertEquals(list(jo.getJSONArray("tags")), book.tags);
		}
		// Book 103 names 108 as its full book, and settings.xml records it; 108 names none, so it
		// holds 0.
		assertEquals(108, publi.library.getBookByID(103).fullBookId);
		assertTrue(settings(publi, 103).contains("<fullBookId>108</fullBookId>"));
		assertEquals(0, publi.library.getBookByID(108).fullBookId);
		Book kept = publi.library.getBookByID(99);
		// Book 99 exists only on storage and gets no categories or tags.
		assertTrue(kept.isStorageOnly() && kept.categories.isEmpty() && kept.tags.isEmpty());
	}

	@Test
	public void downloadUnpacksAReadableBook() throws Exception {
		Publi publi = Host.start();
		Book book = Host.download(publi, 101);
		File content = new File(book.getDirectory(), "content");
		assertTrue(new File(content, "inc/toc.js").isFile());
		// The archive is deleted once unpacked, leaving only the content directory.
		assertFalse(new File(book.getDirectory(), "content.zip").exists());
		assertTrue(settings(publi, 101).contains("<version>3</version>"));

		Host.open(publi, 101);
		assertEquals(3, book.getChapters().size());
		// The chapter URL is the assertion message, so a failure names the missing file.
		for (Chapter c : book.getChapters()) assertTrue(c.getURL(), new File(c.getURL()).isFile());
	}

	@Test
	public void encryptedPdfIsDecryptedAndOpensWithItsKey() throws Exception {
		Publi publi = Host.start();
		Book book = Host.download(publi, 105);
		// Only the decrypted copy is kept after download.
		assertFalse(new File(book.getDirectory(), "content.encrypted").exists());
		PDFCore core = new PDFCore(publi, book);
		// The PDF still needs a password; setPDFPassword gives the core the book's key, and only
		// then can its pages be counted.
		assertTrue(core.needsPassword());
		book.setPDFPassword(core);
		assertEquals(3, core.countPages());
	}

	@Test
	public void signInYieldsATokenAndAWrongPasswordDoesNot() {
		Publi publi = Host.start();
		Host.login(publi, "reader", "wrong");
		// The result arrives later as a toast, so the test polls for it instead of asserting at
		// once.
		Host.waitFor(() -> publi.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(API.isLogged());

		Host.login(publi, "reader", "reader123");
		Host.waitFor(API::isLogged);
		Host.waitFor(() -> "reader@example.com".equals(publi.data2DB.load("user_email"))); // /api/user/info took the token
	}

	@Test
	public void licenceCheckRefusesASignedInDownload() {
		Publi publi = Host.start();
		Host.signIn(publi, "reader", "reader123");
		Book book = publi.library.getBookByID(101);
		Host.startDownload(publi, 101);
		Host.waitFor(() -> book.alertDownloadDialog.isShowing());
		assertEquals(publi.getString(R.string.alert_no_perm_msg2), shadowMessage(book.alertDownloadDialog));
		// The refused download leaves the book in state 0.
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
		// String.valueOf turns a null message into "null" instead of throwing.
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}
}
