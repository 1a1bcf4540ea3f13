/*
 * Drives the library's account flows end to end under Robolectric: each test gets an app from
 * start(), which passes its boolean switches to Host.start() and then POSTs /__reset so the test
 * server begins every test from the same state. The test then clicks views, presses dialog buttons
 * through Host and checks three things: book states from the library, values kept in data2DB, and
 * the request log the server returns from /__log. The network() helper sets the shadowed
 * ConnectivityManager's active network and broadcasts CONNECTIVITY_ACTION, which is how the
 * offline, reconnect and expired-token cases are reached.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Library jobs 8-13 of issue 6 (update and delete, sign-in and sign-out, licence check and buy,
 * network changes, about, COGY and Shibboleth sign-in), each through Publi as Host.start() starts it,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Bools.class)
public class AccountJobsTest {

	/** Job 8: a newer server version is updated; deleting from the popup and by dropping on the trash tells the server. */
	@Test
	public void updateAndDeleteTellTheServer() throws Exception {
		Publi p = start();
		Host.download(p, 104);
		Host.download(p, 105);
		File content105 = new File(book(p, 105).getDirectory(), "content");
		assertTrue(content105.isDirectory());
		// The app keeps each book's settings.xml under files/<id> inside getFilesDir(), and the
		// version written there is what the library compares with the server's.
		File settings = new File(p.getFilesDir(), "files/104/settings.xml");
		// Lowering the stored version from 1 to 0 makes the local copy of 104 older than the
		// server's, so it can reach state 2; the update then writes version 1 back, which the
		// assertion after the update checks.
		Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("<version>1</version>", "<version>0</version>"));
		p.findViewById(R.id.library_department_switch).performClick();
		// The test waits for state 2 only after the department switch click, so the click is what
		// lets the library see the older version.
		Host.waitFor(() -> book(p, 104).getState() == 2);
		Host.popup(p, 104).findViewById(R.id.btn_book_update).performClick();
		// In the update confirmation the neutral button is the one that starts the update;
		// afterwards the book returns to state 1.
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		Host.waitFor(() -> book(p, 104).getState() == 1);
		assertTrue(Files.readString(settings.toPath()).contains("<version>1</version>"));

		// Signing in before the delete makes the removal call carry the user, which the log check
		// near the end requires.
		Host.signIn(p, "reader", "reader123");
		Host.popup(p, 104).findViewById(R.id.btn_book_delete).performClick();
		// In the delete confirmation the negative button confirms, and the book drops to state 0
		// at once.
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, book(p, 104).getState());

		((View) p.findViewById(R.id.imageView_lib).getParent()).performClick(); // my library
		View cell = Host.cell(p, 105).container;
		// The long press must return true and show the trash bar, which is the only drop target
		// tested here.
		assertTrue(cell.performLongClick());
		View trash = p.findViewById(R.id.library_trashbar);
		assertEquals(View.VISIBLE, trash.getVisibility());
		// The book id travels as the ClipData text "105", as a drop on the trash expects it.
		ClipData id = new ClipData("bookID", new String[]{"text/plain"}, new ClipData.Item("105"));
		// The drag is replayed by hand as started, drop, ended; only the drop event carries the
		// ClipData, and after the ended event the trash bar is hidden again.
		for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			trash.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, null, id.getDescription(), action == DragEvent.ACTION_DROP ? id : null, null, null, false));
		}
		assertEquals(View.GONE, trash.getVisibility());
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, book(p, 105).getState());
		// Waiting until the log shows 105's removal and apiCallsQueue is empty means every queued
		// server call has been sent before the checks below.
		Host.waitFor(() -> log(p).contains("/api/user/remove-publication/105") && p.apiCallsQueue.isEmpty());
		// The user in the logged request is the e-mail the server returned at sign-in, not the
		// typed name "reader".
		assertTrue(log(p).contains("{\"path\":\"/api/user/remove-publication/104\",\"user\":\"reader@example.com\""));
		// Deleting also removes the book's content directory from disk.
		assertFalse(content105.exists());
	}

	/** Job 9: a wrong password is refused; sign-in; sign-out confirmed by the password; an expired token signs out. */
	@Test
	public void signInAndSignOut() throws Exception {
		Publi p = start();
		Dialog login = Host.login(p, "reader", "wrong");
		// waitFor polls until the latest toast is the login_failed text; the dialog stays open for
		// another try.
		Host.waitFor(() -> p.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.isShowing());
		assertFalse(API.isLogged());
		((EditText) login.findViewById(R.id.login_password)).setText("reader123");
		login.findViewById(R.id.login_btn).performClick();
		Host.waitFor(() -> !login.isShowing());
		assertTrue(API.isLogged());
		// After sign-in the stored username is the server's e-mail for the account.
		assertEquals("reader@example.com", p.data2DB.load("username"));

		// A wrong confirmation password must leave the user signed in and show logout_error_msg.
		Dialog popup = logout(p, "wrong"); // refused: still signed in
		Host.waitFor(() -> p.getString(R.string.logout_error_msg).equals(message()));
		assertTrue(API.isLogged());
		Host.press(AlertDialog.BUTTON_POSITIVE);
		// Cancelling the login popup before the second logout lets logout() open a fresh one.
		popup.findViewById(R.id.cancel_btn).performClick();
		Host.waitFor(() -> true);
		Dialog again = logout(p, "reader123");
		// The popup shows the signed-in e-mail before the logout goes through.
		assertEquals("reader@example.com", ((TextView) again.findViewById(R.id.logged_username)).getText().toString());
		Host.waitFor(() -> !API.isLogged() && !again.isShowing());
		assertNull(p.data2DB.load("username"));

		Host.signIn(p, "tester", "tester456");
		// After /__reset the server no longer knows the token the app holds, so its next
		// authenticated call is refused.
		http(p, "/__reset", "").getResponseCode(); // the server forgets its tokens
		// Coming back online makes the app contact the server; the refused token shows
		// logout_error and signs the user out locally.
		network(p, true);
		Host.waitFor(() -> p.getString(R.string.logout_error).equals(message()));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(API.isLogged());
		assertNull(p.data2DB.load("username"));
	}

	/** Job 10: a paid book's "buy" asks to sign in, then opens the library page; the server refuses a signed-in user's download. */
	@Test
	public void buyAndLicenceRefused() throws Exception {
		Publi p = start();
		// Book 108 is a paid one; buying while signed out first asks to sign in.
		Host.popup(p, 108).findViewById(R.id.btn_book_buy).performClick();
		assertEquals(p.getString(R.string.alert_not_logged_msg), message());
		Host.press(AlertDialog.BUTTON_POSITIVE); // log in; the book's popup comes back after it
		Host.fill(ShadowDialog.getLatestDialog(), "reader", "reader123");
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_book_buy) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_book_buy).performClick();
		// Even signed in, this account has no licence, so the no-permission alert appears and its
		// positive button opens api_url + "/library" in a browser intent.
		assertEquals(p.getString(R.string.alert_no_perm_msg), message());
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Intent page = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(p.getString(R.string.api_url) + "/library", page.getDataString());

		// The server also refuses the download for this user, so the book stays at state 0.
		Host.startDownload(p, 104);
		Host.waitFor(() -> p.getString(R.string.alert_no_perm_msg2).equals(message()));
		assertEquals(0, book(p, 104).getState());
	}

	/** Job 11: offline hides sign-in and keeps server calls queued; back online reloads the client settings and sends them. */
	@Test
	public void networkChanges() throws Exception {
		Publi p = start();
		Host.download(p, 104);
		Host.signIn(p, "reader", "reader123");
		// While offline the sign-in button is hidden but the about button stays.
		network(p, false);
		assertEquals(View.GONE, p.findViewById(R.id.login_popup_btn).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.about).getVisibility());
		Host.popup(p, 104).findViewById(R.id.btn_book_delete).performClick();
		// A delete made offline is not sent: it is kept as one APICall in the list data2DB stores,
		// and the log has no removal yet.
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, ((ArrayList<?>) p.data2DB.load(APICall.class)).size());
		assertFalse(log(p).contains("remove-publication"));
		// Removing libraryUrl gives the test a signal: it comes back only when the client settings
		// are reloaded after reconnecting.
		p.data2DB.delete("libraryUrl");

		network(p, true);
		// Both the reloaded libraryUrl and an empty queue are awaited, so the queued removal has
		// been sent when the asserts run.
		Host.waitFor(() -> p.data2DB.load("libraryUrl") != null && p.apiCallsQueue.isEmpty());
		assertEquals(View.VISIBLE, p.findViewById(R.id.login_popup_btn).getVisibility());
		assertTrue(log(p).contains("{\"path\":\"/api/user/remove-publication/104\",\"user\":\"reader@example.com\""));
		assertEquals(0, ((ArrayList<?>) p.data2DB.load(APICall.class)).size());
	}

	/** Job 12: the about popup, its e-mail link and developer link. */
	@Test
	public void aboutPopupAndLinks() {
		Publi p = start();
		p.findViewById(R.id.about).performClick();
		View about = p.findViewById(R.id.about_popup);
		assertEquals(View.VISIBLE, about.getVisibility());
		// byText clicks the first view whose text contains the address; the e-mail link starts a
		// mailto: intent.
		byText(about, p.getString(R.string.about_email)).performClick();
		assertEquals("mailto:" + p.getString(R.string.about_email), shadowOf(p).getNextStartedActivity().getDataString());
		byText(about, p.getString(R.string.lm_developer)).performClick();
		assertEquals("https://developer.example", shadowOf(p).getNextStartedActivity().getDataString());
		byText(about, p.getString(R.string.button_close)).performClick();
		assertEquals(View.GONE, about.getVisibility());
	}

	/** Job 13: COGY sign-in with use_cogy_api on, through the forgotten-password step the client settings show. */
	@Test
	public void cogySignInWithForgottenPassword() {
		// The use_cogy_api switch turns on the COGY sign-in, in which the password field starts
		// hidden.
		Publi p = start(R.bool.use_cogy_api);
		p.findViewById(R.id.login_popup_btn).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, login.findViewById(R.id.login_password).getVisibility());
		((EditText) login.findViewById(R.id.login_username)).setText("reader@example.com");
		// The forgotten-password step loads the reset page in the dialog's web view with the typed
		// e-mail URL-encoded, "@" becoming "%40".
		login.findViewById(R.id.forgotten_password_btn).performClick();
		WebView web = login.findViewById(R.id.login_webview);
		Host.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/cogy/uzivatel/zapomenute-heslo?email=reader%40example.com"));
		assertEquals(View.VISIBLE, web.getVisibility());
		// the reset page links back to the sign-in page: the web view closes and the login goes on
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, p.getString(R.string.cogy_api_url) + "/uzivatel/prihlaseni"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_content).getVisibility());
		Host.waitFor(() -> login.findViewById(R.id.login_password).getVisibility() == View.VISIBLE); // COGY: "Enabled"
		((EditText) login.findViewById(R.id.login_password)).setText("reader123");
		login.findViewById(R.id.login_btn).performClick();
		Host.waitFor(() -> !login.isShowing());
		assertTrue(API.isLogged());
		assertEquals("reader@example.com", p.data2DB.load("username"));
	}

	/** Job 13: the Shibboleth button; the web client's token hand-off signs the user in. */
	@Test
	public void shibbolethSignIn() throws Exception {
		Publi p = start();
		p.findViewById(R.id.login_popup_btn).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.shibbolet_btn).performClick();
		WebView web = login.findViewById(R.id.login_webview);
		// The target is appended to the login URL without encoding, and the assertion below
		// expects it exactly so.
		String target = p.getString(R.string.api_url) + "/library/prihlaseni";
		assertEquals(p.getString(R.string.api_url) + "/shibboleth/login?target=" + target, shadowOf(web).getLastLoadedUrl());
		// The test posts the credentials itself; since http() does not follow redirects, the 302
		// and its Location header can be read.
		HttpURLConnection signIn = http(p, "/shibboleth/login", "username=reader&password=reader123&target=" + target);
		assertEquals(302, signIn.getResponseCode());
		String redirect = signIn.getHeaderField("Location");
		// Handing the redirect to the web view's client must be taken over by the app, which
		// closes the login dialog at once.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertFalse(login.isShowing());
		Host.waitFor(() -> "reader@example.com".equals(p.data2DB.load("username")));
		// The stored token is everything after "token=", six characters skipped: a Location ending
		// in "?token=abc" gives "abc".
		assertEquals(redirect.substring(redirect.indexOf("token=") + 6), p.data2DB.load("token"));
		assertTrue(API.isLogged());
	}

	/** Slip: with force_login_mylibrary, a cancelled login stays in all publications; a login switches to my library. */
	@Test
	public void myLibraryWaitsForTheForcedLogin() {
		// With force_login_mylibrary the my-library tab asks for a login before switching.
		Publi p = start(R.bool.force_login_mylibrary);
		View myLibrary = (View) p.findViewById(R.id.imageView_lib).getParent();
		myLibrary.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		Host.waitFor(() -> true);
		// Section 0 is all publications and 1 my library; a cancelled login leaves section 0.
		assertEquals(0, p.library.getLibrarySection());
		myLibrary.performClick();
		Dialog login = Host.fill(ShadowDialog.getLatestDialog(), "reader", "reader123");
		Host.waitFor(() -> !login.isShowing());
		assertEquals(1, p.library.getLibrarySection());
	}

	/**
	 * Every test calls start() first, so each one begins with the server reset; the checked
	 * exception is wrapped because not all tests declare throws.
	 */
	private static Publi start(int... switches) {
		Publi p = Host.start(switches);
		try {
			http(p, "/__reset", "").getResponseCode();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return p;
	}

	private static Book book(Publi p, int id) {
		return p.library.getBookByID(id);
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		// Returns null when no alert has been shown yet; otherwise the latest alert's message as a
		// String.
		return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
	}

	/** Logs out from the login popup, confirming with the password; returns the popup. */
	private static Dialog logout(Publi p, String password) {
		p.findViewById(R.id.login_popup_btn).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.logout_btn).performClick();
		// The negative button is the logout choice; a password prompt with logout_message2
		// follows.
		Host.press(AlertDialog.BUTTON_NEGATIVE); // "logout"
		assertEquals(p.getString(R.string.logout_message2), message());
		((EditText) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(0)).setText(password);
		Host.press(AlertDialog.BUTTON_POSITIVE);
		return popup;
	}

	private static void network(Publi p, boolean up) {
		// The fake Wi-Fi network is marked connected or disconnected; the broadcast then makes the
		// app react as to a real change.
		shadowOf((ConnectivityManager) p.getSystemService(Publi.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		p.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> true);
	}

	private static View byText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// When no view contains the text, get(0) throws IndexOutOfBoundsException and the test
		// fails there.
		return found.get(0);
	}

	/** A request to the stand-in server, redirects not followed; form null sends a GET. */
	private static HttpURLConnection http(Publi p, String path, String form) throws Exception {
		// Nothing is sent until the caller reads the response, which is why callers call
		// getResponseCode() or getInputStream().
		HttpURLConnection c = (HttpURLConnection) new URL(p.getString(R.string.api_url) + path).openConnection();
		// With redirects not followed, a 302 reaches the caller as it is.
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** The server calls the stand-in recorded (GET /__log). */
	private static String log(Publi p) {
		try {
			// The log body is read whole as UTF-8, so contains() checks can look for JSON
			// fragments.
			return new String(http(p, "/__log", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
