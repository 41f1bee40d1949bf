package com.galvilin.monster.jd.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvilin.monster.jd.EncryptHelper;
import com.galvilin.monster.jd.Monster;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native game's HTTP bridge against a peer on 127.0.0.1, after Monster has started. */
@RunWith(RobolectricTestRunner.class)
public class DYHttpConnectionTest {
	private static final byte[] FILE = new byte[48 * 1024];
	static {
		// A position-dependent pattern, so a lost, repeated or reordered chunk breaks the
		// comparison. Byte 7 is 7 * 31 + 1 = 218, stored as -38.
		for (int i = 0; i < FILE.length; i++) {
			FILE[i] = (byte) (i * 31 + i / 7);
		}
	}

	private HttpServer peer;
	private String url;

	@Before
	public void startMonsterAndPeer() throws IOException {
		Robolectric.buildActivity(Monster.class).setup();
		// Port 0 lets the system pick a free port, read back after start to build url.
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.setExecutor(Executors.newCachedThreadPool());
		peer.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("X-Reply", "yes");
			// A GET echoes the X-Test header, and any other method echoes the body after POST.
			reply(exchange, exchange.getRequestMethod().equals("GET")
					? exchange.getRequestHeaders().getFirst("X-Test") : "POST " + body);
		});
		peer.createContext("/file", exchange -> {
			// The full length is announced first, so a cancelled download is visibly shorter than
			// FILE.
			exchange.sendResponseHeaders(200, FILE.length);
			try (OutputStream os = exchange.getResponseBody()) {
				for (int i = 0; i < FILE.length; i += 1024) {
					os.write(FILE, i, 1024);
					os.flush();
					// Any query, as in /file?slow, adds 200 ms after each of the 48 chunks, about
					// 9.6 s in all, so a cancel lands mid-transfer.
					if (exchange.getRequestURI().getQuery() != null) {
						sleep(200);
					}
				}
			} catch (IOException stoppedByTheClient) {
			}
		});
		peer.createContext("/dy", this::answerDY);
		peer.createContext("/status", exchange -> {
			exchange.getRequestBody().readAllBytes();
			reply(exchange, exchange.getRequestMethod().equals("GET") ? 404 : 500, "refused");
		});
		peer.start();
		url = "http://127.0.0.1:" + peer.getAddress().getPort();
	}

	@After
	public void stopPeer() {
		peer.stop(0);
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		reply(exchange, 200, text);
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// %032x keeps leading zeros, so a digest starting with byte 0x0a still gives 32 hex
		// digits, the same form as string2MD5.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** Checks the request's sign, then answers as the "mode" argument asks. */
	private void answerDY(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		// The raw query reads params&sign=...&seed=... The sign covers everything before &sign=,
		// still URL-encoded, and + 6 skips &sign= itself.
		int signAt = query.indexOf("&sign=");
		String params = query.substring(0, signAt);
		String[] signAndSeed = query.substring(signAt + 6).split("&seed=");
		String data = "{\"gold\":100}";
		try {
			// A matching sign gives 100 and any other sign gives 101. mode=busy forces 102 to test
			// a refused answer.
			int code = md5(params + DYHttpConnection.md5requesetKey).equals(signAndSeed[0]) ? 100 : 101;
			if (params.contains("mode=busy")) {
				code = 102;
			}
			// mode=forged signs the data with a wrong key, so the client must reject the reply.
			String sign = md5(data + (params.contains("mode=forged") ? "forged" : DYHttpConnection.md5responseKey));
			// Data is XORed with xorKey, then Base64-encoded; the client must undo both to get the
			// JSON back.
			String encoded = Base64.getEncoder().encodeToString(
					EncryptHelper.xorEncry(data, DYHttpConnection.xorKey).getBytes(StandardCharsets.UTF_8));
			reply(exchange, "{\"code\":" + code + ",\"msg\":\"refused " + code + "\",\"seed\":\"" + signAndSeed[1]
					+ "\",\"sign\":\"" + sign + "\",\"data\":\"" + encoded + "\"}");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Test
	public void getSendsHeadersAndGivesBodyAndHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Test", "hello");
		DYHttpResponse res = DYHttpConnection.sendHttpRequest(5000, url + "/echo", headers, null, true);

		assertEquals(200, res.code());
		assertEquals("hello", new String(res.data(), StandardCharsets.UTF_8));
		boolean found = false;
		// headers() is a flat name, value array, and names are compared ignoring case.
		for (int i = 0; i < res.headers().length; i += 2) {
			found |= res.headers()[i].equalsIgnoreCase("X-Reply") && res.headers()[i + 1].equals("yes");
		}
		assertTrue(found);
	}

	@Test
	public void postSendsTheBytes() {
		DYHttpResponse res = DYHttpConnection.sendHttpRequest(5000, url + "/echo", null,
				"level=3".getBytes(StandardCharsets.UTF_8), false);

		assertEquals(200, res.code());
		assertEquals("POST level=3", new String(res.data(), StandardCharsets.UTF_8));
	}

	@Test
	public void errorStatusesAreReportedAsAnswered() {
		assertEquals(404, DYHttpConnection.sendHttpRequest(5000, url + "/status", null, null, true).code());
		assertEquals(500, DYHttpConnection.sendHttpRequest(5000, url + "/status", null, new byte[] {1}, false).code());
	}

	@Test
	public void failedRequestGivesMinusOneAndTheError() throws IOException {
		int closedPort;
		// Binding and then closing leaves a port with no listener, so the connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		DYHttpResponse res = DYHttpConnection.sendHttpRequest(2000, "http://127.0.0.1:" + closedPort + "/", null, null, true);

		assertEquals(-1, res.code());
		assertTrue(res.errorMsg().length() > 0);
	}

	private static File downloadFile(int handle, String suffix) {
		String dir = System.getenv("TMPDIR");
		return new File(dir == null || dir.isEmpty() ? "/tmp" : dir, "download-" + handle + suffix);
	}

	private static String awaitFinish(int handle) throws Exception {
		File finished = downloadFile(handle, ".finished");
		// Waits up to 200 × 50 ms = 10 s for the marker and returns its text.
		for (int i = 0; i < 200 && !finished.exists(); i++) {
			Thread.sleep(50);
		}
		return new String(Files.readAllBytes(finished.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadArrivesWholeAtTheGame() throws Exception {
		int handle = 7001;
		downloadFile(handle, ".finished").delete();
		DYHttpConnection.sendDownloadRequest(handle, 5000, url + "/file", null, null, true);

		// Empty marker text marks success, and the file must match FILE byte for byte.
		assertEquals("", awaitFinish(handle));
		assertArrayEquals(FILE, Files.readAllBytes(downloadFile(handle, "").toPath()));
	}

	@Test
	public void cancelStopsARunningDownloadOnly() throws Exception {
		int handle = 7002;
		downloadFile(handle, ".finished").delete();
		downloadFile(handle, "").delete();
		DYHttpConnection.sendDownloadRequest(handle, 5000, url + "/file?slow", null, null, true);
		// Waits up to 5 s for the first bytes so that the cancel hits a running download.
		for (int i = 0; i < 100 && downloadFile(handle, "").length() == 0; i++) {
			Thread.sleep(50);
		}

		assertTrue(DYHttpConnection.cancelDownloadRequest(handle));
		awaitFinish(handle);
		assertTrue(downloadFile(handle, "").length() < FILE.length);
		// After the download has finished, and for a handle never used, cancel returns false.
		assertFalse(DYHttpConnection.cancelDownloadRequest(handle));
		assertFalse(DYHttpConnection.cancelDownloadRequest(7999));
	}

	private static boolean sendDY(String url, String mode, String[] error, String[] data) {
		// A TreeMap keeps the args sorted by key. The space and & in the value check that they are
		// encoded before signing.
		TreeMap<String, String> args = new TreeMap<String, String>();
		args.put("player", "Tom & Jerry");
		args.put("mode", mode);
		return DYHttpConnection.sendDYRequest(url + "/dy", args, error, data);
	}

	@Test
	public void signedRequestGivesTheDecodedData() {
		String[] error = new String[1], data = new String[1];
		assertTrue(sendDY(url, "good", error, data));
		assertEquals("{\"gold\":100}", data[0]);
	}

	@Test
	public void signedRequestRefusesOtherCodesAndWrongSigns() {
		String[] error = new String[1], data = new String[1];
		assertFalse(sendDY(url, "busy", error, data));
		// A refused code hands the server's msg back as the error.
		assertEquals("refused 102", error[0]);

		error[0] = null;
		assertFalse(sendDY(url, "forged", error, data));
		// A bad data sign gives an empty error and no data.
		assertEquals("", error[0]);
		assertNull(data[0]);
	}
}
