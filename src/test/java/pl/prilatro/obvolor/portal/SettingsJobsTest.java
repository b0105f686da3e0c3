/*
 * Robolectric tests for the settings area, driven through AppDriver against the test API server:
 * consents, wallet and devices after a login, help documents, a document the server lacks, and the
 * ID-number check that guards playback. Each test navigates by clicking labelled rows or calling
 * the activity's show methods, then waits with runUntil until rows or dialogs appear before
 * asserting. The helpers read row texts and checkbox states, gather the rows of a fragment's
 * recyclerView by fragment tag, read the latest MaterialDialog's text, and scroll to and click a
 * labelled row.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.prilatro.obvolor.portal.activities.VideoActivity_;
import pl.prilatro.obvolor.portal.fragments.MoreFragment;
import standin.TestBilling;

/** Consents, wallet, devices, help and documents, ID-number verification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Test
    public void consentsShowObligatoryOnesTickedAndSaveTheChoice() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            app.activity().showSettings();
            app.runUntil("the settings", () -> app.view("settings_frag", R.id.recyclerView) != null);
            click(app, app.fragment("settings_frag").getView(), "Zgody");
            // The consent screen is ready once its list has laid out all three rows.
            app.runUntil("the consents", () -> rows(app, "agreements_tag").size() == 3);

            List<View> rows = rows(app, "agreements_tag");
            assertEquals("Akceptuję regulamin serwisu.", text(rows.get(0), R.id.description));
            // The first and third consents start ticked, the second unticked.
            assertEquals(Arrays.asList(true, false, true), ticks(rows));
            // the obligatory consent is covered, so it cannot be unticked
            assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.cover).getVisibility());
            // and the cover takes only the box's room: the consent's text stays on the row
            assertEquals(rows.get(0).findViewById(R.id.checkbox).getWidth(), rows.get(0).findViewById(R.id.cover).getWidth());
            assertTrue(rows.get(0).findViewById(R.id.description).getWidth() > 0);
            // The second consent has no cover, so its box can be clicked.
            assertEquals(View.GONE, rows.get(1).findViewById(R.id.cover).getVisibility());

            // Ticking the second and unticking the third means a save should leave the server
            // holding true, true, false.
            rows.get(1).findViewById(R.id.checkbox).performClick();
            rows.get(2).findViewById(R.id.checkbox).performClick();
            app.view("agreements_tag", R.id.confirm).performClick();
            // dialogText returns "" until a MaterialDialog with content is showing, so the poll
            // can call contains from the start.
            app.runUntil("the saved message", () -> dialogText().contains("Zgody zostały zapisane"));

            // opened again, the screen shows what the server now holds
            ShadowDialog.getLatestDialog().dismiss();
            app.activity().onBackPressed();
            // The wait ends when the consents fragment is gone, so the next click lands on the
            // settings list.
            app.runUntil("the settings", () -> app.fragment("agreements_tag") == null);
            click(app, app.fragment("settings_frag").getView(), "Zgody");
            app.runUntil("the consents", () -> rows(app, "agreements_tag").size() == 3);
            // Reopened, the boxes show the saved choice, not the first state.
            assertEquals(Arrays.asList(true, true, false), ticks(rows(app, "agreements_tag")));
        }
    }

    @Test
    public void walletRowAppearsAfterLoginAndShowsBalanceAndHistory() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.activity().showSettings();
            // Logged out, the settings show the login row but neither the wallet nor the devices
            // row.
            app.runUntil("the settings", () -> app.shows("Zaloguj się"));
            assertFalse(app.shows("Portfel"));
            assertFalse(app.shows("Urządzenia"));

            app.logIn();
            // After logging in, the settings show "Wyloguj się", which marks the logged-in list.
            app.runUntil("the settings of a logged-in user", () -> app.shows("Wyloguj się"));
            click(app, app.fragment("settings_frag").getView(), "Portfel");
            // The wallet is ready once its list lays out five entries; the balance is checked
            // next, apart from the history.
            app.runUntil("the wallet", () -> rows(app, "wallet_tag").size() == 5);

            assertEquals("4,50", text(app.fragment("wallet_tag").getView(), R.id.price));
            List<View> rows = rows(app, "wallet_tag");
            // walletRow joins date, status and amount with single spaces; only rows 0, 3 and 4 are
            // checked.
            assertEquals("05.01.2017 18:12:00 Potwierdzona 20,00", walletRow(rows.get(0)));
            assertEquals("02.03.2017 21:15:30 Anulowana 10,00", walletRow(rows.get(3)));
            assertEquals("20.03.2017 12:00:00 Oczekuje 5,00", walletRow(rows.get(4)));
        }
    }

    @Test
    public void devicesListShowsTheAccountsDevicesWithThisOne() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            app.activity().showSettings();
            app.runUntil("the settings", () -> app.shows("Urządzenia"));
            click(app, app.fragment("settings_frag").getView(), "Urządzenia");
            // Two devices come from the server's data, and the third is the one this login
            // registered.
            app.runUntil("the devices", () -> rows(app, "devices_frag").size() == 3);

            List<View> rows = rows(app, "devices_frag");
            assertEquals("Samsung Galaxy Tab A 2.3 (51) (Android 6.0.1) od 2017-03-18 21:05:33", text(rows.get(0), R.id.text));
            assertEquals("Firefox 52.0 (Windows 10) od 2017-03-10 07:41:02", text(rows.get(1), R.id.text));
            // this device, registered by the login; a subscriber who is no tester sees no uids
            assertTrue(text(rows.get(2), R.id.text).contains("(Android " + android.os.Build.VERSION.RELEASE + ") od "));
            // The device id field stays hidden for this account.
            assertEquals(View.GONE, rows.get(0).findViewById(R.id.deviceId).getVisibility());
        }
    }

    @Test
    public void helpOpensTheDocumentOfARow() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // Tab 4 is the More page, where click() finds the "Pomoc" row.
            app.tapTab(4);
            click(app, page(app, MoreFragment.class).getView(), "Pomoc");
            app.runUntil("the help", () -> rows(app, "help_tag").size() == 6);
            click(app, app.fragment("help_tag").getView(), "Najczęściej zadawane pytania");
            // The document is shown once its toolbar title equals the label of the row clicked.
            app.runUntil("the document", () -> app.fragment("document_tag") != null
                    && "Najczęściej zadawane pytania".equals(((Toolbar) app.view("document_tag", R.id.toolbar)).getTitle()));

            // its own layout: no spinner, and no logo beside the title
            assertNull(app.view("document_tag", R.id.spinner));
            assertEquals(View.GONE, app.view("document_tag", R.id.logo).getVisibility());
            WebView content = (WebView) app.view("document_tag", R.id.content);
            // Robolectric's WebView shadow records the last loadDataWithBaseURL call; the HTML
            // starts with a style block and ends with the document's body.
            String html = shadowOf(content).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.startsWith("<style>"));
            assertTrue(html, html.endsWith("<p><b>Jak zmienić PIN?</b> W ustawieniach konta.</p>"));
            // The loading view is hidden after the content has loaded.
            assertEquals(View.GONE, app.view("document_tag", R.id.loading).getVisibility());
        }
    }

    @Test
    public void aDocumentTheServerLacksShowsTheLoadError() throws Exception {
        // withData edits the server's JSON before start, dropping the "faq" document, so that help
        // row's document cannot be fetched.
        try (AppDriver app = AppDriver.withData(json -> json.getAsJsonObject("documents").remove("faq"))) {
            app.start();
            app.activity().showHelp();
            app.runUntil("the help", () -> rows(app, "help_tag").size() == 6);
            click(app, app.fragment("help_tag").getView(), "Najczęściej zadawane pytania");
            app.runUntil("the error", () -> app.shows("Nie udało się pobrać dokumentu"));
            assertEquals(View.GONE, app.view("document_tag", R.id.loading).getVisibility());
            // On the error the toolbar title stays empty, and the loading view is hidden as on
            // success.
            assertEquals("", ((Toolbar) app.view("document_tag", R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void playbackAsksForTheIdNumberAndPlaysOnceItIsVerified() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // The ID check is switched on at the server before the login, so playback has to ask
            // for the number.
            app.api.setIdentityVerificationRequired(true);
            TestBilling.setPaid(app.api, 101, true);
            app.logIn();
            app.activity().showVodDetails(101);
            app.runUntil("the film", () -> app.view("product_frag", R.id.play_movie) != null
                    && app.view("product_frag", R.id.play_movie).isShown());
            app.view("product_frag", R.id.play_movie).performClick();
            // The ID dialog is a DialogFragment found by its tag; its MaterialDialog gives access
            // to the title, input and buttons.
            app.runUntil("the ID-number dialog", () -> app.fragment("[IdVerifDialog]") != null);
            MaterialDialog dialog = (MaterialDialog) ((DialogFragment) app.fragment("[IdVerifDialog]")).getDialog();
            assertEquals("Weryfikacja tożsamości", dialog.getTitleView().getText().toString());

            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // An empty number is rejected at once with a toast, before any request is made.
            assertEquals("Należy wpisać numer dowodu osobistego", ShadowToast.getTextOfLatestToast());

            dialog.getInputEditText().setText("XYZ000000");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            app.runUntil("the refusal", () -> "Nie udało się zweryfikować numeru dowodu osobistego".equals(ShadowToast.getTextOfLatestToast()));
            // A number the server refuses keeps the dialog open and starts no activity.
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(app.activity()).peekNextStartedActivity());

            dialog.getInputEditText().setText("ABC123456");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // An accepted number closes the dialog and starts VideoActivity_.
            app.runUntil("the player", () -> shadowOf(app.activity()).peekNextStartedActivity() != null);
            assertFalse(dialog.isShowing());
            assertEquals(VideoActivity_.class.getName(), shadowOf(app.activity()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static String walletRow(View row) {
        return text(row, R.id.date) + " " + text(row, R.id.status) + " " + text(row, R.id.price);
    }

    private static List<Boolean> ticks(List<View> rows) {
        // One entry per row, in row order, with true where the checkbox is ticked.
        List<Boolean> ticks = new ArrayList<>();
        for (View row : rows) {
            ticks.add(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        }
        return ticks;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The rows the list of the shown fragment has laid out. */
    private static List<View> rows(AppDriver app, String tag) {
        List<View> rows = new ArrayList<>();
        // Returns an empty list while the fragment or its recyclerView is missing, so the polls
        // can compare sizes before the screen exists.
        RecyclerView list = (RecyclerView) app.view(tag, R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when the latest dialog is missing, not a MaterialDialog, not showing, or
        // without a content view.
        if (!(d instanceof MaterialDialog) || !d.isShowing() || ((MaterialDialog) d).getContentView() == null) {
            return "";
        }
        return ((MaterialDialog) d).getContentView().getText().toString();
    }

    private static Fragment page(AppDriver app, Class<?> type) {
        // Returns the first top-level fragment of the class, or null.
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
        // Scrolls to each position in turn, 50 ms apart, until the text shows, so it tries at most
        // getItemCount times.
        View v = AppDriver.find(root, text);
        for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.run(50);
            v = AppDriver.find(root, text);
        }
        assertNotNull(text, v);
        // Climbs from the matched text view to the nearest ancestor with a click listener, the row
        // itself, and clicks that.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.run(100);
    }

}
