/*
 * Stand-in for the portal API the app reaches through network/ApiConnector and RestClient (not served by any
 * registry; written from the app's calls and models). A small working server on this machine: an in-memory store
 * seeded from stubs/data/portal.json (channels with EPG programmes generated around the current time, VOD films and
 * series, categories, sections, packets, subscriber, wallet, documents, ...). Lists are filtered, sorted, paged and
 * searched from the request; favourites, watched bookmarks, recordings, consents, devices and contact forms are
 * stored; the session is a cookie given at /subscriber/login/ebok (pong from SsoServer) and required after it (401).
 * Adult content answers HTTP 480 (code 3 login, 2 accept, 1 PIN) while the parental lock is on.
 * Billing: every payment endpoint answers unpaid and no product's status is paid; only the tests' TestBilling
 * changes that. A licence request is always refused (403). The playlist URL answers a small unprotected DASH MPD (a video
 * track in two qualities and an audio track) whose segments (a few bytes each) this server also serves.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static standin.Http.fail;
import static standin.Http.flag;
import static standin.Http.fmt;
import static standin.Http.num;
import static standin.Http.obj;
import static standin.Http.str;

public final class PortalApiServer {
	public static final int DEFAULT_PORT = 18480;
	private static final long MIN = 60_000L, DAY = 86_400_000L;
	private static final int SEGMENT_SECONDS = 4;
	private static final String SESSION_COOKIE = "PORTALSESSION";

	private final JsonObject data, subscriber;
	final Map<Integer, JsonObject> products = new LinkedHashMap<>();
	private final List<JsonObject> channels = new ArrayList<>(), vods = new ArrayList<>(), packets = new ArrayList<>();
	private final Map<Integer, JsonObject> programmes = new LinkedHashMap<>();
	private final Map<Integer, List<JsonObject>> guide = new HashMap<>();
	/** Written only by tests (standin.TestBilling under src/test): product id -> {since, till}. */
	final Map<Integer, long[]> paid = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, long[]> videoSessions = new HashMap<>();
	private final Map<Integer, Long> favourites = new LinkedHashMap<>();
	private final Map<Integer, long[]> watched = new LinkedHashMap<>();
	private final Map<Integer, long[]> recordings = new LinkedHashMap<>();
	private final Map<Integer, Boolean> consents = new HashMap<>();
	private final Map<String, JsonObject> devices = new LinkedHashMap<>();
	private final Map<String, Long> usedPromotions = new HashMap<>();
	private final Set<String> usedPongs = new HashSet<>();
	private final List<JsonObject> contactForms = new ArrayList<>();
	private final List<JsonObject> trackingEvents = new ArrayList<>();
	private int nextRecordingId = 1;
	private boolean adultAccepted;
	private boolean identityRequired, identityVerified;
	private long lastLoggedAt;
	private HttpServer server;

	private static final class Session {
		final String id = UUID.randomUUID().toString();
		long till;
		boolean pinVerified;
	}

	private PortalApiServer(JsonObject data) {
		this.data = data;
		this.subscriber = data.getAsJsonObject("subscriber");
		this.adultAccepted = flag(subscriber, "adultAccepted");
		for (JsonElement e : data.getAsJsonArray("channels")) channels.add(add(e.getAsJsonObject(), "LIVE"));
		for (JsonElement e : data.getAsJsonArray("products")) {
			JsonObject p = add(e.getAsJsonObject(), null);
			vods.add(p);
			for (JsonElement s : p.has("seasons") ? p.getAsJsonArray("seasons") : new JsonArray()) {
				for (JsonElement ep : s.getAsJsonObject().getAsJsonArray("episodes")) {
					JsonObject episode = add(ep.getAsJsonObject(), "EPISODE");
					episode.addProperty("serialId", p.get("id").getAsInt());
					for (String k : new String[]{"categories", "rating", "year", "hd", "offlineAvailable", "adult", "createdAt"}) {
						if (p.has(k)) episode.add(k, p.get(k));
					}
				}
			}
		}
		for (JsonElement e : data.getAsJsonArray("packets")) packets.add(add(e.getAsJsonObject(), "PACKET"));
		for (JsonElement e : data.getAsJsonArray("agreements")) {
			consents.put(num(e.getAsJsonObject(), "id"), flag(e.getAsJsonObject(), "value"));
		}
		for (JsonElement e : data.getAsJsonArray("devices")) devices.put(str(e.getAsJsonObject(), "uid"), e.getAsJsonObject().deepCopy());
		generateGuide(System.currentTimeMillis());
	}

	private JsonObject add(JsonObject p, String type) {
		if (type != null) p.addProperty("type", type);
		products.put(p.get("id").getAsInt(), p);
		return p;
	}

	/** EPG: each channel's programme templates repeated from catchupDays before today's midnight to 3 days after. */
	private void generateGuide(long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long from = c.getTimeInMillis() - num(data, "catchupDays") * DAY, to = c.getTimeInMillis() + 3 * DAY;
		for (JsonObject ch : channels) {
			int id = ch.get("id").getAsInt(), n = 0;
			JsonArray templates = ch.getAsJsonArray("programmes");
			List<JsonObject> list = new ArrayList<>();
			for (long t = from; t < to; n++) {
				JsonObject tpl = templates.get(n % templates.size()).getAsJsonObject();
				long till = t + num(tpl, "minutes") * MIN;
				JsonObject pg = obj("id", id * 100000 + n, "channelId", id, "title", str(tpl, "title"),
						"description", str(tpl, "description"), "genres", tpl.get("genres"), "since", t, "till", till);
				list.add(pg);
				programmes.put(id * 100000 + n, pg);
				t = till;
			}
			guide.put(id, list);
		}
	}

	public static PortalApiServer start(int port) throws java.io.IOException {
		PortalApiServer s = new PortalApiServer(Http.loadData());
		s.server = Http.serve(port, "/api/", s.routes(), s::gate, s);
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/api/";
	}

	public void stop() {
		Http.stop(server);
	}

	/**
	 * For tests only: when on, playback answers "subscriber.identity.not.verified" until the subscriber's ID-card number
	 * (in the data file) is sent to /subscriber/idnumber.
	 */
	public void setIdentityVerificationRequired(boolean required) {
		synchronized (this) {
			identityRequired = required;
			identityVerified = false;
		}
	}

	public static void main(String[] args) throws Exception {
		PortalApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Portal API stand-in at " + s.url());
	}

	// ---------------------------------------------------------------- access

	/** P: API call (Basic credentials, platform), session optional; S: session required; M: media, no credentials. */
	private void gate(Http.Req r, char access) {
		if (access == 'M') return;
		if (!r.basic(str(data, "apiCredentials"))) throw fail(401, "unauthorized");
		if (!"ANDROID".equals(r.q("platform"))) throw fail(400, "platform.required");
		String id = r.cookie(SESSION_COOKIE);
		Session s = id == null ? null : sessions.get(id);
		long now = System.currentTimeMillis();
		if (s != null && s.till < now) {
			sessions.remove(id);
			s = null;
		}
		if (s != null) s.till = now + num(data, "sessionMinutes") * MIN;
		if (s == null && access == 'S') throw fail(401, "http.session.required");
		r.session = s;
	}

	private static Session session(Http.Req r) {
		return (Session) r.session;
	}

	private boolean unlocked(Session s) {
		return s != null && adultAccepted && s.pinVerified;
	}

	/** HTTP 480: code 3 log in first, 2 accept adult content, 1 give the parental PIN. */
	private void adultGate(Session s) {
		if (s == null) throw fail(480, 3, "parental.control.login.required");
		if (!adultAccepted) throw fail(480, 2, "parental.control.adult.not.accepted");
		if (!s.pinVerified) throw fail(480, 1, "parental.control.pin.required");
	}

	private boolean visible(JsonObject p, Session s) {
		return !flag(p, "adult") || unlocked(s);
	}

	private JsonObject product(int id, Predicate<JsonObject> kind) {
		JsonObject p = products.get(id);
		if (p == null || !kind.test(p)) throw fail(404, "product.not.found");
		return p;
	}

	private static boolean is(JsonObject p, String type) {
		return type.equals(str(p, "type"));
	}

	private boolean isPaid(int id) {
		return paidTill(id) != null;
	}

	/** End of the access bought for the product itself, its series or a packet holding it; null when unpaid. */
	private Long paidTill(int id) {
		if (paid.containsKey(id)) return paid.get(id)[1];
		JsonObject p = products.get(id);
		if (p != null && p.has("serialId") && paid.containsKey(num(p, "serialId"))) return paid.get(num(p, "serialId"))[1];
		for (JsonObject packet : packets) {
			if (paid.containsKey(num(packet, "id")) && contains(packet.getAsJsonArray("products"), id)) return paid.get(num(packet, "id"))[1];
		}
		return null;
	}

	private static java.util.stream.Stream<JsonElement> stream(JsonArray a) {
		return java.util.stream.StreamSupport.stream(a.spliterator(), false);
	}

	private static boolean contains(JsonArray ids, int id) {
		if (ids != null) for (JsonElement e : ids) if (e.getAsInt() == id) return true;
		return false;
	}

	// ---------------------------------------------------------------- routes

	private List<Http.Route> routes() {
		List<Http.Route> r = new ArrayList<>();
		Object ok = obj();
		r.add(new Http.Route("GET", "version", 'P', q -> data.get("apiVersion")));
		r.add(new Http.Route("POST", "subscriber/login/ebok", 'P', this::login));
		r.add(new Http.Route("POST", "subscriber/logout", 'S', q -> {
			sessions.remove(session(q).id);
			q.setCookies.add(SESSION_COOKIE + "=; Path=/; Max-Age=0");
			return "OK";
		}));
		r.add(new Http.Route("PUT", "subscriber/httpsession", 'S', q -> obj("now", System.currentTimeMillis(), "till", session(q).till)));
		r.add(new Http.Route("GET", "subscriber/detail", 'S', q -> subscriberDetail(session(q))));
		r.add(new Http.Route("POST", "subscriber/adult/accept", 'S', q -> {
			adultAccepted = true;
			return ok;
		}));
		r.add(new Http.Route("POST", "subscriber/adult/enable", 'S', q -> {
			adultAccepted = false;
			for (Session s : sessions.values()) s.pinVerified = false;
			return ok;
		}));
		r.add(new Http.Route("POST", "subscriber/adult/pin", 'S', q -> {
			if (!str(subscriber, "parentalPin").equals(str(q.json(), "pin"))) throw fail(400, "unable.to.verify.pin");
			session(q).pinVerified = true;
			return ok;
		}));
		r.add(new Http.Route("GET", "subscriber/agreement/list", 'S', q -> agreements("agreements", consents)));
		r.add(new Http.Route("POST", "subscriber/agreement", 'S', this::updateAgreements));
		r.add(new Http.Route("GET", "subscriber/bookmark", 'S', this::bookmarks));
		r.add(new Http.Route("POST", "subscriber/bookmark", 'S', this::addBookmark));
		r.add(new Http.Route("DELETE", "subscriber/bookmark", 'S', q -> {
			(isFavourite(q) ? favourites : watched).remove(q.qi("productId", -1));
			return ok;
		}));
		r.add(new Http.Route("GET", "subscriber/wallet/free", 'S', q -> obj("amount", data.getAsJsonObject("wallet").get("amount"))));
		r.add(new Http.Route("GET", "subscriber/wallet/payment/list", 'S', q -> page(q, json(data.getAsJsonObject("wallet").getAsJsonArray("items")))));
		r.add(new Http.Route("GET", "subscriber/payment/list", 'S', q -> page(q, payments(false))));
		r.add(new Http.Route("GET", "subscriber/payment/active/list", 'S', q -> page(q, payments(true))));
		r.add(new Http.Route("GET", "subscriber/recording/statistic", 'S', q -> obj("quotaTotal", num(data, "recordingQuotaMinutes"), "timeTotal", recordedMinutes())));
		r.add(new Http.Route("GET", "subscriber/device/list", 'S', q -> devices.values()));
		r.add(new Http.Route("POST", "subscriber/idnumber", 'S', q -> {
			String number = str(q.json(), "identityCardNumber");
			if (number == null || !number.trim().equalsIgnoreCase(str(subscriber, "identityCardNumber"))) {
				throw fail(400, 400, "identity.card.number.invalid", "identityCardNumber", "identity.card.number.invalid");
			}
			identityVerified = true;
			return ok;
		}));

		r.add(new Http.Route("GET", "product/live/category/list", 'P', q -> data.get("liveCategories")));
		r.add(new Http.Route("GET", "product/vod/category/list", 'P', q -> data.get("vodCategories")));
		r.add(new Http.Route("GET", "product/live/list", 'P', this::liveList));
		r.add(new Http.Route("GET", "product/live/epg/list", 'P', this::epgList));
		r.add(new Http.Route("GET", "product/live/epg/search", 'P', q -> epgSearch(q, false)));
		r.add(new Http.Route("GET", "product/live/epg/search/catchup", 'P', q -> epgSearch(q, true)));
		r.add(new Http.Route("GET", "product/live/epg/(\\d+)", 'P', q -> {
			JsonObject pg = programmes.get(q.gi(1));
			if (pg == null) throw fail(404, "live.epg.programme.not.found");
			JsonObject ch = products.get(num(pg, "channelId"));
			if (flag(ch, "adult")) adultGate(session(q));
			return programme(pg, session(q), true);
		}));
		r.add(new Http.Route("GET", "product/vod/list", 'P', this::vodList));
		r.add(new Http.Route("GET", "product/vod/search", 'P', this::vodSearch));
		r.add(new Http.Route("GET", "product/vod/(\\d+)", 'P', q -> details(product(q.gi(1), p -> is(p, "VOD")), session(q))));
		r.add(new Http.Route("GET", "product/vod/serial/(\\d+)", 'P', q -> details(product(q.gi(1), p -> is(p, "SERIAL")), session(q))));
		r.add(new Http.Route("GET", "product/vod/(\\d+)/recommendation", 'P', q -> recommendations(product(q.gi(1), p -> is(p, "VOD")), session(q))));
		r.add(new Http.Route("GET", "product/vod/(\\d+)/serial/recommendation", 'P', q -> recommendations(product(q.gi(1), p -> is(p, "SERIAL")), session(q))));
		r.add(new Http.Route("GET", "product/section/list/(main|vod|kids)", 'P', this::sections));
		r.add(new Http.Route("GET", "product/packet/list", 'P', q -> page(q, packets.stream().map(p -> packet(p, session(q), true)).collect(Collectors.toList())).get("items")));
		r.add(new Http.Route("GET", "product/packet/(\\d+)", 'P', q -> packet(product(q.gi(1), p -> is(p, "PACKET")), session(q), true)));
		r.add(new Http.Route("GET", "product/(\\d+)", 'P', q -> details(product(q.gi(1), p -> true), session(q))));
		r.add(new Http.Route("GET", "product/(\\d+)/player/configuration", 'S', this::playerConfiguration));
		r.add(new Http.Route("PUT", "product/videosession/([^/]+)", 'S', q -> {
			long[] vs = videoSessions.get(q.g(1));
			long now = System.currentTimeMillis();
			if (vs == null || vs[0] < now) throw fail(403, "video.session.not.found");
			vs[0] = now + num(data, "videoSessionMinutes") * MIN;
			return obj("now", now, "till", vs[0]);
		}));
		r.add(new Http.Route("DELETE", "product/videosession/([^/]+)", 'S', q -> {
			if (videoSessions.remove(q.g(1)) == null) throw fail(404, "video.session.not.found");
			return ok;
		}));
		r.add(new Http.Route("POST", "product/live/recording/epg/(\\d+)/directory", 'S', this::record));
		r.add(new Http.Route("GET", "product/live/recording/directory", 'S', q -> obj("id", num(subscriber, "id"), "name", "Nagrania",
				"recordings", recordings.keySet().stream().map(this::recording).collect(Collectors.toList()))));
		r.add(new Http.Route("DELETE", "product/live/recording/(\\d+)", 'S', q -> {
			if (recordings.remove(q.gi(1)) == null) throw fail(404, "recording.not.found");
			return ok;
		}));
		r.add(new Http.Route("POST", "product/promotion/code/check", 'S', this::promotion));
		r.add(new Http.Route("GET", "payment/agreement/list", 'P', q -> agreements("paymentAgreements", new HashMap<>())));
		r.add(new Http.Route("POST", "payment/product/(\\d+)/(\\d+)/(wallet|sms|postpaid|free|test)", 'S', this::pay));
		r.add(new Http.Route("GET", "document/([^/]+)", 'P', q -> {
			JsonElement doc = data.getAsJsonObject("documents").get(q.g(1));
			if (doc == null) throw fail(404, "document.not.found");
			return doc;
		}));
		r.add(new Http.Route("POST", "contact/create", 'P', q -> {
			JsonObject form = q.json();
			List<String> errors = new ArrayList<>();
			for (String k : new String[]{"senderEmail", "title", "content"}) {
				if (str(form, k) == null || str(form, k).trim().isEmpty()) {
					errors.add(k);
					errors.add("not.blank");
				}
			}
			if (!errors.isEmpty()) throw fail(400, 400, "validation.failed", errors.toArray(new String[0]));
			form.addProperty("createdAt", fmt(System.currentTimeMillis()));
			contactForms.add(form);
			return ok;
		}));

		r.add(new Http.Route("GET", "product/(\\d+)/playlist", 'M', this::playlist));
		r.add(new Http.Route("GET", "product/(\\d+)/media/([A-Z]+)/((?:audio-)?(?:init\\.m4s|seg-(\\d+)\\.m4s))", 'M', this::segment));
		r.add(new Http.Route("*", "licence(/.*)?", 'M', q -> {
			throw fail(403, "licence.refused");
		}));
		r.add(new Http.Route("*", "tracking", 'M', q -> {
			trackingEvents.add(obj("at", fmt(System.currentTimeMillis()), "body", q.jsonAny()));
			return new Http.Raw(204, "text/plain", new byte[0]);
		}));
		r.add(new Http.Route("GET", "img/([\\w.-]+)\\.png", 'M', q -> new Http.Raw(200, "image/png", PNG)));
		r.add(new Http.Route("GET", "share/(\\d+)", 'M', q -> new Http.Raw(200, "text/html; charset=UTF-8",
				("<html><body><h1>" + str(product(q.gi(1), p -> true), "title") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8))));
		return r;
	}

	// ---------------------------------------------------------------- login, subscriber

	private Object login(Http.Req r) {
		JsonObject req = r.json();
		String pong = str(req, "pong");
		String[] token = SsoServer.checkPong(data.getAsJsonObject("sso"), pong);
		if (token == null || usedPongs.contains(pong) || !token[0].equals(str(subscriber, "login"))) {
			throw fail(403, "sso.authentication.failed");
		}
		usedPongs.add(pong);
		long now = System.currentTimeMillis();
		Session s = new Session();
		s.till = now + num(data, "sessionMinutes") * MIN;
		sessions.put(s.id, s);
		r.setCookies.add(SESSION_COOKIE + "=" + s.id + "; Path=/; HttpOnly");
		String uid = str(req, "uid");
		if (uid != null) {
			JsonObject d = devices.get(uid);
			devices.put(uid, obj("uid", uid, "maker", str(req, "maker"), "platform", "ANDROID", "agent", str(req, "agent"),
					"agentVersion", str(req, "appVersion"), "os", str(req, "os"), "osVersion", str(req, "osVersion"),
					"createdAt", d != null ? str(d, "createdAt") : fmt(now), "lastLoggedAt", fmt(now), "lastLoggedIp", r.remoteIp()));
		}
		JsonObject out = subscriberJson();
		out.addProperty("login", str(subscriber, "login"));
		out.addProperty("lastLoggedAt", fmt(lastLoggedAt == 0 ? now : lastLoggedAt));
		lastLoggedAt = now;
		return out;
	}

	private JsonObject subscriberJson() {
		JsonArray roles = new JsonArray();
		for (JsonElement e : subscriber.getAsJsonArray("roles")) roles.add(obj("name", e));
		return obj("id", subscriber.get("id"), "email", subscriber.get("email"), "firstName", subscriber.get("firstName"),
				"lastName", subscriber.get("lastName"), "createdAt", subscriber.get("createdAt"), "roles", roles);
	}

	private JsonObject subscriberDetail(Session s) {
		JsonObject out = subscriberJson();
		out.addProperty("adultAccepted", adultAccepted);
		out.addProperty("pinVerified", s.pinVerified);
		out.addProperty("parentalControlEnabled", !unlocked(s));
		return out;
	}

	private JsonArray agreements(String key, Map<Integer, Boolean> values) {
		JsonArray out = new JsonArray();
		for (JsonElement e : data.getAsJsonArray(key)) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			if (values.containsKey(num(a, "id"))) a.addProperty("value", values.get(num(a, "id")));
			out.add(a);
		}
		return out;
	}

	private Object updateAgreements(Http.Req r) {
		Map<Integer, Boolean> next = new HashMap<>(consents);
		JsonArray sent = r.json().has("agreements") ? r.json().getAsJsonArray("agreements") : new JsonArray();
		for (JsonElement e : sent) {
			int id = num(e.getAsJsonObject(), "id");
			if (!next.containsKey(id)) throw fail(404, "agreement.not.found");
			next.put(id, flag(e.getAsJsonObject(), "value"));
		}
		for (JsonElement e : data.getAsJsonArray("agreements")) {
			if (flag(e.getAsJsonObject(), "obligatory") && !next.get(num(e.getAsJsonObject(), "id"))) {
				throw fail(400, 400, "can.not.change.obligatory.agreement", "agreements", "can.not.change.obligatory.agreement");
			}
		}
		consents.putAll(next);
		return obj();
	}

	// ---------------------------------------------------------------- bookmarks

	private static boolean isFavourite(Http.Req r) {
		String type = r.q("type");
		if (!"FAVOURITE".equals(type) && !"WATCHED".equals(type)) throw fail(400, "bookmark.type.invalid");
		return "FAVOURITE".equals(type);
	}

	private Object bookmarks(Http.Req r) {
		boolean fav = isFavourite(r);
		JsonArray items = new JsonArray();
		for (Map.Entry<Integer, ?> e : (fav ? favourites : watched).entrySet()) {
			JsonObject p = products.get(e.getKey());
			if (p == null || !visible(p, session(r))) continue;
			long at = fav ? (Long) e.getValue() : ((long[]) e.getValue())[1];
			items.add(obj("createdAt", fmt(at), "modifiedAt", fmt(at), "product", productJson(p)));
		}
		return obj("type", r.q("type"), "title", fav ? "Ulubione" : "Obejrzane", "id", num(subscriber, "id"), "items", items);
	}

	private Object addBookmark(Http.Req r) {
		boolean fav = isFavourite(r);
		JsonObject b = r.json();
		int id = num(b, "productId");
		product(id, p -> true);
		if (fav) favourites.putIfAbsent(id, System.currentTimeMillis());
		else watched.put(id, new long[]{num(b, "playTime"), System.currentTimeMillis()});
		return obj();
	}

	// ---------------------------------------------------------------- catalogue JSON

	private JsonObject images(String kind, int id) {
		JsonArray list = new JsonArray();
		list.add(obj("mainUrl", url() + "img/" + kind + "-" + id + ".png", "miniUrl", url() + "img/" + kind + "-" + id + "-mini.png"));
		return obj("pc", list);
	}

	/** The Product shape used in lists (VOD, SERIAL, EPISODE, LIVE, PACKET). */
	private JsonObject productJson(JsonObject p) {
		int id = num(p, "id");
		JsonObject covers = images(is(p, "LIVE") ? "logo" : "cover", id);
		return obj("id", id, "type", str(p, "type"), "title", str(p, "title"), "originalTitle", str(p, "originalTitle"),
				"duration", num(p, "duration"), "year", num(p, "year"), "rating", p.get("rating"), "hd", flag(p, "hd"),
				"covers", covers, "images", covers, "active", !p.has("active") || flag(p, "active"),
				"shareUrl", url() + "share/" + id, "serialId", p.get("serialId"), "offlineAvailable", flag(p, "offlineAvailable"));
	}

	private JsonObject status(int id, Session s) {
		long[] w = s == null ? null : watched.get(id);
		JsonObject p = products.get(id);
		Long paidTill = paidTill(id);
		Integer progress = w == null || num(p, "duration") == 0 ? null : (int) Math.min(100, w[0] * 100 / (num(p, "duration") * 60L));
		return obj("bookmark", w == null ? 0 : w[0], "paid", paidTill != null, "favourite", s != null && favourites.containsKey(id),
				"progressWatching", progress, "paidTill", paidTill == null ? null : fmt(paidTill));
	}

	private JsonObject schedules(JsonObject p) {
		JsonObject prices = p.has("prices") ? p.getAsJsonObject("prices") : new JsonObject();
		JsonArray items = new JsonArray();
		int price = prices.entrySet().stream().filter(e -> !e.getKey().equals("TEST")).mapToInt(e -> e.getValue().getAsInt()).min().orElse(0);
		long now = System.currentTimeMillis();
		if (prices.size() > 0) {
			JsonObject sms = p.has("sms") && prices.has("PREPAID_SMS") ? p.getAsJsonObject("sms").deepCopy() : null;
			if (sms != null) sms.add("value", prices.get("PREPAID_SMS"));
			items.add(obj("id", num(p, "id") * 10 + 1, "paymentDuration", num(p, "paymentHours"), "prices", prices, "priceSms", sms,
					"price", price, "since", fmt(now - DAY), "till", fmt(now + 365 * DAY)));
		}
		return obj("items", items, "active", prices.size() > 0, "till", fmt(now + 365 * DAY), "price", price);
	}

	private JsonArray names(JsonObject p, String key) {
		JsonArray out = new JsonArray();
		if (p.has(key)) for (JsonElement e : p.getAsJsonArray(key)) out.add(obj("name", e));
		return out;
	}

	private JsonArray categoriesOf(JsonObject p) {
		JsonArray out = new JsonArray();
		JsonArray all = data.getAsJsonArray(is(p, "LIVE") ? "liveCategories" : "vodCategories");
		for (JsonElement c : all) if (contains(p.getAsJsonArray("categories"), num(c.getAsJsonObject(), "id"))) out.add(c);
		return out;
	}

	private JsonArray packetsOf(int id, Session s) {
		JsonArray out = new JsonArray();
		for (JsonObject packet : packets) if (contains(packet.getAsJsonArray("products"), id)) out.add(packet(packet, s, false));
		return out;
	}

	/** The product's platforms in the data file, else the data file's top-level list. */
	private JsonArray platforms(JsonObject p) {
		JsonArray out = new JsonArray();
		for (JsonElement n : (p.has("platforms") ? p : data).getAsJsonArray("platforms")) out.add(obj("name", n));
		return out;
	}

	/** ProductDetails: any product by id; adult products answer 480 while locked. */
	private JsonObject details(JsonObject p, Session s) {
		if (flag(p, "adult")) adultGate(s);
		int id = num(p, "id");
		JsonObject out = productJson(p);
		out.add("status", status(id, s));
		out.add("schedules", schedules(p));
		out.add("categories", categoriesOf(p));
		out.add("genres", names(p, "genres"));
		out.add("actors", names(p, "actors"));
		out.add("directors", names(p, "directors"));
		out.add("scriptwriters", names(p, "scriptwriters"));
		out.add("packets", packetsOf(id, s));
		out.add("platforms", platforms(p));
		out.addProperty("description", str(p, "description"));
		out.addProperty("movie", is(p, "VOD") || is(p, "EPISODE"));
		out.addProperty("trailer", flag(p, "trailer"));
		JsonArray gallery = new JsonArray();
		for (int i = 1; i <= 3; i++) gallery.add(images("still-" + id, i).getAsJsonArray("pc").get(0));
		out.add("gallery", obj("pc", gallery));
		if (p.has("seasons")) {
			JsonArray seasons = new JsonArray();
			for (JsonElement se : p.getAsJsonArray("seasons")) {
				JsonObject season = se.getAsJsonObject();
				JsonArray episodes = new JsonArray();
				for (JsonElement e : season.getAsJsonArray("episodes")) {
					JsonObject ep = e.getAsJsonObject();
					episodes.add(obj("id", ep.get("id"), "movie", true, "trailer", false, "offlineAvailable", flag(p, "offlineAvailable"),
							"episode", ep.get("episode"), "duration", ep.get("duration"), "title", ep.get("title"),
							"description", ep.get("description"), "status", status(num(ep, "id"), s)));
				}
				seasons.add(obj("id", season.get("id"), "number", season.get("number"), "title", season.get("title"), "episodes", episodes));
			}
			out.add("seasons", seasons);
		}
		if (is(p, "PACKET")) out.add("products", packet(p, s, true).get("products"));
		return out;
	}

	private JsonObject packet(JsonObject p, Session s, boolean withProducts) {
		JsonArray list = new JsonArray();
		if (withProducts) {
			for (JsonElement e : p.getAsJsonArray("products")) {
				if (visible(products.get(e.getAsInt()), s)) list.add(productJson(products.get(e.getAsInt())));
			}
		}
		return obj("id", p.get("id"), "title", p.get("title"), "description", p.get("description"), "active", flag(p, "active"),
				"platforms", platforms(p), "products", withProducts ? list : null, "schedules", schedules(p), "status", status(num(p, "id"), s));
	}

	/** Epg (channel) shape, with the given programmes (or none). */
	private JsonObject channel(JsonObject ch, Session s, List<JsonObject> progs) {
		int id = num(ch, "id");
		JsonArray list = new JsonArray();
		if (progs != null) for (JsonObject pg : progs) list.add(programme(pg, s, false));
		return obj("id", id, "title", str(ch, "title"), "rank", num(ch, "rank"), "logos", images("logo", id), "slides", images("slide", id),
				"active", true, "status", status(id, s), "packets", packetsOf(id, s), "epgProgrammes", progs == null ? null : list);
	}

	private JsonObject programme(JsonObject pg, Session s, boolean withLive) {
		JsonObject ch = products.get(num(pg, "channelId"));
		long now = System.currentTimeMillis(), since = pg.get("since").getAsLong(), till = pg.get("till").getAsLong();
		boolean archived = since >= now - num(data, "catchupDays") * DAY;
		Integer recordingId = s == null ? null : recordingOf(num(pg, "id"));
		return obj("id", pg.get("id"), "title", pg.get("title"), "description", pg.get("description"), "since", fmt(since), "till", fmt(till),
				"genres", names(pg, "genres"), "screenshots", images("epg", num(pg, "id")), "slides", images("slide", num(ch, "id")),
				"available", true, "npvrAvailable", flag(ch, "npvr") && till > now,
				"catchupAvailable", flag(ch, "catchup") && till <= now && archived,
				"recordingAvailable", recordingId != null,
				"recordingEventId", (flag(ch, "catchup") || flag(ch, "npvr")) && since <= now && archived ? pg.get("id") : null,
				"live", withLive ? channel(ch, s, null) : null, "recording", recordingId == null ? null : recording(recordingId));
	}

	// ---------------------------------------------------------------- lists, filters, sort, paging

	/** Ids of the categories named by slug, name or id; a value naming none selects nothing. */
	private Set<Integer> categoryIds(List<String> values, String key, Session s) {
		Set<Integer> ids = new HashSet<>();
		for (String v : values) {
			for (JsonElement e : data.getAsJsonArray(key)) {
				JsonObject c = e.getAsJsonObject();
				if (v.equalsIgnoreCase(str(c, "slug")) || v.equalsIgnoreCase(str(c, "name")) || v.equals(str(c, "id"))) {
					if (flag(c, "adult")) adultGate(s);
					ids.add(num(c, "id"));
				}
			}
		}
		if (!values.isEmpty() && ids.isEmpty()) ids.add(Integer.MIN_VALUE);
		return ids;
	}

	private Predicate<JsonObject> filters(Http.Req r, List<String> categoryValues, String key) {
		Session s = session(r);
		Set<Integer> cats = categoryIds(categoryValues, key, s);
		List<String> filter = r.qs("filter[]");
		return p -> visible(p, s)
				&& (cats.isEmpty() || stream(p.getAsJsonArray("categories")).anyMatch(c -> cats.contains(c.getAsInt())))
				&& (!filter.contains("AVAILABLE") || isPaid(num(p, "id")))
				&& (!filter.contains("FAVOURITE") || s != null && favourites.containsKey(num(p, "id")));
	}

	private static List<JsonObject> sorted(List<JsonObject> list, String sort, String order) {
		Comparator<JsonObject> cmp = Comparator.comparing(p -> {
			JsonElement v = p.get(sort);
			return v == null || v.isJsonNull() ? "" : v.getAsJsonPrimitive().isNumber()
					? String.format(Locale.ROOT, "%015.3f", v.getAsDouble()) : v.getAsString().toLowerCase(Locale.ROOT);
		});
		if ("desc".equalsIgnoreCase(order)) cmp = cmp.reversed();
		List<JsonObject> out = new ArrayList<>(list);
		out.sort(cmp.thenComparing(p -> num(p, "id")));
		return out;
	}

	/** {meta:{totalCount}, items} of the firstResult/maxResults window. */
	private static JsonObject page(Http.Req r, List<? extends JsonElement> all) {
		int first = Math.max(0, r.qi("firstResult", 0)), max = r.qi("maxResults", 0);
		JsonArray items = new JsonArray();
		for (int i = first; i < all.size() && (max <= 0 || i < first + max); i++) items.add(all.get(i));
		return obj("meta", obj("totalCount", all.size()), "items", items);
	}

	private static List<JsonObject> json(JsonArray array) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : array) out.add(e.getAsJsonObject());
		return out;
	}

	private JsonObject current(int channelId, long t) {
		for (JsonObject pg : guide.get(channelId)) if (pg.get("since").getAsLong() <= t && t < pg.get("till").getAsLong()) return pg;
		return null;
	}

	private Object liveList(Http.Req r) {
		Session s = session(r);
		List<JsonObject> list = channels.stream().filter(filters(r, r.qs("category[]"), "liveCategories")).collect(Collectors.toList());
		list = sorted(list, r.q("sort") == null ? "rank" : r.q("sort"), r.q("order"));
		int epgLimit = "false".equals(r.q("current")) ? 0 : r.qi("epgLimit", 1);
		long now = System.currentTimeMillis();
		List<JsonObject> lives = new ArrayList<>();
		for (JsonObject ch : list) {
			List<JsonObject> progs = new ArrayList<>();
			JsonObject cur = current(num(ch, "id"), now);
			List<JsonObject> g = guide.get(num(ch, "id"));
			for (int i = cur == null ? g.size() : g.indexOf(cur); i < g.size() && progs.size() < epgLimit; i++) progs.add(g.get(i));
			lives.add(channel(ch, s, progs));
		}
		return obj("now", fmt(now), "lives", page(r, lives).get("items"));
	}

	private Object epgList(Http.Req r) {
		Session s = session(r);
		long now = System.currentTimeMillis(), since = r.ql("since", now), till = r.ql("till", since);
		List<String> titles = r.qs("live[]"), ids = r.qs("liveId[]");
		Set<Integer> cats = categoryIds(r.qs("category[]"), "liveCategories", s);
		JsonArray lives = new JsonArray();
		for (JsonObject ch : channels) {
			boolean chosen = titles.contains(str(ch, "title")) || ids.contains(str(ch, "id"))
					|| !cats.isEmpty() && stream(ch.getAsJsonArray("categories")).anyMatch(c -> cats.contains(c.getAsInt()))
					|| titles.isEmpty() && ids.isEmpty() && cats.isEmpty();
			if (!chosen) continue;
			if (flag(ch, "adult")) {
				if (titles.isEmpty() && ids.isEmpty() && cats.isEmpty() && !unlocked(s)) continue;
				adultGate(s);
			}
			List<JsonObject> progs = guide.get(num(ch, "id")).stream()
					.filter(pg -> pg.get("since").getAsLong() <= till && pg.get("till").getAsLong() > since).collect(Collectors.toList());
			lives.add(channel(ch, s, progs));
		}
		return obj("now", fmt(now), "lives", lives);
	}

	private static boolean matches(String keyword, String... texts) {
		if (keyword == null || keyword.trim().isEmpty()) return false;
		for (String t : texts) if (t != null && t.toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT))) return true;
		return false;
	}

	private Object epgSearch(Http.Req r, boolean catchup) {
		Session s = session(r);
		long now = System.currentTimeMillis(), oldest = now - num(data, "catchupDays") * DAY;
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject pg : programmes.values()) {
			JsonObject ch = products.get(num(pg, "channelId"));
			long since = pg.get("since").getAsLong(), till = pg.get("till").getAsLong();
			boolean inTime = catchup ? flag(ch, "catchup") && till <= now && since >= oldest : till > now;
			if (inTime && visible(ch, s) && matches(r.q("keyword"), str(pg, "title"), str(pg, "description"))) found.add(pg);
		}
		found.sort(Comparator.comparing((JsonObject pg) -> pg.get("since").getAsLong() * (catchup ? -1 : 1)).thenComparing(pg -> num(pg, "id")));
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject pg : found) {
			JsonObject ch = products.get(num(pg, "channelId"));
			items.add(obj("id", pg.get("id"), "type", catchup ? "CATCH_UP" : "LIVE_EPG_PROGRAMME", "title", pg.get("title"),
					"description", pg.get("description"), "since", fmt(pg.get("since").getAsLong()), "till", fmt(pg.get("till").getAsLong()),
					"duration", (pg.get("till").getAsLong() - pg.get("since").getAsLong()) / MIN, "rating", ch.get("rating"),
					"active", true, "live", channel(ch, s, null)));
		}
		return obj("now", fmt(now), "epgs", page(r, items));
	}

	private Object vodList(Http.Req r) {
		List<JsonObject> list = vods.stream().filter(p -> is(p, "VOD")).filter(filters(r, r.qs("category[]"), "vodCategories")).collect(Collectors.toList());
		String sort = r.q("sort") == null ? "createdAt" : r.q("sort");
		String order = r.q("sort") == null ? "desc" : r.q("order");
		return page(r, sorted(list, sort, order).stream().map(this::productJson).collect(Collectors.toList()));
	}

	private Object vodSearch(Http.Req r) {
		Session s = session(r);
		List<JsonObject> list = vods.stream().filter(p -> visible(p, s)
				&& matches(r.q("keyword"), str(p, "title"), str(p, "originalTitle"), str(p, "description"))).collect(Collectors.toList());
		return page(r, sorted(list, "title", "asc").stream().map(this::productJson).collect(Collectors.toList()));
	}

	/** Other films and series sharing a category, most shared categories first, then newest. */
	private JsonArray recommendations(JsonObject p, Session s) {
		if (flag(p, "adult")) adultGate(s);
		Set<Integer> cats = stream(p.getAsJsonArray("categories")).map(JsonElement::getAsInt).collect(Collectors.toSet());
		Map<JsonObject, Long> shared = new HashMap<>();
		for (JsonObject o : vods) {
			long n = stream(o.getAsJsonArray("categories")).filter(c -> cats.contains(c.getAsInt())).count();
			if (o != p && n > 0 && visible(o, s)) shared.put(o, n);
		}
		JsonArray out = new JsonArray();
		shared.keySet().stream().sorted(Comparator.comparing((JsonObject o) -> -shared.get(o)).thenComparing(o -> -num(o, "year")))
				.limit(10).forEach(o -> out.add(productJson(o)));
		return out;
	}

	private Object sections(Http.Req r) {
		JsonArray out = new JsonArray();
		for (JsonElement e : data.getAsJsonObject("sections").getAsJsonArray(r.g(1))) {
			JsonObject sec = e.getAsJsonObject();
			JsonArray list = new JsonArray();
			for (JsonElement id : sec.getAsJsonArray("products")) {
				if (visible(products.get(id.getAsInt()), session(r))) list.add(productJson(products.get(id.getAsInt())));
			}
			out.add(obj("id", sec.get("id"), "name", sec.get("name"), "products", list, "urlApp", sec.get("urlApp")));
		}
		return out;
	}

	private List<JsonObject> payments(boolean activeOnly) {
		List<JsonObject> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		if (!activeOnly) {
			for (JsonElement e : data.getAsJsonArray("paymentHistory")) {
				JsonObject h = e.getAsJsonObject();
				long since = Http.parse(str(h, "since")), till = Http.parse(str(h, "till"));
				out.add(obj("id", h.get("id"), "createdAt", h.get("createdAt"), "since", h.get("since"), "till", h.get("till"),
						"price", h.get("price"), "channel", h.get("channel"), "status", h.get("status"), "cyclic", flag(h, "cyclic"),
						"active", till > now, "duration", (till - since) / 1000, "timeLeftToEnd", Math.max(0, (till - now) / 1000),
						"product", productJson(products.get(num(h, "productId")))));
			}
		}
		for (Map.Entry<Integer, long[]> e : paid.entrySet()) {
			JsonObject p = products.get(e.getKey());
			long since = e.getValue()[0], till = e.getValue()[1];
			if (p == null || till < now) continue;
			out.add(obj("createdAt", fmt(since), "since", fmt(since), "till", fmt(till), "price", schedules(p).get("price"),
					"channel", "TEST", "status", "ACTIVE", "active", true, "cyclic", false, "duration", (till - since) / 1000,
					"timeLeftToEnd", (till - now) / 1000, "product", productJson(p)));
		}
		return out;
	}

	// ---------------------------------------------------------------- payments, promotions

	/** Billing stand-in: checks the request against the data, then answers unpaid. */
	private Object pay(Http.Req r) {
		JsonObject p = product(r.gi(1), o -> o.has("prices"));
		JsonObject schedule = schedules(p).getAsJsonArray("items").get(0).getAsJsonObject();
		if (num(schedule, "id") != r.gi(2)) throw fail(404, "schedule.not.found");
		String method = r.g(3);
		String priceKey = Map.of("wallet", "WALLET", "sms", "PREPAID_SMS", "postpaid", "POSTPAID", "free", "FREE", "test", "TEST").get(method);
		JsonObject prices = schedule.getAsJsonObject("prices");
		if (!prices.has(priceKey)) throw fail(400, "payment.method.not.available");
		if ("test".equals(method) && !stream(subscriber.getAsJsonArray("roles")).anyMatch(e -> e.getAsString().equals("TESTER"))) {
			throw fail(400, "payment.method.not.available");
		}
		JsonElement body = r.jsonAny();
		JsonArray accepted = body.isJsonArray() ? body.getAsJsonArray()
				: body.isJsonObject() && body.getAsJsonObject().has("agreements") ? body.getAsJsonObject().getAsJsonArray("agreements") : new JsonArray();
		Set<Integer> ids = stream(accepted).map(e -> num(e.getAsJsonObject(), "id")).collect(Collectors.toSet());
		for (JsonElement e : data.getAsJsonArray("paymentAgreements")) {
			if (flag(e.getAsJsonObject(), "obligatory") && !ids.contains(num(e.getAsJsonObject(), "id"))) throw fail(400, "not.all.agreements.accepted");
		}
		if (isPaid(num(p, "id"))) throw fail(400, "payment.already.exists");
		int price = prices.get(priceKey).getAsInt();
		switch (method) {
			case "wallet":
				if (data.getAsJsonObject("wallet").get("amount").getAsInt() < price) throw fail(400, "insufficient.funds.in.wallet");
				throw fail(400, "payment.rejected");
			case "postpaid":
				if (num(data, "postpaidLimit") < price) throw fail(400, "postpaid.limit.exceeded");
				throw fail(400, "payment.rejected");
			case "sms":
				String code = str(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), "code");
				if (code == null || code.trim().isEmpty()) throw fail(400, 400, "sms.code.required", "code", "not.blank");
				throw fail(400, "sms.code.invalid");
			default:
				throw fail(400, "payment.rejected");
		}
	}

	private Object promotion(Http.Req r) {
		String code = str(r.json(), "code");
		long now = System.currentTimeMillis();
		for (JsonElement e : data.getAsJsonArray("promotionCodes")) {
			JsonObject promo = e.getAsJsonObject();
			if (code == null || !str(promo, "code").equalsIgnoreCase(code.trim())) continue;
			if (now < Http.parse(str(promo, "validSince")) || now > Http.parse(str(promo, "validTill"))) throw fail(400, "promotion.code.expired");
			if (usedPromotions.containsKey(str(promo, "code"))) throw fail(400, "promotion.code.already.used");
			usedPromotions.put(str(promo, "code"), now);
			return obj("name", promo.get("name"), "type", promo.get("type"), "since", fmt(now), "till", fmt(now + num(promo, "days") * DAY));
		}
		throw fail(400, "promotion.code.not.found");
	}

	// ---------------------------------------------------------------- recordings

	private Integer recordingOf(int programmeId) {
		for (Map.Entry<Integer, long[]> e : recordings.entrySet()) if (e.getValue()[0] == programmeId) return e.getKey();
		return null;
	}

	private JsonObject recording(int id) {
		JsonObject pg = programmes.get((int) recordings.get(id)[0]);
		JsonObject ch = products.get(num(pg, "channelId"));
		long now = System.currentTimeMillis(), till = pg.get("till").getAsLong();
		long expiresAt = till + num(data, "recordingRetentionDays") * DAY;
		String status = till > now ? "PENDING" : expiresAt < now ? "EXPIRED" : "READY";
		return obj("id", id, "name", pg.get("title"), "since", fmt(pg.get("since").getAsLong()), "till", fmt(till), "expiresAt", fmt(expiresAt),
				"status", status, "recordingEventId", "READY".equals(status) ? pg.get("id") : null, "live", channel(ch, null, null),
				"screenshots", images("epg", num(pg, "id")), "platforms", platforms(ch));
	}

	private int recordedMinutes() {
		int total = 0;
		for (long[] rec : recordings.values()) {
			JsonObject pg = programmes.get((int) rec[0]);
			total += (int) ((pg.get("till").getAsLong() - pg.get("since").getAsLong()) / MIN);
		}
		return total;
	}

	private Object record(Http.Req r) {
		JsonObject pg = programmes.get(r.gi(1));
		if (pg == null) throw fail(404, "live.epg.programme.not.found");
		JsonObject ch = products.get(num(pg, "channelId"));
		if (!flag(ch, "npvr") || pg.get("till").getAsLong() <= System.currentTimeMillis()) throw fail(400, "recording.not.available");
		if (!isPaid(num(ch, "id"))) throw fail(403, "product.not.paid");
		if (recordingOf(num(pg, "id")) != null) throw fail(400, "recording.already.exists");
		long minutes = (pg.get("till").getAsLong() - pg.get("since").getAsLong()) / MIN;
		if (recordedMinutes() + minutes > num(data, "recordingQuotaMinutes")) throw fail(400, "recording.quota.exceeded");
		int id = nextRecordingId++;
		recordings.put(id, new long[]{num(pg, "id"), System.currentTimeMillis()});
		return recording(id);
	}

	// ---------------------------------------------------------------- playback

	/** The content behind a play request: {product or channel, programme or null, seconds}; checks access. */
	private Object[] playable(int id, String type, Session s, boolean forConfiguration) {
		long now = System.currentTimeMillis();
		JsonObject p, pg = null;
		switch (type == null ? "" : type) {
			case "MOVIE":
				p = product(id, o -> is(o, "VOD") || is(o, "EPISODE"));
				break;
			case "TRAILER":
				p = product(id, o -> flag(o, "trailer"));
				break;
			case "LIVE":
				p = product(id, o -> is(o, "LIVE"));
				pg = current(id, now);
				break;
			case "CATCHUP":
			case "RECORDING":
				pg = programmes.get(id);
				if (pg == null) throw fail(404, "live.epg.programme.not.found");
				p = products.get(num(pg, "channelId"));
				if ("RECORDING".equals(type)) {
					Integer rec = recordingOf(id);
					if (rec == null || !"READY".equals(str(recording(rec), "status"))) throw fail(404, "recording.not.found");
				} else if (!programme(pg, s, false).get("catchupAvailable").getAsBoolean()) {
					throw fail(400, "live.epg.programme.is.not.available");
				}
				break;
			default:
				throw fail(404, "product.not.found");
		}
		if (flag(p, "adult") && forConfiguration) adultGate(s);
		if (!"TRAILER".equals(type) && !isPaid(num(p, "id"))) throw fail(403, "product.not.paid");
		long seconds = "TRAILER".equals(type) ? 90 : pg != null ? (pg.get("till").getAsLong() - pg.get("since").getAsLong()) / 1000 : num(p, "duration") * 60L;
		return new Object[]{p, pg, seconds};
	}

	private Object playerConfiguration(Http.Req r) {
		Session s = session(r);
		String type = r.q("type");
		if (identityRequired && !identityVerified) throw fail(400, "subscriber.identity.not.verified");
		Object[] play = playable(r.gi(1), type, s, true);
		JsonObject p = (JsonObject) play[0];
		long now = System.currentTimeMillis(), till = now + num(data, "videoSessionMinutes") * MIN;
		String vs = UUID.randomUUID().toString();
		videoSessions.put(vs, new long[]{till, r.gi(1)});
		long[] w = "MOVIE".equals(type) ? watched.get(r.gi(1)) : null;
		return obj("bookmark", w == null ? 0 : w[0], "hardwareDecoding", true,
				"videoSession", obj("now", now, "till", till, "videoSessionId", vs),
				"timeshiftAvailable", "LIVE".equals(type) && flag(p, "timeshift"), "startOverAvailable", "LIVE".equals(type) && flag(p, "timeshift"),
				"timeshiftDuration", "LIVE".equals(type) && flag(p, "timeshift") ? 7200 : 0, "displayRating", p.get("rating"),
				"tracking", obj("sessionId", vs, "url", url() + "tracking", "customerId", 1, "subscriberId", subscriber.get("id"),
						"contentId", r.gi(1), "customData", obj("type", type, "platform", "ANDROID")));
	}

	private Object playlist(Http.Req r) {
		int id = r.gi(1);
		String type = r.q("type"), vs = r.q("videoSessionId");
		if (vs != null && !vs.isEmpty() && !"null".equals(vs)) {
			long[] session = videoSessions.get(vs);
			if (session == null || session[0] < System.currentTimeMillis()) throw fail(403, "video.session.not.found");
		}
		Object[] play = playable(id, type, null, false);
		JsonObject p = (JsonObject) play[0], pg = (JsonObject) play[1];
		long seconds = (Long) play[2];
		// When the product has the protected flag, cenc:pssh here holds the Base64 of the key-ID
		// text from kid(). The CENC DASH signalling expects a Base64 PSSH box in that element
		// instead. The manifest still names cenc:default_KID and points the licence URL at this
		// server's licence route.
		String protection = flag(p, "protected") && !"TRAILER".equals(type)
				? "   <ContentProtection xmlns:cenc=\"urn:mpeg:cenc:2013\" schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\""
				+ " cenc:default_KID=\"" + kid(id) + "\"/>\n"
				+ "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\" value=\"Widevine\">"
				+ "<cenc:pssh xmlns:cenc=\"urn:mpeg:cenc:2013\">" + java.util.Base64.getEncoder().encodeToString(kid(id).getBytes(StandardCharsets.UTF_8))
				+ "</cenc:pssh><dashif:laurl xmlns:dashif=\"https://dashif.org/CPS\">" + url() + "licence</dashif:laurl></ContentProtection>\n" : "";
		String timing;
		if ("LIVE".equals(type)) {
			java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			timing = "type=\"dynamic\" availabilityStartTime=\"" + iso.format(pg.get("since").getAsLong())
					+ "\" minimumUpdatePeriod=\"PT" + SEGMENT_SECONDS + "S\" timeShiftBufferDepth=\"PT" + seconds + "S\"";
		} else {
			timing = "type=\"static\" mediaPresentationDuration=\"PT" + seconds + "S\"";
		}
		String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" " + timing + " minBufferTime=\"PT2S\">\n"
				+ " <BaseURL>" + url() + "product/" + id + "/media/" + type + "/</BaseURL>\n"
				+ " <Period id=\"1\" start=\"PT0S\">\n"
				+ "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\" segmentAlignment=\"true\">\n" + protection
				+ "   <Representation id=\"v1\" bandwidth=\"400000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\">\n"
				+ "    <SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000 + "\" startNumber=\"1\" initialization=\"init.m4s\" media=\"seg-$Number$.m4s\"/>\n"
				+ "   </Representation>\n"
				+ "   <Representation id=\"v2\" bandwidth=\"1200000\" width=\"1280\" height=\"720\" codecs=\"avc1.4d401f\">\n"
				+ "    <SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000 + "\" startNumber=\"1\" initialization=\"init.m4s\" media=\"seg-$Number$.m4s\"/>\n"
				+ "   </Representation>\n  </AdaptationSet>\n"
				+ "  <AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"pl\" segmentAlignment=\"true\">\n"
				+ "   <Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\">\n"
				+ "    <SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000 + "\" startNumber=\"1\" initialization=\"audio-init.m4s\" media=\"audio-seg-$Number$.m4s\"/>\n"
				+ "   </Representation>\n  </AdaptationSet>\n </Period>\n</MPD>\n";
		return new Http.Raw(200, "application/dash+xml", mpd.getBytes(StandardCharsets.UTF_8));
	}

	private static String kid(int productId) {
		return String.format(Locale.ROOT, "%08d-0000-4000-8000-000000000000", productId);
	}

	private Object segment(Http.Req r) {
		long seconds = (Long) playable(r.gi(1), r.g(2), null, false)[2];
		if (r.g(4) != null) {
			long n = Long.parseLong(r.g(4));
			if (n < 1 || (n - 1) * SEGMENT_SECONDS >= seconds) throw fail(404, "segment.not.found");
		}
		// Each segment body is only a text line of the type, product id and file name, sent as
		// video/mp4. A real media segment holds MP4 boxes. So the avc1 and mp4a data that the
		// manifest's codecs declare is not present in what is served.
		return new Http.Raw(200, "video/mp4", (r.g(2) + " " + r.g(1) + " " + r.g(3) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** A 1x1 transparent PNG for every cover, logo and still. */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
}
