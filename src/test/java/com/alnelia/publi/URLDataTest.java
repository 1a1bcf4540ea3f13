/*
 * Runs URLData against a local HttpServer that serve() starts for each test and stop() shuts down
 * after it. The server records each request's method and body, and answers /whole with one body
 * and every other path with another. The upload test polls its progress callback until the status
 * is set. The download test compares an archive served whole with the same archive cut in half.
 */
package com.alnelia.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** URLData's chunked upload and zip download, against a plain HTTP server of the test's own on this machine. */
@RunWith(RobolectricTestRunner.class)
public class URLDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private final List<String> requests = new ArrayList<>();

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void uploadChunkedPostsTheChunkAndEndsOnTheServers202() throws Exception {
		// whole is null because the upload only requests /upload, which is answered with the
		// second body.
		String base = serve(null, "{\"status\":202}".getBytes(StandardCharsets.UTF_8));
		File file = tmp.newFile("notes.txt");
		Files.write(file.toPath(), "the file's bytes".getBytes(StandardCharsets.UTF_8));
		int[] status = {0};
		// The 16-byte file fits in one 1024-byte chunk, so the first request carries all of it.
		URLData.uploadChunked(base + "/upload", new URLData.ChunkedFile(file, 1024), (s, done, total, response) -> status[0] = s);
		// The callback's first non-zero status ends the wait, and it must be PROGRESS_COMPLETED.
		Host.waitFor(() -> status[0] != 0);
		assertEquals(URLData.PROGRESS_COMPLETED, status[0]);
		assertTrue(requests.get(0), requests.get(0).startsWith("POST "));
		assertTrue(requests.get(0).contains("name=\"chunk_offset\"") && requests.get(0).contains("the file's bytes"));
	}

	@Test
	public void zipResponseGivesNoFolderForACutArchive() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Random bytes from a fixed seed barely compress, so the archive exceeds 64 KB and
			// cutting it in half lands inside the entry's data.
			byte[] noise = new byte[65536];
			new Random(1).nextBytes(noise);
			out.putNextEntry(new ZipEntry("content/noise.bin"));
			out.write(noise);
			out.closeEntry();
		}
		String base = serve(zip.toByteArray(), Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
		assertEquals(new File(tmp.getRoot(), "whole"), unzip(base + "/whole", tmp.newFolder("whole")));
		assertEquals(65536, new File(tmp.getRoot(), "whole/content/noise.bin").length());
		// A truncated archive yields a null folder rather than a partly filled one.
		assertNull(unzip(base + "/cut", tmp.newFolder("cut")));
	}

	private static File unzip(String url, File dir) {
		// One-element arrays let the anonymous callback store values that this method reads after
		// the wait.
		File[] result = {null};
		boolean[] done = {false};
		new URLData(url, new URLData.ZipResponse(dir) {
			@Override
			public void onResult(File outputDir, int statusCode, HttpURLConnection con) {
				result[0] = outputDir;
				done[0] = true;
			}
		}).execute();
		Host.waitFor(() -> done[0]);
		return result[0];
	}

	/** Starts the server: /whole answers whole, any other path cut; each request is noted. */
	private String serve(byte[] whole, byte[] cut) throws Exception {
		// Port 0 lets the system choose a free port, which the return line reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = ex.getRequestURI().getPath().equals("/whole") ? whole : cut;
			// The response has a fixed length of exactly body.length bytes.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}
}
