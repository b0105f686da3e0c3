/*
 * Robolectric tests that drive the app's account screens through AppDriver, one driver per test in
 * try-with-resources so its servers stop and the activity is torn down. Each step clicks real
 * views or dialog buttons, then calls runUntil, which advances the main looper until the app's
 * background calls have changed the screen. Results are read from the "PreferencesManager" shared
 * preferences and RestClient's cookie. The call and endSession helpers reach the API server over
 * plain HTTP to change a session behind the app's back. The Recorder proxy sits between the app
 * and that server to count the requests the app sends.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.prilatro.obvolor.portal.network.RestClient;
import standin.PortalApiServer;

/** Log in by pairing with a PIN, session kept alive and silent re-login, log out, promo code. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void pairingWithThePinLogsIn() throws Exception {
        // The driver's constructor already points apiUrl and apiSsoUrl at its own servers, so
        // start() launches against them.
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.activity().showSettings();
            // The settings list must be laid out before click, which looks up its recyclerView and
            // asserts that the row exists.
            app.runUntil("the settings", () -> app.view("settings_frag", R.id.recyclerView) != null);
            click(app, "settings_frag", "Zaloguj się");
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);

            app.view("login_frag", R.id.loginButton).performClick();
            // This is checked right after the click without running the looper, so the empty-PIN
            // error must be set during the click itself.
            assertEquals("Należy wpisać PIN", ((TextInputLayout) app.view("login_frag", R.id.pinForm)).getError());

            ((EditText) app.view("login_frag", R.id.pin)).setText("111111");
            app.view("login_frag", R.id.loginButton).performClick();
            // A PIN the SSO does not pair ends in an error dialog, and bokUid stays absent, so
            // nothing is stored after a failed pairing.
            app.runUntil("the wrong-PIN message", () -> dialogText().contains("sprawdź czy podany PIN jest poprawny"));
            assertFalse(prefs(app).contains("bokUid"));

            ((EditText) app.view("login_frag", R.id.pin)).setText(AppDriver.PIN);
            app.view("login_frag", R.id.loginButton).performClick();
            // Waits for two things: the login fragment is gone and the settings show the sign-out
            // row.
            app.runUntil("back on the settings", () -> app.fragment("login_frag") == null && app.shows("Wyloguj się"));
            assertTrue(app.shows("login: jan.kowalski"));
            // The default true makes this fail when the key is absent, so loggedOut must be stored
            // and must be false.
            assertFalse(prefs(app).getBoolean("loggedOut", true));
            assertTrue(prefs(app).contains("bokUid"));
        }
    }

    @Test
    public void theSessionIsPingedAndRenewedSilentlyAfterA401AndAPingRefusalLogsOut() throws Exception {
        try (AppDriver app = new AppDriver(); Recorder api = new Recorder(app.api)) {
            // Set before start() so that the launch and login requests already pass through the
            // recorder; the count below expects the first login to be seen.
            prefs(app).edit().putString("apiUrl", api.url()).apply();
            app.start();
            app.logIn();
            assertEquals(1, api.count("POST /api/subscriber/login/ebok"));
            app.runUntil("the first session ping", () -> api.count("PUT /api/subscriber/httpsession") == 1);
            // The next ping goes out at half the session time the server gave (30 min).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            app.runUntil("the next session ping", () -> api.count("PUT /api/subscriber/httpsession") == 2);

            // The server ends the session; a call that fails with 401 logs the paired device in again.
            String uid = prefs(app).getString("bokUid", null);
            // The old cookie is kept so the renewed one can be shown to differ.
            String session = RestClient.getCookie();
            // The logout goes straight to the server with the app's cookie, so the app's session
            // ends without the app being told.
            assertEquals(200, endSession(app, session));
            app.activity().showSettings();
            app.runUntil("the settings", () -> app.shows("Wyloguj się"));
            // Opening the consents row sends a request on the ended session.
            click(app, "settings_frag", "Zgody");
            app.runUntil("the silent login", () -> api.count("POST /api/subscriber/login/ebok") == 2
                    && !RestClient.getCookie().isEmpty() && !session.equals(RestClient.getCookie()));
            // The first consent-list GET comes before the last login POST, so the call that failed
            // with 401 led to the re-login rather than following it.
            assertTrue(api.requests.indexOf("GET /api/subscriber/agreement/list") < api.requests.lastIndexOf("POST /api/subscriber/login/ebok"));
            app.run(500);
            // The re-login is silent: no login screen is shown and the stored pairing uid is
            // unchanged.
            assertNull(app.fragment("login_frag"));
            assertEquals(uid, prefs(app).getString("bokUid", null));

            // A ping the server refuses (401) logs out and forgets the pairing.
            assertEquals(200, endSession(app, RestClient.getCookie()));
            app.runUntil("the logout", () -> !prefs(app).contains("bokUid"));
            // Two pings were counted earlier; the refused one is the third.
            assertEquals(3, api.count("PUT /api/subscriber/httpsession"));
            assertFalse(prefs(app).contains("bokUidPub"));
            app.activity().showSettings();
            app.runUntil("the sign-in row", () -> app.shows("Zaloguj się"));
        }
    }

    @Test
    public void loggingOutEndsTheSessionAndForgetsThePairing() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            String session = RestClient.getCookie();
            // A 200 here proves the session is valid before logout, so the later 401 can only come
            // from the logout.
            assertEquals(200, call(app, "GET", "subscriber/detail", session));
            app.activity().showSettings();
            app.runUntil("the sign-out row", () -> app.shows("Wyloguj się"));
            click(app, "settings_frag", "Wyloguj się");
            app.runUntil("the sign-in row", () -> app.shows("Zaloguj się") && !app.shows("Wyloguj się"));
            assertFalse(prefs(app).contains("bokUid"));
            assertFalse(prefs(app).contains("bokUidPub"));
            // The default false makes this fail when the key is absent, so loggedOut must be
            // stored and set to true.
            assertTrue(prefs(app).getBoolean("loggedOut", false));
            // The server-side logout finishes after the screen changes, so the old cookie is
            // polled until the server answers 401.
            app.runUntil("the server logout", () -> call(app, "GET", "subscriber/detail", session) == 401);
        }
    }

    @Test
    public void aPromoCodeIsCheckedByTheServer() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            app.activity().showSettings();
            app.runUntil("the settings", () -> app.shows("Wyloguj się"));
            click(app, "settings_frag", "Kod promocyjny");
            // The dialog is looked up by its fragment tag; the cast fails if the row opened some
            // other kind of fragment.
            DialogFragment fragment = (DialogFragment) app.activity().getSupportFragmentManager().findFragmentByTag("[PromoCodeDialog]");
            MaterialDialog promo = (MaterialDialog) fragment.getDialog();
            assertTrue(promo.isShowing());

            promo.getActionButton(DialogAction.POSITIVE).performClick();
            // Read without running the looper, so the empty-code toast is raised within the click.
            assertEquals("Należy wpisać kod", ShadowToast.getTextOfLatestToast());

            promo.getInputEditText().setText("LATO99");
            promo.getActionButton(DialogAction.POSITIVE).performClick();
            app.runUntil("the unknown-code message", () -> dialogText().equals("Podany kod jest nieprawidłowy"));
            // Dismissing the error dialog makes dialogText return "" until the next answer's
            // dialog appears, so later waits do not match an old message.
            ShadowDialog.getLatestDialog().dismiss();

            promo.getInputEditText().setText("ZIMA16");
            promo.getActionButton(DialogAction.POSITIVE).performClick();
            app.runUntil("the expired-code message", () -> dialogText().equals("promotion.code.expired"));
            ShadowDialog.getLatestDialog().dismiss();
            // A rejected code leaves the input dialog open for another try.
            assertTrue(promo.isShowing());

            // A code padded with spaces and typed in lower case still leads to an activation.
            promo.getInputEditText().setText(" wiosna17 ");
            promo.getActionButton(DialogAction.POSITIVE).performClick();
            app.runUntil("the activation", () -> dialogText().startsWith("Aktywowano"));
            // The expected end date is now plus 30 days: 30 × 86,400,000 = 2,592,000,000 ms, which
            // exceeds int range, hence the long literal; on 01.03 this gives 31.03.
            String till = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 30 * 86_400_000L));
            // The start date and both times may be any digits; only the end date must equal till,
            // with its dots escaped for the regex. The first argument shows the actual text on
            // failure.
            assertTrue(dialogText(), dialogText().matches("Aktywowano promocję Wiosna z filmem\\. Promocja jest ważna od "
                    + "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d do " + till.replace(".", "\\.") + " \\d\\d:\\d\\d"));
            // A successful activation closes the input dialog.
            assertFalse(promo.isShowing());
        }
    }

    private static SharedPreferences prefs(AppDriver app) {
        // This is the file where the app keeps bokUid, bokUidPub, loggedOut and apiUrl.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesManager", Context.MODE_PRIVATE);
    }

    /** The server ends a session, as when it expires: its own logout call with the session's cookie. */
    private static int endSession(AppDriver app, String cookie) {
        // The server's own logout call, sent with the session's cookie.
        return call(app, "POST", "subscriber/logout", cookie);
    }

    /** A call to the stand-in API with the API's credentials and the given session cookie; answers the status. */
    private static int call(AppDriver app, String method, String path, String cookie) {
        try {
            // path is appended straight to api.url(), so it is given without a leading slash.
            HttpURLConnection c = (HttpURLConnection) new URL(app.api.url() + path + "?platform=ANDROID").openConnection();
            c.setRequestMethod(method);
            // The Basic credentials are read from the seed file on every call.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(apiCredentials().getBytes(StandardCharsets.UTF_8)));
            c.setRequestProperty("Cookie", cookie);
            if ("POST".equals(method)) {
                // setDoOutput must come before getOutputStream; the POST carries the small JSON
                // body "0".
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write("0".getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode returns 4xx codes without throwing, so a 401 comes back as a plain
            // status.
            int status = c.getResponseCode();
            c.disconnect();
            return status;
        } catch (IOException e) {
            // An I/O failure fails the test, including inside a runUntil condition.
            throw new AssertionError(e);
        }
    }

    private static String apiCredentials() throws IOException {
        // The path is relative to the working directory in which the tests run.
        return new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/data/portal.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().get("apiCredentials").getAsString();
    }

    /** A front for the stand-in API that forwards every request and keeps "METHOD path" of each, in order. */
    private static final class Recorder implements AutoCloseable {
        /**
         * The list is synchronized because handler threads add entries while the test thread reads
         * them.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        Recorder(PortalApiServer target) throws IOException {
            // Port 0 picks a free port on loopback; url() reads the port that was actually bound.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool lets concurrent app requests be forwarded without waiting for one
            // another; close() relies on this executor being an ExecutorService.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", ex -> {
                // Only the path is recorded, without the query, e.g. "PUT
                // /api/subscriber/httpsession", which is the form count() is given.
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                // Forwards to the target with the full URI, query included.
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + target.port() + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                // Each request header is copied, including Cookie and Authorization, so the target
                // sees the app's session.
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    for (String v : h.getValue()) {
                        c.addRequestProperty(h.getKey(), v);
                    }
                }
                byte[] body = readAll(ex.getRequestBody());
                // Output is enabled only for a request body, because HttpURLConnection turns a GET
                // with doOutput into a POST.
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                int status = c.getResponseCode();
                // For 400 and above getInputStream throws, so the error stream is read, and it may
                // be null.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                byte[] answer = in == null ? new byte[0] : readAll(in);
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    // The null key is the status line; the length and encoding headers are left to
                    // sendResponseHeaders, which sets them from the length given below.
                    if (h.getKey() != null && !h.getKey().equalsIgnoreCase("Content-Length") && !h.getKey().equalsIgnoreCase("Transfer-Encoding")) {
                        ex.getResponseHeaders().put(h.getKey(), h.getValue());
                    }
                }
                // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
                // length.
                ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                if (answer.length > 0) {
                    ex.getResponseBody().write(answer);
                }
                ex.close();
            });
            server.start();
        }

        String url() {
            // Same loopback host and /api/ prefix as the app's requests, so the recorded paths
            // start with /api/.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        }

        int count(String request) {
            // Collections.frequency iterates the list, and iterating a synchronized list needs its
            // lock.
            synchronized (requests) {
                return Collections.frequency(requests, request);
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        @Override
        public void close() {
            // Stops at once, then ends the pool threads that would otherwise outlive the test.
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    /**
     * This answers "" instead of throwing while no showing MaterialDialog with content exists, so
     * runUntil conditions stay false until the dialog appears.
     */
    private static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof MaterialDialog) || !d.isShowing() || ((MaterialDialog) d).getContentView() == null) {
            return "";
        }
        return ((MaterialDialog) d).getContentView().getText().toString();
    }

    /** Clicks the row of the fragment's list that shows the text, scrolling the list down to it as a user does. */
    private static void click(AppDriver app, String tag, String text) {
        // Scrolls by half the list's height at most 10 times, running the looper 100 ms after each
        // scroll so new rows are bound before the next search.
        RecyclerView list = (RecyclerView) app.view(tag, R.id.recyclerView);
        View v = AppDriver.find(list, text);
        for (int i = 0; v == null && i < 10 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            app.run(100);
            v = AppDriver.find(list, text);
        }
        assertNotNull(text, v);
        // The text view itself may have no listener; the walk goes up to the row that does.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Lets the click's work start before the caller's next step.
        app.run(100);
    }

}
