/*
 * Robolectric tests for recording a programme from the day guide and deleting the recording, for
 * the recordings list with its quota, and for search across TV, catch-up and film results. Tests
 * read the server's recordings map by reflection to assert what it holds, and in one case to seed
 * a recording. They wait on the ProgramDetailsManager_ and RecordingManager_ singletons for
 * details and recording state. Guide navigation goes through currentProgrammeRecordButton, which
 * opens channel 11's guide from the first TV row and returns the record button of the programme
 * airing now. count recomputes the expected search totals from stubs/data/portal.json, so the
 * tab-title assertions follow the data file. The tree walkers list, first and find search
 * depth-first and return the first match.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.prilatro.obvolor.portal.fragments.TvChannelProgramFragment;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.RecordingManager_;
import pl.prilatro.obvolor.portal.views.MaterialSearchView;
import pl.prilatro.obvolor.portal.views.adapters.ChannelCurrentProgramAdapter;
import pl.prilatro.obvolor.portal.views.adapters.RecordingsAdapter;
import standin.TestBilling;

/** Record a programme and delete it, the recordings list, search. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsSearchJobsTest {

    @Test
    public void aProgrammeIsRecordedAndItsRecordingDeletedAfterConfirming() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            // Channel 11 is set paid so that the recording order is accepted.
            TestBilling.setPaid(app.api, 11, true);
            // Going back leaves the screen the login ended on, before the guide is opened.
            app.activity().onBackPressed();
            View record = currentProgrammeRecordButton(app);
            record.performClick();
            app.runUntil("the recording", () -> "Nagranie zostało zlecone".equals(ShadowToast.getTextOfLatestToast()));
            // The first click orders the recording, and the server then holds exactly one entry.
            assertEquals(1, recordings(app).size());

            // The details reloaded: a second click asks first; cancelling keeps the recording.
            int programme = currentProgramme(app);
            app.runUntil("the recorded details", () -> ProgramDetailsManager_.getInstance_(app.activity()).isLoaded(programme)
                    && ProgramDetailsManager_.getInstance_(app.activity()).get(programme).isRecordingAvailable());
            record.performClick();
            // The click opens a MaterialDialog, and getLatestDialog returns it so its text can be
            // checked against rem_rec_question.
            MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.activity().getString(R.string.rem_rec_question), ask.getContentView().getText().toString());
            // NEUTRAL dismisses without deleting: after 500 ms the server still holds the
            // recording.
            ask.getActionButton(DialogAction.NEUTRAL).performClick();
            app.run(500);
            assertEquals(1, recordings(app).size());
            // A third click asks again, and POSITIVE confirms the deletion.
            record.performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            app.runUntil("the deletion", () -> "Usunięto nagranie".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, recordings(app).size());
            // After the deletion RecordingManager_ must also stop reporting the programme as
            // recorded, not only the server.
            assertFalse(RecordingManager_.getInstance_(app.activity()).isRecording(programme));
        }
    }

    @Test
    public void recordingNeedsALoginAndAPaidChannel() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // Without a session the record button leads to the login fragment instead of ordering
            // anything.
            currentProgrammeRecordButton(app).performClick();
            app.runUntil("the login screen", () -> app.fragment("login_frag") != null);
            app.logIn();
            app.activity().onBackPressed();
            app.run(500);
            // Channel 11 is never set paid in this test, so the order after logging in is refused
            // with a toast and the server stores nothing.
            currentProgrammeRecordButton(app).performClick();
            app.runUntil("the refusal", () -> "Nie udało się zlecić nagrania".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, recordings(app).size());
        }
    }

    @Test
    public void theRecordingsListShowsTheQuotaPlaysAndDeletes() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            TestBilling.setPaid(app.api, 11, true);
            // A recording of a programme that aired a week ago (the guide's first one on Info 24): ready to play.
            recordings(app).put(1, new long[]{1_100_000, System.currentTimeMillis()});
            app.activity().onBackPressed();
            app.activity().showTv();
            ((TabLayout) app.activity().findViewById(R.id.tabLayout)).getTabAt(4).select();
            // Pager pages are looked up by the "android:switcher:<pager id>:<position>" tag that
            // FragmentPagerAdapter gives them; position 4 is the More page.
            Fragment more = app.activity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4");
            // Each poll scrolls the More list 200 px further until a visible leaf showing
            // "Nagrania" is laid out.
            app.runUntil("the More list's recordings row", () -> {
                first(more.getView(), RecyclerView.class).scrollBy(0, 200);
                return find(more.getView(), 0, "Nagrania") != null;
            });
            ((View) find(more.getView(), 0, "Nagrania").getParent()).performClick();
            // The wait needs the fragment, exactly one row from RecordingsAdapter and a visible
            // quota status; checking sooner could see the list before it loads.
            app.runUntil("the recordings", () -> app.fragment("recordings_tag") != null
                    && list(app.fragment("recordings_tag").getView(), RecordingsAdapter.class).getChildCount() == 1
                    && app.view("recordings_tag", R.id.recorder_status).getVisibility() == View.VISIBLE);
            View screen = app.fragment("recordings_tag").getView();
            assertEquals("Wykorzystano 0h30m z 10h", text(screen, R.id.recorder_status_text));
            assertNotNull(find(screen, R.id.title, "Info 24: Wiadomości"));
            View row = list(screen, RecordingsAdapter.class).getChildAt(0);

            row.findViewById(R.id.play).performClick();
            app.runUntil("the player", () -> shadowOf(app.activity()).peekNextStartedActivity() != null);
            Intent started = shadowOf(app.activity()).getNextStartedActivity();
            // The player is started with a playlist url for product 1100000, the programme id
            // seeded above, with type RECORDING.
            assertTrue(started.getStringExtra("url").endsWith("product/1100000/playlist?type=RECORDING&platform=ANDROID"));

            row.findViewById(R.id.remove).performClick();
            // Two waits: first the row disappears, then the quota text drops the "30m" used by the
            // deleted recording.
            app.runUntil("the deletion", () -> list(screen, RecordingsAdapter.class).getChildCount() == 0);
            app.runUntil("the new quota", () -> !text(screen, R.id.recorder_status_text).contains("30m"));
            assertEquals(0, recordings(app).size());
        }
    }

    @Test
    public void searchFindsTvAndCatchupProgrammesAfterTheDebounceAndOpensOne() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.activity().showTv();
            // Lets the TV screen settle before the search menu item is clicked.
            app.run(300);
            shadowOf(app.activity()).clickMenuItem(R.id.menu_search);
            app.runUntil("the search", () -> app.fragment("search_tag") != null);
            // t0 is taken before typing because a programme can end while the results load; the
            // tab title must then match the count at t0 or the count at the time of checking.
            long t0 = System.currentTimeMillis();
            type(app, "Pogoda");
            // Nothing is asked for within the second after typing.
            app.run(800);
            // After 800 ms the TV results must still be empty.
            assertEquals(0, results(app, 0).getChildCount());
            app.runUntil("the TV results", () -> results(app, 0).getChildCount() > 0);
            TabLayout tabs = (TabLayout) app.view("search_tag", R.id.tabLayout);
            assertEquals("Pogoda", ((TextView) results(app, 0).getChildAt(0).findViewById(R.id.title)).getText().toString());
            String tv = tabs.getTabAt(0).getText().toString();
            assertTrue(tv, tv.equals("TV (" + count("pogoda", false, t0) + ")")
                    || tv.equals("TV (" + count("pogoda", false, System.currentTimeMillis()) + ")"));
            // Scrolling to the end loads the next page from where the first one ended, up to the count in the tab.
            int all = Integer.parseInt(tv.replaceAll("\\D", ""));
            app.runUntil("all TV results", () -> {
                // Scrolling to the last loaded item makes the list ask for the next page; the wait
                // ends when the adapter holds the full total.
                results(app, 0).scrollToPosition(results(app, 0).getAdapter().getItemCount() - 1);
                return results(app, 0).getAdapter().getItemCount() == all;
            });

            tabs.getTabAt(1).select();
            // Page 1 is catch-up; results(app, 1) stays null until that page's view exists, so the
            // null check comes first.
            app.runUntil("the catch-up results", () -> results(app, 1) != null && results(app, 1).getChildCount() > 0);
            String catchup = tabs.getTabAt(1).getText().toString();
            assertTrue(catchup, catchup.equals("Archiwum (" + count("pogoda", true, t0) + ")")
                    || catchup.equals("Archiwum (" + count("pogoda", true, System.currentTimeMillis()) + ")"));

            tabs.getTabAt(0).select();
            app.runUntil("the TV results", () -> results(app, 0).getChildCount() > 0);
            // Clicking the first TV result opens the guide fragment showing that programme's
            // description.
            results(app, 0).getChildAt(0).performClick();
            app.runUntil("the programme", () -> app.fragment("epg_tag") != null && find(app.fragment("epg_tag").getView(), 0, "Prognoza pogody dla regionów.") != null);
        }
    }

    @Test
    public void searchFromTheFilmsTabFindsFilmsAndOpensOne() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // Film search starts from the films tab: tab 1 of the TV screen's tabs is selected
            // before the search opens.
            app.activity().showVod();
            app.activity().showTv();
            ((TabLayout) app.activity().findViewById(R.id.tabLayout)).getTabAt(1).select();
            app.run(500);
            shadowOf(app.activity()).clickMenuItem(R.id.menu_search);
            app.runUntil("the search", () -> app.fragment("search_tag") != null);
            type(app, "wiatr");
            app.runUntil("the film results", () -> results(app, 2) != null && results(app, 2).getChildCount() > 0);
            // Exactly one film holds "wiatr", so the VOD tab (page 2) shows a count of 1.
            assertEquals("VOD (1)", ((TabLayout) app.view("search_tag", R.id.tabLayout)).getTabAt(2).getText().toString());
            assertNotNull(find(results(app, 2), 0, "Letni wiatr"));
            results(app, 2).getChildAt(0).performClick();
            app.runUntil("the film", () -> app.fragment("product_frag") != null);
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * How many of the stand-in guide's programmes (stubs/data/portal.json: templates repeated from catchupDays before
     * today's midnight to 3 days after) on channels shown without a parental lock hold the keyword: still to end
     * (TV) or ended within the catch-up days on catch-up channels.
     */
    private static int count(String keyword, boolean catchup, long now) throws Exception {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/data/portal.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Midnight of now's local day anchors the generated guide; from and to lie catchupDays
        // before it and 3 days after it.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long day = 86_400_000L, from = c.getTimeInMillis() - data.get("catchupDays").getAsInt() * day;
        // oldest counts back from now, not from midnight: with catchupDays 7 and now at 15:00, a
        // programme that started at 14:00 seven days ago falls before oldest and is left out.
        long to = c.getTimeInMillis() + 3 * day, oldest = now - data.get("catchupDays").getAsInt() * day;
        int found = 0;
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            // && binds tighter than ||, so a channel is skipped when it is flagged adult, or, for
            // catch-up, when its catchup flag is false; the adult flag may be absent.
            if (ch.has("adult") && ch.get("adult").getAsBoolean() || catchup && !ch.get("catchup").getAsBoolean()) {
                continue;
            }
            JsonArray tpl = ch.getAsJsonArray("programmes");
            long t = from;
            // The channel's templates repeat in turn (n % size) with each programme starting where
            // the last ended, from from until a start reaches to; the last programme may end after
            // to.
            for (int n = 0; t < to; n++) {
                JsonObject p = tpl.get(n % tpl.size()).getAsJsonObject();
                long till = t + p.get("minutes").getAsInt() * 60_000L;
                // Catch-up counts programmes that have ended and started no earlier than oldest;
                // TV counts those that have not ended yet.
                boolean inTime = catchup ? till <= now && t >= oldest : till > now;
                // Title and description are lowercased, so the caller must pass the keyword in
                // lowercase, as "pogoda" is.
                String text = (p.get("title").getAsString() + " " + p.get("description").getAsString()).toLowerCase();
                if (inTime && text.contains(keyword)) {
                    found++;
                }
                t = till;
            }
        }
        return found;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(AppDriver app, String text) {
        // The text goes into the first EditText inside the search view; the search is then left to
        // run on its own after the delay.
        MaterialSearchView search = (MaterialSearchView) app.view("search_tag", R.id.search);
        EditText input = (EditText) first(search, EditText.class);
        input.setText(text);
    }

    /** The results list of the search page at the position (0 TV, 1 catch-up, 2 films). */
    private static RecyclerView results(AppDriver app, int page) {
        // Search pages are child fragments whose tags end in ":<position>", as pager tags do;
        // pages without a view yet are skipped and null is returned.
        for (Fragment f : app.fragment("search_tag").getChildFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && f.getTag() != null && f.getTag().endsWith(":" + page)) {
                return (RecyclerView) first(f.getView(), RecyclerView.class);
            }
        }
        return null;
    }

    /** The record button of Info 24's current programme, in its day guide opened from the TV tab. */
    private static View currentProgrammeRecordButton(AppDriver app) {
        // The guide is opened only when epg_tag is absent, so later calls reuse the open guide; it
        // is reached by clicking the swipeable cover of the first channel row.
        if (app.fragment("epg_tag") == null) {
            app.activity().showTv();
            Fragment tv = app.activity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            app.runUntil("the channel list", () -> list(tv.getView(), ChannelCurrentProgramAdapter.class) != null
                    && list(tv.getView(), ChannelCurrentProgramAdapter.class).getChildCount() > 0);
            list(tv.getView(), ChannelCurrentProgramAdapter.class).getChildAt(0).findViewById(R.id.swipeableCover).performClick();
        }
        // Every string contains "", so find with an empty text returns the first visible view with
        // id current; the wait also needs a current programme, its loaded details, and a visible
        // record button.
        app.runUntil("the current programme's details", () -> guidePage(app) != null
                && find(guidePage(app).getView(), R.id.current, "") != null && currentProgramme(app) > 0
                && ProgramDetailsManager_.getInstance_(app.activity()).isLoaded(currentProgramme(app))
                && find(guidePage(app).getView(), R.id.current, "").findViewById(R.id.record).getVisibility() == View.VISIBLE);
        return find(guidePage(app).getView(), R.id.current, "").findViewById(R.id.record);
    }

    private static int currentProgramme(AppDriver app) {
        TvChannelProgramFragment page = guidePage(app);
        // Picks the programme whose span holds now, since <= now < till; -1 when none does, for
        // example before the page has programmes.
        for (int i = 0; i < page.size(); i++) {
            if (page.getProgram(i).getSince().getTime() <= System.currentTimeMillis()
                    && page.getProgram(i).getTill().getTime() > System.currentTimeMillis()) {
                return page.getProgram(i).getId();
            }
        }
        return -1;
    }

    private static TvChannelProgramFragment guidePage(AppDriver app) {
        Fragment epg = app.fragment("epg_tag");
        // A missing guide fragment or fragment list is replaced by an empty list, so the loop
        // returns null instead of failing.
        java.util.List<Fragment> pages = epg == null ? null : epg.getChildFragmentManager().getFragments();
        for (Fragment f : pages == null ? new java.util.ArrayList<Fragment>() : pages) {
            // Only channel 11's page counts, and only once its view exists.
            if (f instanceof TvChannelProgramFragment && ((TvChannelProgramFragment) f).getChannelId() == 11 && f.getView() != null) {
                return (TvChannelProgramFragment) f;
            }
        }
        return null;
    }

    /** The stand-in's stored recordings (id -> {programme id, created}). */
    @SuppressWarnings("unchecked")
    private static Map<Integer, long[]> recordings(AppDriver app) throws Exception {
        // Returns the server's own map rather than a copy, so puts and removes from a test change
        // the server's state.
        Field f = app.api.getClass().getDeclaredField("recordings");
        f.setAccessible(true);
        return (Map<Integer, long[]>) f.get(app.api);
    }

    private static RecyclerView list(View root, Class<?> adapter) {
        // Checks the root before its children, depth-first, and returns the first RecyclerView
        // whose adapter is of the given class, or null.
        if (root instanceof RecyclerView && adapter.isInstance(((RecyclerView) root).getAdapter())) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = list(((ViewGroup) root).getChildAt(i), adapter);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static View first(View root, Class<?> type) {
        // Depth-first with the root first; returns the first view of the type, or null.
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = first(((ViewGroup) root).getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first visible view with the id (0: any leaf) whose subtree shows the text. */
    private static View find(View root, int id, String text) {
        // An invisible view prunes its whole subtree, so hidden rows are never matched.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // With id 0 only leaves can match, which yields the innermost view showing the text; with
        // an id, a parent is tested before its children, so the outermost match wins.
        if ((id == 0 || root.getId() == id) && AppDriver.dump(root, "").contains(text)
                && (id != 0 || !(root instanceof ViewGroup))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
