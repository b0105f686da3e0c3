/*
 * Robolectric tests that drive the whole app through AppDriver to check buying a film and a
 * package. They tap real views and let the looper run with runUntil or run. Each test opens a
 * product or package from the home screen and then reaches the payment form through
 * openPaymentForm. It ticks consents by position, taps a payment row found by its label, and reads
 * the billing's answer from a MaterialDialog or a snackbar. The order matters: checkboxes reads
 * the payment fragment's view and fails without it. row only returns null when the form is absent.
 * So the form must be open before ticking or asserting on rows.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.TestBilling;

/** Buying a film or series; packages, a package's details and buying it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough for the whole payment form to be laid out
public class PaymentJobsTest {
    /**
     * Logged in, the first tile of section 401 is priced and then bought from the wallet, which
     * the billing refuses for lack of funds.
     */
    @Test
    public void buyingAFilmFromTheWalletEndsInTheBillingsRefusal() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            // openHomeTile waits until the section's list has more children than the index before
            // it clicks, so index 0 needs at least one tile.
            openHomeTile(app, 401, 0);
            app.runUntil("the film's price", () -> visible(app.view("product_frag", R.id.buyFrame)));
            assertEquals("cena od: 9,90 zł", ((TextView) app.view("product_frag", R.id.price)).getText().toString());
            app.view("product_frag", R.id.buy).performClick();
            // openPaymentForm returns only once three checkboxes and a wallet or free row exist,
            // so the row lookups below see a laid-out list.
            openPaymentForm(app);

            assertTrue(app.shows("Letni wiatr"));
            assertTrue(app.shows("48 h"));
            // The SMS row carries its own price with the currency, while the wallet and postpaid
            // rows show the bare amount.
            assertEquals("12,30 zł", priceOf(row(app, "SMS")));
            assertEquals("9,90", priceOf(row(app, "Z portfela")));
            assertEquals("9,90", priceOf(row(app, "Do rachunku")));
            assertNull("no test payment for a subscriber", row(app, "Płatność testowa"));
            assertNull(row(app, "Bezpłatnie"));
            assertTrue(app.shows("Dostępne punkty: 4,50"));

            // The two obligatory consents (not ticked by default) hold every method back.
            assertFalse(row(app, "Z portfela").isEnabled());
            // Indices follow the depth-first order in which collect meets the checkboxes, so 0 and
            // 1 are the first two found in the form.
            tick(app, 0);
            assertFalse(row(app, "Z portfela").isEnabled());
            tick(app, 1);
            assertTrue(row(app, "Z portfela").isEnabled());

            row(app, "Z portfela").performClick();
            // awaitDialog taps the dialog's positive button before returning, so the form is
            // checked again with the dialog gone.
            assertEquals("Brak wystarczających środków w portfelu", awaitDialog(app, "Płatność"));
            assertNotNull("the refused purchase leaves the form open", app.fragment("payment_tag"));
        }
    }

    /**
     * Logged out, the buy tap leads to the login screen instead of the form; after logging in, SMS
     * and postpaid payment are each tried and refused.
     */
    @Test
    public void buyingNeedsALoginAnSmsCodeAndAPostpaidLimit() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // No logIn here, so the first buy tap must be caught by the login screen.
            openHomeTile(app, 401, 0);
            app.runUntil("the film's price", () -> visible(app.view("product_frag", R.id.buyFrame)));
            app.view("product_frag", R.id.buy).performClick();
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            assertNull(app.fragment("payment_tag"));
            // After logIn the product page comes back rather than the form, so buy is tapped a
            // second time.
            app.logIn();
            app.runUntil("the film again", () -> visible(app.view("product_frag", R.id.buyFrame)));
            app.view("product_frag", R.id.buy).performClick();
            openPaymentForm(app);
            tick(app, 0);
            tick(app, 1);

            // SMS: the dialog names the number and the text to send; a blank code is not sent.
            row(app, "SMS").performClick();
            // Unlike awaitDialog, this wait checks no title, so any showing MaterialDialog ends
            // it.
            app.runUntil("the SMS dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            MaterialDialog sms = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Wyślij sms FILM.101 na numer: 7355 i wpisz otrzymany kod",
                    sms.getContentView().getText().toString().trim());
            // Whitespace only: the app treats it as no code, shows a toast and keeps the dialog
            // instead of sending.
            sms.getInputEditText().setText("  ");
            sms.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("Należy wpisać kod", ShadowToast.getTextOfLatestToast());
            assertTrue("the dialog stays for the code", sms.isShowing());
            // A non-blank code is sent, and the billing's answer comes back as a dialog titled
            // Płatność.
            sms.getInputEditText().setText("4711");
            sms.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("Niepoprawny kod SMS", awaitDialog(app, "Płatność"));

            // Postpaid: the subscriber's limit (0 in the data) is below the price.
            row(app, "Do rachunku").performClick();
            assertEquals("Przekroczono limit płatności z rachunkiem", awaitDialog(app, "Płatność"));
        }
    }

    /**
     * With the TESTER role added before start, the test payment row appears; film 105 offers a
     * free row with no price in place of the wallet.
     */
    @Test
    public void aTesterSeesTheTestPaymentAndAFreeFilmIsClaimedWithoutAPrice() throws Exception {
        // The callback edits the driver's JSON before the app starts; JsonObject.add replaces any
        // roles array already under that key.
        try (AppDriver app = AppDriver.withData(json -> {
            JsonArray roles = new JsonArray();
            roles.add("SUBSCRIBER");
            roles.add("TESTER");
            json.getAsJsonObject("subscriber").add("roles", roles);
        })) {
            app.start();
            app.logIn();
            app.activity().showVodDetails(105); // as the film's tile in a catalogue opens it
            app.runUntil("the film's buy button", () -> visible(app.view("product_frag", R.id.buyFrame)));
            app.view("product_frag", R.id.buy).performClick();
            openPaymentForm(app);
            tick(app, 0);
            tick(app, 1);

            assertNull(row(app, "Z portfela"));
            View free = row(app, "Bezpłatnie");
            assertEquals("Odbierz", ((TextView) free.findViewById(R.id.buyText)).getText().toString());
            // The free row still has a price view, holding an empty string; priceOf would throw on
            // a row without R.id.price.
            assertEquals("", priceOf(free));
            assertNotNull(row(app, "Płatność testowa"));

            // The stand-in billing answers unpaid with a code the app has no text of its own for.
            row(app, "Płatność testowa").performClick();
            // The refusal comes as a snackbar here, not a dialog, and the form stays open.
            assertEquals("Nieznany błąd", awaitSnackbar(app));
            assertNotNull(app.fragment("payment_tag"));
        }
    }

    /**
     * The second package is reached from the home section's more button; its details list
     * description, films and price, and a wallet purchase is refused.
     */
    @Test
    public void buyingAPackageFromItsDetailsEndsInTheBillingsRefusal() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            openPackages(app);
            // openPackages waited for exactly three children, so getChildAt with 0 to 2 is never
            // null here.
            RecyclerView list = (RecyclerView) app.view("packages_tag", R.id.recyclerView);
            assertEquals("Pakiet Podstawowy", title(list.getChildAt(0)));
            assertEquals("od: 5,60 zł", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
            assertEquals("Pakiet Sport i Film", title(list.getChildAt(1)));
            assertEquals("od: 24,90 zł", ((TextView) list.getChildAt(1).findViewById(R.id.price)).getText().toString());
            assertEquals("Pakiet Dzieci", title(list.getChildAt(2)));

            // The click goes to the tile's image view, not the row itself.
            list.getChildAt(1).findViewById(R.id.image).performClick();
            app.runUntil("the package's details", () -> visible(app.view("package_details", R.id.buyFrame)));
            assertTrue(app.shows("Sport Arena, Kino Klasyka i wybrane filmy."));
            assertTrue(app.shows("Letni wiatr"));
            assertTrue(app.shows("Ostatni pociąg"));
            assertEquals("Kup za 24,90 zł", ((TextView) app.view("package_details", R.id.buy)).getText().toString());

            // Here the whole buyFrame takes the click, while the product page used R.id.buy.
            app.view("package_details", R.id.buyFrame).performClick();
            openPaymentForm(app);
            assertTrue(app.shows("Pakiet Sport i Film"));
            assertTrue(app.shows("720 h"));
            assertEquals("25,00 zł", priceOf(row(app, "SMS")));
            assertEquals("24,90", priceOf(row(app, "Z portfela")));
            tick(app, 0);
            tick(app, 1);
            row(app, "Z portfela").performClick();
            assertEquals("Brak wystarczających środków w portfelu", awaitDialog(app, "Płatność"));
        }
    }

    /**
     * Package 301 is marked paid, so its entry reads Aktywny and its details hide the buy frame;
     * an unpaid package sends a logged-out user to login.
     */
    @Test
    public void aPaidPackageIsActiveWithoutABuyButtonAndBuyingNeedsALogin() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // Set before start, so the package list is loaded with it already paid.
            TestBilling.setPaid(app.api, 301, true);
            app.start();
            openPackages(app);
            RecyclerView list = (RecyclerView) app.view("packages_tag", R.id.recyclerView);
            assertEquals("Aktywny", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
            list.getChildAt(0).findViewById(R.id.image).performClick();
            // The wait is on the details text, because the buy frame of a paid package never
            // becomes visible.
            app.runUntil("the package's details", () -> app.shows("Kanały informacyjne i regionalne."));
            assertFalse(visible(app.view("package_details", R.id.buyFrame)));

            // The list variable still holds the view found earlier, so the later clicks rely on
            // the list fragment's view surviving the details and the back press.
            app.activity().onBackPressed();
            app.runUntil("the packages", () -> app.fragment("package_details") == null);
            list.getChildAt(1).findViewById(R.id.image).performClick();
            app.runUntil("the package's details", () -> visible(app.view("package_details", R.id.buyFrame)));
            app.view("package_details", R.id.buyFrame).performClick();
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            assertNull("logged out, the package is bought only after logging in", app.fragment("payment_tag"));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static boolean visible(View v) {
        // Null counts as not visible, so waits can poll before the view exists.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Taps the tile at the index of a home-screen section. */
    private static void openHomeTile(AppDriver app, int sectionId, int index) {
        // The section is looked up again on every poll, because its child fragment may not exist
        // yet.
        Fragment home = app.fragment("home_frag");
        app.runUntil("the home section " + sectionId, () -> {
            Fragment s = home.getChildFragmentManager().findFragmentByTag("section_tag_" + sectionId);
            return s != null && s.getView() != null
                    && ((RecyclerView) s.getView().findViewById(R.id.products)).getChildCount() > index;
        });
        ((RecyclerView) home.getChildFragmentManager().findFragmentByTag("section_tag_" + sectionId).getView()
                .findViewById(R.id.products)).getChildAt(index).performClick();
        app.runUntil("the product page", () -> app.fragment("product_frag") != null);
    }

    /** Home, the "Pakiety" section's more button, the package list. */
    private static void openPackages(AppDriver app) {
        // Section 403's more button leads to the list; the wait ends only when exactly three
        // packages are bound.
        Fragment home = app.fragment("home_frag");
        app.runUntil("the packages section", () -> {
            Fragment s = home.getChildFragmentManager().findFragmentByTag("section_tag_403");
            return s != null && s.getView() != null && visible(s.getView().findViewById(R.id.more));
        });
        home.getChildFragmentManager().findFragmentByTag("section_tag_403").getView().findViewById(R.id.more).performClick();
        app.runUntil("the packages", () -> app.view("packages_tag", R.id.recyclerView) != null
                && ((RecyclerView) app.view("packages_tag", R.id.recyclerView)).getChildCount() == 3);
    }

    private static void openPaymentForm(AppDriver app) {
        // Besides the fragment, the wait needs three checkboxes and either a wallet or a free row,
        // since a tester's free film has no wallet row.
        app.runUntil("the payment form", () -> app.fragment("payment_tag") != null && checkboxes(app).size() == 3
                && (row(app, "Z portfela") != null || row(app, "Bezpłatnie") != null));
        // A further 200 ms lets pending layout and posted work finish before rows are read.
        app.run(200);
    }

    private static String title(View packet) {
        return ((TextView) packet.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Scans the payment fragment's whole view tree each call, so the result reflects the form as
     * it is now.
     */
    private static List<View> checkboxes(AppDriver app) {
        List<View> out = new ArrayList<>();
        collect(app.fragment("payment_tag").getView(), R.id.checkbox, out);
        return out;
    }

    /**
     * Pre-order: a matching view is added before its children, so list order follows the tree from
     * top to bottom.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, out);
            }
        }
    }

    /** Ticks the consent at the index and lets the form redraw. */
    private static void tick(AppDriver app, int index) {
        // Takes a fresh scan each time, since the form may redraw after a tick.
        checkboxes(app).get(index).performClick();
        app.run(100);
    }

    /** The payment form's row whose label is the text, or null. */
    private static View row(AppDriver app, String label) {
        // A missing form gives null, so assertNull on a row also holds when the form has closed.
        if (app.fragment("payment_tag") == null) {
            return null;
        }
        RecyclerView list = (RecyclerView) app.view("payment_tag", R.id.recyclerView);
        // Only laid-out children of the RecyclerView are searched, so a row never bound is
        // reported as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.text);
            // The match is exact; the instanceof check skips rows with no R.id.text or with a
            // non-text view under that id.
            if (text instanceof TextView && label.equals(((TextView) text).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String priceOf(View row) {
        return ((TextView) row.findViewById(R.id.price)).getText().toString();
    }

    /** Waits for a shown dialog with the title, answers it and gives its message. */
    private static String awaitDialog(AppDriver app, String title) {
        // The title check keeps an earlier dialog that is still showing, such as the SMS one, from
        // ending the wait.
        app.runUntil("the dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        String message = d.getContentView().getText().toString();
        // Answering dismisses the dialog, and the 100 ms run lets that settle before the next
        // step.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        app.run(100);
        return message;
    }

    private static String awaitSnackbar(AppDriver app) {
        // Polls the activity for the support design library's snackbar text view and returns the
        // text of the first one found.
        app.runUntil("a snackbar", () -> app.activity().findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) app.activity().findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }
}
