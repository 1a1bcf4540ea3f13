package com.alnelia.publi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a device, for the launcher and the tests: the stand-in server's certificate in
 * the trust store, Android's crypto provider (ZeroBytePadding) and XML parser, and the main looper and background
 * work run until the app gets where it is going.
 */
public class Host {
	static {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			try (InputStream in = new FileInputStream("stubs/server/work/server.crt")) {
				store.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
			File file = new File("target/stand-in-truststore.p12");
			try (FileOutputStream out = new FileOutputStream(file)) {
				store.store(out, "changeit".toCharArray());
			}
			System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		} catch (Exception e) {
			throw new IllegalStateException("start the stand-in server first: bash stubs/server/run.sh", e);
		}
		Security.addProvider(new BouncyCastleProvider());
		System.setProperty("java.awt.headless", "true");
		// Android's DOM, as on a device: its getElementById also finds plain "id" attributes
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
	}

	/** Android's handle on the last Publi started, e.g. for configuration changes. */
	public static ActivityController<Publi> controller;

	/**
	 * Starts Publi as Android does and waits until the library from the server is on the shelf. First the
	 * previous Publi's background work ends in it, and API's static token is dropped. The given R.bool
	 * switches read true in this test where it uses the shadow {@link Bools}.
	 */
	public static Publi start(int... switches) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 2; i++) { // a request's answer may queue the next one
			FutureTask<Void> queued = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(queued);
			waitFor(() -> queued.isDone() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		}
		if (Publi.activity != null) API.resetUserToken(); // API takes its static URLs from the first Publi: not before
		Bools.on.clear();
		for (int id : switches) Bools.on.add(id);
		controller = Robolectric.buildActivity(Publi.class).setup();
		Publi publi = controller.get();
		idle(4000); // the splash screen
		waitFor(() -> shelf(publi).getAdapter() != null && shelf(publi).getAdapter().getItemCount() > 2
				&& publi.findViewById(R.id.library_reload_animation).getVisibility() != View.VISIBLE);
		return publi;
	}

	public static RecyclerView shelf(Publi publi) {
		return publi.findViewById(R.id.library_books_container);
	}

	/** The shelf cell of a book, scrolled into view. */
	public static LibraryAdapter.BookViewHolder cell(Publi publi, int id) {
		LibraryAdapter adapter = (LibraryAdapter) shelf(publi).getAdapter();
		shelf(publi).scrollToPosition(adapter.books.indexOf(publi.library.getBookByID(id)) + 1);
		waitFor(() -> adapter.getBookHolder(publi.library.getBookByID(id)) != null);
		return adapter.getBookHolder(publi.library.getBookByID(id));
	}

	/** Taps a book's shelf cell (a demo, which has none, by the cell's handler) and returns its detail popup. */
	public static Dialog popup(Publi publi, int id) {
		Book book = publi.library.getBookByID(id);
		if (((LibraryAdapter) shelf(publi).getAdapter()).books.contains(book)) cell(publi, id).container.performClick();
		else new LibraryBookAction(publi, book).onClick(shelf(publi));
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest alert and lets its listener run. */
	public static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(0);
	}

	/** The download button of the book's popup, then the confirmation's. */
	public static void startDownload(Publi publi, int id) {
		popup(publi, id).findViewById(R.id.btn_book_download).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Downloads a book through its popup and waits until it is stored. */
	public static Book download(Publi publi, int id) {
		startDownload(publi, id);
		waitFor(() -> publi.library.getBookByID(id).getState() == 1);
		return publi.library.getBookByID(id);
	}

	/** Opens a downloaded book from its popup and lets it load for 200 ms. */
	public static BookBrowser open(Publi publi, int id) {
		popup(publi, id).findViewById(R.id.btn_book_open).performClick();
		idle(200);
		return publi.browser;
	}

	/** Opens the login popup, types the credentials and presses log in; returns the popup. */
	public static Dialog login(Publi publi, String user, String password) {
		publi.findViewById(R.id.login_popup_btn).performClick();
		return fill(ShadowDialog.getLatestDialog(), user, password);
	}

	/** Types the credentials into a login popup and presses log in. */
	public static Dialog fill(Dialog login, String user, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Signs in through the login popup and waits until the library is reloaded for the user. */
	public static void signIn(Publi publi, String user, String password) {
		login(publi, user, password);
		waitFor(() -> publi.data2DB.load("user_id") != null && publi.findViewById(R.id.library_reload_animation).getVisibility() != View.VISIBLE);
	}

	/** Runs the main looper for the given time (0: what is due now). */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A one-finger touch event dispatched to the view. */
	public static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Runs the main looper, letting background threads work, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Turns bool resources on for a test (Publi reads its switches from R.bool): see {@link #start(int...)}. */
	@Implements(Resources.class)
	public static class Bools extends ShadowResources {
		static final Set<Integer> on = new HashSet<>();
		@RealObject
		Resources real;

		@Implementation
		protected boolean getBoolean(int id) {
			return on.contains(id) || reflector(Real.class, real).getBoolean(id);
		}

		@ForType(Resources.class)
		interface Real {
			@Direct
			boolean getBoolean(int id);
		}
	}
}
