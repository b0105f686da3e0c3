/*
 * Stand-in for the SSO device-pairing service the app reaches through network/MmApiConnector and MmRestClient (not
 * served by any registry; written from the app's calls in managers/MmLoginManager). Runs on this machine only:
 *   GET {sso}GenerateUid?id=<deviceId>&pin=<pin>          -> {uid, uid_pub}   only for the PIN held in stubs/data/portal.json
 *   GET {sso}GenerateMobileCode?id=<uid_pub>&client_id=..  -> {challenge, commid}
 *   GET {sso}MobileAuth?commid=..&ping=sha256hex(challenge + uid) -> {pong}
 * The pong is a short-lived one-time token signed with the secret in the data file; PortalApiServer checks it at
 * /subscriber/login/ebok. Every call needs Basic credentials from the data file ("sso" section).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.Http.fail;
import static standin.Http.obj;
import static standin.Http.str;

public final class SsoServer {
	public static final int DEFAULT_PORT = 18481;

	private final JsonObject sso;
	/** uid_pub -> {uid, login, deviceId} */
	private final Map<String, String[]> devices = new HashMap<>();
	/** commid -> {uid_pub, challenge, expiry millis} */
	private final Map<String, String[]> codes = new HashMap<>();
	private HttpServer server;

	private SsoServer(JsonObject data) {
		this.sso = data.getAsJsonObject("sso");
	}

	public static SsoServer start(int port) throws java.io.IOException {
		SsoServer s = new SsoServer(Http.loadData());
		List<Http.Route> routes = new ArrayList<>();
		routes.add(new Http.Route("GET", "GenerateUid", 'S', s::generateUid));
		routes.add(new Http.Route("GET", "GenerateMobileCode", 'S', s::generateMobileCode));
		routes.add(new Http.Route("GET", "MobileAuth", 'S', s::mobileAuth));
		s.server = Http.serve(port, "/sso/", routes, (r, access) -> {
			if (!r.basic(str(s.sso, "credentials"))) throw fail(401, "unauthorized");
		}, s);
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/sso/";
	}

	public void stop() {
		Http.stop(server);
	}

	private Object generateUid(Http.Req r) {
		String deviceId = r.q("id"), pin = r.q("pin");
		if (deviceId == null || deviceId.isEmpty()) throw fail(400, "missing.id");
		for (JsonElement e : sso.getAsJsonArray("pairings")) {
			JsonObject pairing = e.getAsJsonObject();
			if (pairing.get("pin").getAsString().equals(pin)) {
				String uid = Http.randomHex(16), uidPub = Http.randomHex(16);
				devices.put(uidPub, new String[]{uid, pairing.get("login").getAsString(), deviceId});
				return obj("uid", uid, "uid_pub", uidPub);
			}
		}
		throw fail(403, "invalid.pin");
	}

	private Object generateMobileCode(Http.Req r) {
		String uidPub = r.q("id");
		if (!str(sso, "clientId").equals(r.q("client_id"))) throw fail(403, "invalid.client");
		if (uidPub == null || !devices.containsKey(uidPub)) throw fail(404, "unknown.device");
		String challenge = Http.randomHex(16), commid = Http.randomHex(12);
		long expiry = System.currentTimeMillis() + sso.get("pongValiditySeconds").getAsLong() * 1000L;
		codes.put(commid, new String[]{uidPub, challenge, Long.toString(expiry)});
		return obj("challenge", challenge, "commid", commid);
	}

	private Object mobileAuth(Http.Req r) {
		String[] code = codes.remove(r.q("commid") == null ? "" : r.q("commid"));
		if (code == null || Long.parseLong(code[2]) < System.currentTimeMillis()) throw fail(404, "unknown.commid");
		String[] device = devices.get(code[0]);
		if (device == null || !Http.sha256hex(code[1] + device[0]).equals(r.q("ping"))) throw fail(403, "invalid.ping");
		return obj("pong", issuePong(sso, device[1]));
	}

	/** A one-time token for the login: base64url(login|expiry|nonce) "." hmac(secret, payload). */
	static String issuePong(JsonObject sso, String login) {
		long expiry = System.currentTimeMillis() + sso.get("pongValiditySeconds").getAsLong() * 1000L;
		String payload = login + "|" + expiry + "|" + Http.randomHex(8);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
				+ "." + Http.hmacHex(str(sso, "secret"), payload);
	}

	/** The payload {login, expiry, nonce} of a pong whose signature holds and which has not expired, else null. */
	static String[] checkPong(JsonObject sso, String pong) {
		if (pong == null || pong.indexOf('.') < 0) return null;
		String payload;
		try {
			payload = new String(Base64.getUrlDecoder().decode(pong.substring(0, pong.indexOf('.'))), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		String[] parts = payload.split("\\|");
		if (parts.length != 3 || !Http.hmacHex(str(sso, "secret"), payload).equals(pong.substring(pong.indexOf('.') + 1))) return null;
		return Long.parseLong(parts[1]) < System.currentTimeMillis() ? null : parts;
	}

	public static void main(String[] args) throws Exception {
		SsoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("SSO stand-in at " + s.url());
	}
}
