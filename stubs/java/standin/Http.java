/*
 * Stand-in support (not served by any registry; no outside code stands behind it): the small HTTP plumbing shared by
 * PortalApiServer (stand-in for the portal API) and SsoServer (stand-in for the SSO device-pairing service), built on
 * the JDK's com.sun.net.httpserver and Gson. Routes, request parsing, JSON replies, the API's error body
 * {code, message, errors:[{message, field}]}, Basic credentials, hashes and the seed data file.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Http {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final String DATE = "yyyy-MM-dd HH:mm:ss";

	private Http() {
	}

	/** Thrown by a handler to answer with an error status and body. */
	static final class Fail extends RuntimeException {
		final int status;
		final JsonObject body;

		Fail(int status, JsonObject body) {
			super(body.toString());
			this.status = status;
			this.body = body;
		}
	}

	/** The API's error body: code, message, errors. */
	static Fail fail(int status, int code, String message, String... fieldAndMessage) {
		JsonArray errors = new JsonArray();
		for (int i = 0; i + 1 < fieldAndMessage.length; i += 2) {
			errors.add(obj("field", fieldAndMessage[i], "message", fieldAndMessage[i + 1]));
		}
		return new Fail(status, obj("code", code, "message", message, "errors", errors));
	}

	static Fail fail(int status, String message) {
		return fail(status, status, message);
	}

	/** A reply other than JSON (MPD, segments, images). */
	static final class Raw {
		final int status;
		final String type;
		final byte[] bytes;

		Raw(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	static final class Route {
		final String method;
		final Pattern pattern;
		final char access;
		final Handler handler;

		Route(String method, String regex, char access, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile(regex);
			this.access = access;
			this.handler = handler;
		}
	}

	/** One request: method, path below the context, query (multi-valued), body, cookies, path groups. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final Map<String, List<String>> query = new LinkedHashMap<>();
		final String body;
		Matcher m;
		Object session;
		final List<String> setCookies = new ArrayList<>();

		Req(HttpExchange ex, String path) throws IOException {
			this.ex = ex;
			this.method = ex.getRequestMethod();
			this.path = path;
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					if (pair.isEmpty()) continue;
					int eq = pair.indexOf('=');
					String k = dec(eq < 0 ? pair : pair.substring(0, eq));
					String v = eq < 0 ? "" : dec(pair.substring(eq + 1));
					query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
				}
			}
			this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}

		private static String dec(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		String q(String k) {
			List<String> v = query.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		List<String> qs(String k) {
			List<String> v = query.get(k);
			List<String> out = new ArrayList<>();
			if (v != null) for (String s : v) if (!s.isEmpty()) out.add(s);
			return out;
		}

		long ql(String k, long def) {
			String v = q(k);
			if (v == null || v.isEmpty()) return def;
			try {
				return Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				throw fail(400, "invalid.parameter." + k);
			}
		}

		int qi(String k, int def) {
			return (int) ql(k, def);
		}

		int gi(int group) {
			return Integer.parseInt(m.group(group));
		}

		String g(int group) {
			return m.group(group);
		}

		/** The body as a JSON object; a JSON string or anything else gives an empty object. */
		JsonObject json() {
			try {
				JsonElement e = new JsonParser().parse(body);
				return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			} catch (RuntimeException e) {
				return new JsonObject();
			}
		}

		JsonElement jsonAny() {
			try {
				return body.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(body);
			} catch (RuntimeException e) {
				return JsonNull.INSTANCE;
			}
		}

		String cookie(String name) {
			List<String> headers = ex.getRequestHeaders().get("Cookie");
			if (headers == null) return null;
			for (String h : headers) {
				for (String part : h.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
				}
			}
			return null;
		}

		boolean basic(String credentials) {
			String h = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
			return expected.equals(h);
		}

		String remoteIp() {
			return ex.getRemoteAddress().getAddress().getHostAddress();
		}
	}

	/** Access gate a server applies per route before the handler runs (may throw Fail). */
	interface Gate {
		void check(Req r, char access);
	}

	/**
	 * Starts an HttpServer on 127.0.0.1:port (0 = any free port) with one context; each request is matched against the
	 * routes (full-path regex on the part below the context) and answered under the lock object.
	 */
	static HttpServer serve(int port, String context, List<Route> routes, Gate gate, Object lock) throws IOException {
		// Replies are written without waiting for the client's ACKs (Nagle's delay made each media segment take ~40 ms).
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext(context, ex -> {
			try {
				String path = ex.getRequestURI().getPath().substring(context.length());
				Req req = new Req(ex, path);
				Object out;
				int status = 200;
				try {
					Route found = null;
					boolean pathKnown = false;
					for (Route route : routes) {
						Matcher m = route.pattern.matcher(path);
						if (!m.matches()) continue;
						pathKnown = true;
						if (route.method.equals(req.method) || route.method.equals("*")) {
							found = route;
							req.m = m;
							break;
						}
					}
					if (found == null) throw fail(pathKnown ? 405 : 404, pathKnown ? "method.not.allowed" : "not.found");
					synchronized (lock) {
						gate.check(req, found.access);
						out = found.handler.handle(req);
					}
				} catch (Fail f) {
					status = f.status;
					out = f.body;
				} catch (RuntimeException e) {
					e.printStackTrace();
					status = 500;
					out = fail(500, "internal.error").body;
				}
				for (String c : req.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
				if (out instanceof Raw) {
					Raw raw = (Raw) out;
					send(ex, raw.status, raw.type, raw.bytes);
				} else {
					JsonElement json = out instanceof JsonElement ? (JsonElement) out : GSON.toJsonTree(out);
					send(ex, status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	static void stop(HttpServer server) {
		server.stop(0);
		if (server.getExecutor() instanceof ExecutorService) ((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	/** JSON object from key/value pairs; values go through Gson (null values are left out). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v == null) continue;
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
		}
		return o;
	}

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	static int num(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
	}

	static boolean flag(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
	}

	static String fmt(long millis) {
		return new SimpleDateFormat(DATE).format(new Date(millis));
	}

	static long parse(String date) {
		try {
			return new SimpleDateFormat(DATE).parse(date).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static String sha256hex(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hmacHex(String key, String s) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return hex(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		new java.security.SecureRandom().nextBytes(b);
		return hex(b);
	}

	/**
	 * The seed data: system property standin.data, else stubs/data/portal.json looked up from the working directory
	 * upwards.
	 */
	static JsonObject loadData() throws IOException {
		String prop = System.getProperty("standin.data");
		File file = prop != null ? new File(prop) : null;
		for (File dir = new File("").getAbsoluteFile(); file == null && dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/data/portal.json");
			if (f.isFile()) file = f;
		}
		if (file == null || !file.isFile()) throw new IOException("stubs/data/portal.json not found (set -Dstandin.data=...)");
		return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
