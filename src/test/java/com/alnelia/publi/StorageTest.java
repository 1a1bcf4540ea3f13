/*
 * Checks the storage layer that the library is built on. Data2DB is tested on plain key values and
 * on APICall objects stored by id and read back by id, by class, or by a second instance on the
 * same context. It also checks that a failed list save changes nothing. FileCrypt is tested on a
 * round trip, and Zip on unpacking and on an entry that points outside the target.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The storage parts the library rests on: Data2DB's values and objects, Zip's unpacking. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void data2dbKeepsValuesAndQueuedCalls() {
		Context context = RuntimeEnvironment.getApplication();
		Data2DB db = new Data2DB(context);
		db.save("username", "anna");
		db.save("username", "ben");
		// Saving again under the same key replaces the value. A second Data2DB on the same context
		// sees the new value, so stored values outlive the instance.
		assertEquals("ben", new Data2DB(context).load("username"));
		// A key that was never saved loads as null.
		assertNull(db.load("password"));

		APICall call = new APICall("removeConfirmation1", "/api/user/remove-publication/7");
		call.setToken("t1");
		// Objects are stored under their id. They can be loaded singly by id and class, or as a
		// list of everything of one class, and delete removes one.
		db.save(call);
		APICall back = (APICall) db.load("removeConfirmation1", APICall.class);
		assertEquals("/api/user/remove-publication/7", back.getUrl());
		assertEquals("t1", back.getToken());
		assertEquals(1, ((ArrayList<?>) db.load(APICall.class)).size());
		db.delete(back);
		assertEquals(0, ((ArrayList<?>) db.load(APICall.class)).size());

		// a list that fails partway leaves what was stored before it
		db.save(new APICall("c1", "/old"));
		ArrayList<Data2DB.Object> calls = new ArrayList<>();
		calls.add(new APICall("c1", "/new"));
		calls.add(new Data2DB.Object() { // holds the test, which cannot be serialized
			public String getO2DBID() {
				return "c2";
			}

			public void beforeSerialize() {
			}
		});
		// The list save returns false, and c1 still holds "/old". Even the entry placed before the
		// failing object is not kept.
		assertFalse(db.save(calls));
		assertEquals("/old", ((APICall) db.load("c1", APICall.class)).getUrl());
	}

	@Test
	public void fileCryptDecryptsWhatItEncrypted() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		File plain = tmp.newFile("chapter1.html");
		Files.write(plain.toPath(), "<p>Chapter one</p>".getBytes(StandardCharsets.UTF_8));
		File crypt = new File(tmp.getRoot(), "chapter1.crypt");
		File back = new File(tmp.getRoot(), "chapter1.back");
		// Encrypting and decrypting with the same key gives back the plain bytes.
		FileCrypt.encrypt(FileCrypt.CONTENT_KEY, plain, crypt);
		FileCrypt.decrypt(FileCrypt.CONTENT_KEY, crypt, back);
		assertEquals("<p>Chapter one</p>", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void zipUnpacksIntoFoldersAndSkipsEntriesOutside() throws Exception {
		File zip = tmp.newFile("content.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Each entry's content is its own name, so the bytes read back identify the entry.
			for (String name : new String[] {"inc/toc.js", "../evil.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		File content = tmp.newFolder("book", "content");
		assertTrue(new Zip().unzip(zip, content));
		assertEquals("inc/toc.js", new String(Files.readAllBytes(new File(content, "inc/toc.js").toPath()), StandardCharsets.UTF_8));
		// The ../ entry would land beside the content folder. unzip skips it and still reports
		// success.
		assertFalse(new File(content.getParentFile(), "evil.txt").exists());
		// A destination folder that does not exist makes unzip return false.
		assertFalse(new Zip().unzip(zip, new File(content, "missing")));
	}
}
