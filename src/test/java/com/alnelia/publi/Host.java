package com.alnelia.publi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.time.Duration;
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

	/** Starts Publi as Android does and waits until the library from the server is on the shelf. */
	public static Publi start() {
		controller = Robolectric.buildActivity(Publi.class).setup();
		Publi publi = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the splash screen
		waitFor(() -> shelf(publi).getAdapter() != null && shelf(publi).getAdapter().getItemCount() > 2
				&& publi.findViewById(R.id.library_reload_animation).getVisibility() != View.VISIBLE);
		return publi;
	}

	public static RecyclerView shelf(Publi publi) {
		return publi.findViewById(R.id.library_books_container);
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
}
