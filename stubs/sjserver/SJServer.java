// Stand-in for the SJ platform server, the game's account and payment server, which can't be
// had here. JDK only. It is given the app's GameID, KEY, IV and APKID, keeps members and orders
// in memory and answers SJ_API's calls (RandomMember, CreateMember, Login, EditPassword,
// PayLogin, CreateOrder, GoToPay) with JSON: StatusCode "0000" for success, another code and a
// Message when refused. Data parameters are read as SJ_API writes them: AES/CBC/PKCS5Padding with
// the SHA-256 of KEY and the MD5 of IV (UTF-16LE bytes), Base64, URL-encoded.
// Command line: java stubs/sjserver/SJServer.java PORT GAMEID KEY IV APKID
package sjserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SJServer {
	private final HttpServer server;
	private final String gameId, key, iv, apkId;
	private final SecureRandom random = new SecureRandom();
	/** account to password */
	private final Map<String, String> members = new ConcurrentHashMap<>();
	/** order number to whether it is paid */
	private final Map<String, Boolean> orders = new ConcurrentHashMap<>();

	public SJServer(int port, String gameId, String key, String iv, String apkId) throws IOException {
		this.gameId = gameId;
		this.key = key;
		this.iv = iv;
		this.apkId = apkId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SJServer server = new SJServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		System.out.println("SJ stand-in server at " + server.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether the order is paid, or null for an order that this server did not issue. */
	public Boolean isPaid(String orderNo) {
		return orders.get(orderNo);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = parseForm(query == null ? "" : query);
			params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = exchange.getRequestURI().getPath();
			answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
		} catch (Exception e) {
			answer = refuse("1005", "Bad request: " + e);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private String answer(String call, Map<String, String> p) throws Exception {
		if (call.equals("RandomMember")) {
			String account = randomWord(10), password = randomWord(8);
			members.put(account, password);
			return ok("Account", account, "Password", password);
		}
		if (call.equals("GoToPay")) {
			String orderNo = p.get("OrderNo");
			if (!orders.containsKey(orderNo)) return refuse("1001", "Unknown order");
			if (!orders.replace(orderNo, false, true)) return refuse("1002", "Order already paid");
			return ok("OrderNo", orderNo);
		}
		if (!gameId.equals(p.get("GameID"))) return refuse("1004", "Wrong GameID");
		if (call.equals("CreateOrder")) {
			String account = p.get("Account");
			String expected = md5(key + account + p.get("PlatformID") + p.get("Product") + gameId
					+ p.get("ServerNo") + apkId + iv).toUpperCase();
			if (!expected.equals(p.get("Key"))) return refuse("1004", "Wrong Key");
			if (!members.containsKey(account)) return refuse("1001", "Unknown account");
			String orderNo = "SJ" + System.currentTimeMillis() + randomWord(4);
			orders.put(orderNo, false);
			return ok("OrderNo", orderNo);
		}
		String data = decrypt(p.get("Data"));
		String account = field(data, "Account"), password = field(data, "Password");
		switch (call) {
		case "CreateMember":
			if (members.putIfAbsent(account, password) != null) return refuse("1002", "Account exists");
			return ok("Account", account);
		case "PayLogin":
			if (!apkId.equals(p.get("APKID"))) return refuse("1004", "Wrong APKID");
			// falls through: otherwise checked as a login
		case "Login":
		case "EditPassword":
			String known = members.get(account);
			if (known == null) return refuse("1001", "Unknown account");
			if (!known.equals(password)) return refuse("1003", "Wrong password");
			if (call.equals("EditPassword")) members.put(account, field(data, "NewPassword"));
			return ok("Account", account);
		default:
			return refuse("1005", "Unknown call " + call);
		}
	}

	private String decrypt(String data) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_16LE));
		byte[] v = MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_16LE));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
	}

	/** A field of the flat JSON object that SJ_API writes: a string, or a bare number. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
		return !m.find() ? null : m.group(1) != null ? unescape(m.group(1)) : m.group(2);
	}

	/** Undoes the backslash escapes of a JSON string, a "u" with four hex digits included. */
	private static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				c = text.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private String randomWord(int length) {
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < length; i++) {
			word.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
		}
		return word.toString();
	}

	private static String ok(String... fields) {
		StringBuilder json = new StringBuilder("{\"StatusCode\":\"0000\"");
		for (int i = 0; i < fields.length; i += 2) {
			json.append(",\"").append(fields[i]).append("\":\"").append(escape(fields[i + 1])).append('"');
		}
		return json.append('}').toString();
	}

	private static String refuse(String code, String message) {
		return "{\"StatusCode\":\"" + code + "\",\"Message\":\"" + escape(message) + "\"}";
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
