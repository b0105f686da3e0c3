/*
 * Robolectric tests that drive the app through an AppDriver against the test API server. They
 * check that purchases show up on the purchases page and in the transactions list once the user
 * logs in with the PIN, and that the error-report form sends what was typed. Each test opens its
 * own AppDriver in try-with-resources, clicks views, and waits with runUntil for the next screen
 * before asserting on the rows laid out. The helpers read row texts, gather RecyclerView children,
 * find fragments by class, scroll to and click a labelled row, and read the server's stored
 * contact forms by reflection.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.prilatro.obvolor.portal.fragments.MoreFragment;
import pl.prilatro.obvolor.portal.fragments.PaymentsPageFragment;
import standin.PortalApiServer;
import standin.TestBilling;

/** Active purchases, transaction history, error report. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesJobsTest {

    @Test
    public void availableTabAsksToLogInThenListsActivePurchases() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // Product 101 is set paid before the tab opens, so after the login this list is
            // expected to hold exactly one row, for that film.
            TestBilling.setPaid(app.api, 101, true);
            app.tapTab(3);
            View available = page(app, PaymentsPageFragment.class).getView();
            // Before a login the cover is shown and the list has no laid-out rows.
            assertEquals(View.VISIBLE, available.findViewById(R.id.loginCover).getVisibility());
            assertEquals(0, rows(available).size());

            // The cover's own login button leads to the login fragment, and the test waits for its
            // PIN field to exist before typing into it.
            available.findViewById(R.id.loginButton).performClick();
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            ((EditText) app.view("login_frag", R.id.pin)).setText(AppDriver.PIN);
            app.view("login_frag", R.id.loginButton).performClick();
            // rows(available) is read again on each poll because the rows are only laid out once
            // the purchases arrive after the login.
            app.runUntil("the active purchase", () -> rows(available).size() == 1);

            assertEquals(View.GONE, available.findViewById(R.id.loginCover).getVisibility());
            View row = rows(available).get(0);
            assertEquals("Letni wiatr", text(row, R.id.title));
            assertEquals("VOD", text(row, R.id.type));
            // bought for 48 hours a moment ago
            assertTrue(text(row, R.id.time), text(row, R.id.time).startsWith("pozostało: 1 dni 23 godz."));

            // The product fragment's screen shows the title followed by " (", which is what
            // shows() polls for.
            row.performClick();
            app.runUntil("the film of the purchase", () -> app.fragment("product_frag") != null && app.shows("Letni wiatr ("));
        }
    }

    @Test
    public void transactionsAskToLogInThenListThePaymentsAndOpenTheirProduct() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            TestBilling.setPaid(app.api, 101, true);
            // Tab 4 is the More page; its "Transakcje" row is found by click(), which scrolls if
            // needed, and opening it without a session leads to the login screen.
            app.tapTab(4);
            click(app, page(app, MoreFragment.class).getView(), "Transakcje");
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            ((EditText) app.view("login_frag", R.id.pin)).setText(AppDriver.PIN);
            app.view("login_frag", R.id.loginButton).performClick();
            // Both parts are needed: login_frag must be gone and payments_frag must show three
            // rows, so the wait ends only after the login finished and the payments loaded.
            app.runUntil("the payments", () -> app.fragment("login_frag") == null && rows(app.fragment("payments_frag").getView()).size() == 3);

            List<View> rows = rows(app.fragment("payments_frag").getView());
            // paymentRow joins title, price, status and date with single spaces; for the third row
            // only the part up to the status is compared, so its date is left unchecked.
            assertEquals("VOD - Szybki pościg 9,90 zł Nieaktywna 06.01.2017 20:40", paymentRow(rows.get(0)));
            assertEquals("PAKIET - Pakiet Podstawowy 5,60 zł Nieaktywna 11.02.2017 09:03", paymentRow(rows.get(1)));
            assertTrue(paymentRow(rows.get(2)), paymentRow(rows.get(2)).startsWith("VOD - Letni wiatr 9,90 zł Aktywna "));

            rows.get(0).performClick();
            app.runUntil("the film of the payment", () -> app.shows("Szybki pościg (") && app.fragment("product_frag") != null);
        }
    }

    @Test
    public void errorReportFromAFilmIsSentWithTheUsersDetails() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            // showVodDetails(101) opens the film directly rather than going through the tabs.
            app.activity().showVodDetails(101);
            app.runUntil("the film", () -> app.view("product_frag", R.id.contact) != null && app.shows("Letni wiatr ("));
            app.view("product_frag", R.id.contact).performClick();
            app.runUntil("the form", () -> app.view("error_form", R.id.send) != null);
            // For a logged-in user the email and login fields come filled in before anything is
            // typed.
            assertEquals("jan.kowalski@example.org", text(app.fragment("error_form").getView(), R.id.email));
            assertEquals("jan.kowalski", text(app.fragment("error_form").getView(), R.id.login));

            ((EditText) app.view("error_form", R.id.topic)).setText("Brak dźwięku");
            ((EditText) app.view("error_form", R.id.content)).setText("Film gra bez dźwięku.");
            app.view("error_form", R.id.send).performClick();
            app.runUntil("the form to close", () -> app.fragment("error_form") == null);

            assertEquals("Dziękujemy za przesłane zgłoszenie", ShadowToast.getTextOfLatestToast());
            // The assertions read the form as the server recorded it, so they check what was sent
            // rather than what the screen shows; productId is the film the form was opened from.
            List<JsonObject> forms = contactForms(app);
            assertEquals(1, forms.size());
            JsonObject form = forms.get(0);
            assertEquals("Brak dźwięku", form.get("title").getAsString());
            assertEquals("Film gra bez dźwięku.", form.get("content").getAsString());
            assertEquals("jan.kowalski@example.org", form.get("senderEmail").getAsString());
            assertEquals("jan.kowalski", form.get("senderLogin").getAsString());
            assertEquals(101, form.get("productId").getAsInt());
            assertEquals("5e1f0c2a9b3d4e6f", form.get("deviceUid").getAsString());
        }
    }

    @Test
    public void errorReportNeedsTopicEmailAndContentButNoLogin() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // This test never logs in, so the form opens with an empty email field.
            app.activity().showVodDetails(101);
            app.runUntil("the film", () -> app.view("product_frag", R.id.contact) != null && app.shows("Letni wiatr ("));
            app.view("product_frag", R.id.contact).performClick();
            app.runUntil("the form", () -> app.view("error_form", R.id.send) != null);
            assertEquals("", text(app.fragment("error_form").getView(), R.id.email));

            ((EditText) app.view("error_form", R.id.topic)).setText("   ");
            // A topic of only spaces counts as missing, so topic, email and content all get
            // errors; no error is expected for the login field.
            app.view("error_form", R.id.send).performClick();
            // The fixed 500 ms lets the form react to the click; a failed check must leave the
            // server's list of forms empty.
            app.run(500);
            assertEquals("Należy wpisać temat", error(app, R.id.topicForm));
            assertEquals("Należy podać email", error(app, R.id.emailForm));
            assertEquals("Należy wpisać treść", error(app, R.id.contentForm));
            assertTrue(contactForms(app).isEmpty());

            ((EditText) app.view("error_form", R.id.topic)).setText("Napisy");
            ((EditText) app.view("error_form", R.id.email)).setText("gosc@example.org");
            ((EditText) app.view("error_form", R.id.content)).setText("Brak napisów.");
            app.view("error_form", R.id.send).performClick();
            app.runUntil("the form to close", () -> app.fragment("error_form") == null);
            // Sent without a session, the form carries an empty string as senderLogin rather than
            // leaving the field out.
            assertEquals("", contactForms(app).get(0).get("senderLogin").getAsString());
        }
    }

    /** The contact forms the stand-in server stored (its own record of what arrived). */
    @SuppressWarnings("unchecked")
    private static List<JsonObject> contactForms(AppDriver app) throws Exception {
        // The private contactForms field is read by reflection, and the list is copied while
        // holding app.api's monitor, so callers get a snapshot that later additions do not change.
        Field field = PortalApiServer.class.getDeclaredField("contactForms");
        field.setAccessible(true);
        synchronized (app.api) {
            return new ArrayList<>((List<JsonObject>) field.get(app.api));
        }
    }

    private static String error(AppDriver app, int formId) {
        // Returns the error that the TextInputLayout shows, or null when none is set.
        CharSequence error = ((TextInputLayout) app.view("error_form", formId)).getError();
        return error == null ? null : error.toString();
    }

    private static String paymentRow(View row) {
        // Builds "title price status date" with single spaces, the shape of the expected strings
        // in the transactions test.
        return text(row, R.id.title) + " " + text(row, R.id.price) + " " + text(row, R.id.status) + " " + text(row, R.id.date);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The rows the list in the view has laid out. */
    private static List<View> rows(View root) {
        List<View> rows = new ArrayList<>();
        // A null root or a view with no recyclerView yields an empty list; only the children laid
        // out so far are returned, not every adapter item.
        RecyclerView list = root == null ? null : (RecyclerView) root.findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static Fragment page(AppDriver app, Class<?> type) {
        // Looks only at the activity's top-level fragments and returns the first one of the given
        // class, or null.
        for (Fragment f : app.activity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }


    /** Clicks the list row that shows the text, scrolling the list to it. */
    private static void click(AppDriver app, View root, String text) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Looks in the current layout first; when the text is missing it scrolls to each position
        // in turn and runs 50 ms before looking again, so it tries at most getItemCount times.
        View v = AppDriver.find(root, text);
        for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.run(50);
            v = AppDriver.find(root, text);
        }
        // Fails with the sought text as its message when no row shows it.
        assertNotNull(text, v);
        // The match is usually a text view inside the row, so the loop climbs to the nearest
        // ancestor that has a click listener and clicks that.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.run(100);
    }

}
