/*
 * Checks the parental flow against the test server through AppDriver. Opening the adult category
 * first shows an adult-content agreement and then a PIN screen, and the right PIN unlocks the held
 * list. In Settings the lock is switched off through the agreement and the PIN and switched back
 * on with one tap. After the UI steps each test reads the subscriber's details straight from the
 * server over HTTP, with the app's own session cookie, to see that the server-side flags have
 * changed. The helpers find list rows by their text, scrolling a list up to ten half-heights to
 * reach them.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.prilatro.obvolor.portal.fragments.MoreFragment;
import pl.prilatro.obvolor.portal.network.RestClient;

/** Parental PIN after HTTP 480 code 1, accepting adult content (480 code 2), the parental lock in Settings. */
@RunWith(RobolectricTestRunner.class)
public class ParentalJobsTest {
    @Test
    public void acceptingAdultContentSendsTheHeldListOnToThePin() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            openAdultFilms(app);
            app.runUntil("the adult agreement", () -> app.fragment("parent_screen_tag") != null
                    && app.shows("Potwierdzam, że mam ukończone 18 lat."));
            assertTrue(app.shows("Treści dla dorosłych"));
            // The server still holds adultAccepted false before the agreement is confirmed.
            assertFalse(detail(app).get("adultAccepted").getAsBoolean());

            // Confirming records the agreement, and the retried list then stops at the PIN screen
            // instead of showing films.
            app.view("parent_screen_tag", R.id.confirm).performClick();
            app.runUntil("the PIN screen for the retried list", () -> app.fragment("parent_pin") != null);
            app.run(500);
            assertNull(app.fragment("parent_screen_tag"));
            assertTrue(detail(app).get("adultAccepted").getAsBoolean());
            // The film title stays hidden until the PIN is entered.
            assertFalse(app.shows("Nocne spotkania"));
        }
    }

    @Test
    public void theParentalPinUnlocksTheHeldList() throws Exception {
        // Seeding adultAccepted true skips the agreement, so the PIN screen comes first.
        try (AppDriver app = AppDriver.withData(json -> json.getAsJsonObject("subscriber").addProperty("adultAccepted", true))) {
            app.start();
            app.logIn();
            openAdultFilms(app);
            app.runUntil("the PIN screen", () -> app.view("parent_pin", R.id.pin) != null);
            assertNull(app.fragment("parent_screen_tag"));
            TextInputLayout form = (TextInputLayout) app.view("parent_pin", R.id.pinForm);

            app.view("parent_pin", R.id.loginButton).performClick();
            // An empty PIN is refused on the spot, so the error is checked without waiting.
            assertEquals("Należy wpisać PIN", form.getError());

            ((EditText) app.view("parent_pin", R.id.pin)).setText("2468");
            app.view("parent_pin", R.id.loginButton).performClick();
            // A wrong PIN puts the message both on the field and in a toast, and the server keeps
            // pinVerified false.
            app.runUntil("the wrong-PIN message", () -> "Podany kod PIN jest nieprawidłowy".contentEquals(String.valueOf(form.getError())));
            assertEquals("Podany kod PIN jest nieprawidłowy", ShadowToast.getTextOfLatestToast());
            assertFalse(detail(app).get("pinVerified").getAsBoolean());

            ((EditText) app.view("parent_pin", R.id.pin)).setText("1357");
            app.view("parent_pin", R.id.loginButton).performClick();
            app.runUntil("the unlocked list", () -> app.fragment("parent_pin") == null && app.shows("Nocne spotkania"));
            assertTrue(detail(app).get("pinVerified").getAsBoolean());
        }
    }

    @Test
    public void theParentalLockIsTurnedOffAndOnInSettings() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            app.activity().showSettings();
            app.runUntil("the settings", () -> app.shows("Wyloguj się"));
            // The state view is taken once; the wait below polls its text until it reads Aktywna.
            TextView state = (TextView) row(app, "settings_frag", "Blokada rodzicielska").findViewById(R.id.state);
            app.runUntil("the lock state", () -> "Aktywna".contentEquals(state.getText()));

            // Turning the lock off goes through the agreement and then the PIN.
            click(app, "settings_frag", "Blokada rodzicielska");
            app.runUntil("the adult agreement", () -> app.view("parent_screen_tag", R.id.confirm) != null && app.shows("Treści dla dorosłych"));
            app.view("parent_screen_tag", R.id.confirm).performClick();
            app.runUntil("the PIN screen", () -> app.view("parent_pin", R.id.pin) != null);
            ((EditText) app.view("parent_pin", R.id.pin)).setText("1357");
            app.view("parent_pin", R.id.loginButton).performClick();
            app.runUntil("the lock off", () -> app.fragment("parent_pin") == null && app.fragment("parent_screen_tag") == null
                    && app.shows("Nieaktywna"));
            assertFalse(detail(app).get("parentalControlEnabled").getAsBoolean());

            // Turning it back on needs no PIN, and afterwards the server has adultAccepted false
            // again.
            click(app, "settings_frag", "Blokada rodzicielska");
            app.runUntil("the lock on", () -> app.shows("Aktywna") && !app.shows("Nieaktywna"));
            JsonObject detail = detail(app);
            assertTrue(detail.get("parentalControlEnabled").getAsBoolean());
            assertFalse(detail.get("adultAccepted").getAsBoolean());
        }
    }

    /** More tab -> Filmy -> the adult category, as a user picks it. */
    private static void openAdultFilms(AppDriver app) {
        app.tapTab(4);
        // The More tab is built after the tap, so its Filmy row is waited for before clicking.
        app.runUntil("the More tab", () -> more(app) != null && AppDriver.find(more(app).getView(), "Filmy") != null);
        clickIn(app, more(app).getView().findViewById(R.id.recyclerView), "Filmy");
        app.runUntil("the film categories", () -> AppDriver.find(more(app).getView(), "Wszystkie kategorie") != null);
        clickIn(app, more(app).getView().findViewById(R.id.recyclerView), "Erotyka");
    }


    private static Fragment more(AppDriver app) {
        for (Fragment f : app.activity().getSupportFragmentManager().getFragments()) {
            // Only an added MoreFragment with a view counts, since the manager can still list one
            // that is detached.
            if (f instanceof MoreFragment && f.isAdded() && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /** The file of seed data with the subscriber having accepted adult content already. */
    /** The subscriber's details as the server holds them for the app's session. */
    private static JsonObject detail(AppDriver app) throws IOException {
        // The Basic credentials come from the seed data file, read relative to the working
        // directory; the cookie makes the server answer for the app's session.
        String credentials = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/data/portal.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject().get("apiCredentials").getAsString();
        HttpURLConnection c = (HttpURLConnection) new URL(app.api.url() + "subscriber/detail?platform=ANDROID").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Cookie", RestClient.getCookie());
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            // Copies the body in 8 KB reads until the stream ends.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void click(AppDriver app, String tag, String text) {
        clickIn(app, app.view(tag, R.id.recyclerView), text);
    }

    private static View row(AppDriver app, String tag, String text) {
        return row(app, (RecyclerView) app.view(tag, R.id.recyclerView), text);
    }

    /** The row of the list that shows the text, scrolling the list down to it as a user does. */
    private static View row(AppDriver app, RecyclerView list, String text) {
        View v = AppDriver.find(list, text);
        // Scrolls at most 10 times, by half the list's height each time, and stops early once the
        // list cannot scroll further down.
        for (int i = 0; v == null && i < 10 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            app.run(100);
            v = AppDriver.find(list, text);
        }
        assertNotNull(text, v);
        // Climbs to the list's direct child, which is the row.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void clickIn(AppDriver app, View list, String text) {
        // Finds the text within its row, then climbs to the nearest ancestor with a click listener
        // and clicks it.
        View v = AppDriver.find(row(app, (RecyclerView) list, text), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.run(100);
    }

}
