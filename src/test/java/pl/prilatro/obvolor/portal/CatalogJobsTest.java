/*
 * Robolectric tests that open the film sections, the catalogue and the kids zone through the app's
 * real views, then read titles and selections from whatever rows are laid out. The tall screen
 * qualifier matters because a RecyclerView has child views only for rows that fit on screen, and
 * every helper here walks child views. Each test opens its own AppDriver, taps tabs or "more"
 * buttons, and uses runUntil with the helpers as conditions. The helpers return empty lists or -1
 * instead of failing while views are not ready, so the waits keep polling.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import standin.TestBilling;

/** Film sections, the film catalogue, the kids zone, the mmgo:// links sections follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class CatalogJobsTest {

    @Test
    public void filmsTabShowsItsSectionsAndMoreOpensTheSectionsCategory() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.tapTab(1);
            // The page's root is fetched once; its child views change in place as data arrives.
            View films = page(app, 1);
            app.runUntil("the film sections", () -> findText(films, "Seriale") != null);
            // Depth 1 stops at the nested product lists, so only section titles are collected, in
            // layout order.
            assertEquals(Arrays.asList("Nowości", "Komedie", "Seriale"), texts(films, R.id.title, R.id.sections, 1));
            // Only the first three product titles are checked.
            assertEquals(Arrays.asList("Zaginiony kot", "Szybki pościg", "Komisariat"),
                    texts(section(films, "Nowości"), R.id.title, R.id.products, 0).subList(0, 3));
            assertEquals(Arrays.asList("Wesele w Zalesiu", "Smok i rycerz"), texts(section(films, "Komedie"), R.id.title, R.id.products, 0));
            // A section without an app link offers no "more".
            assertEquals(View.GONE, section(films, "Seriale").findViewById(R.id.more).getVisibility());

            section(films, "Komedie").findViewById(R.id.more).performClick();
            // Waits on the row count, because the fragment shows before its titles load.
            app.runUntil("the comedy catalogue", () -> catalogueTitles(app, "all_movies_tag").size() == 2);
            // mmgo://vod?categoryId=21: the category Komedia, sorted by year as the link gives no sort.
            assertEquals(Arrays.asList("Wesele w Zalesiu", "Smok i rycerz"), catalogueTitles(app, "all_movies_tag"));
            assertEquals(Arrays.asList("Komedia"), selectedCategories(app, "all_movies_tag"));
        }
    }

    @Test
    public void moreFilmsCategoryOpensTheCatalogueThatSortsAndSwitchesCategory() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.tapTab(4);
            View more = page(app, 4);
            app.runUntil("the Films row", () -> findText(more, "Filmy") != null);
            clickText(more, "Filmy");
            app.runUntil("the film categories", () -> findText(more, "Akcja") != null);
            clickText(more, "Akcja");
            // Waits for exactly two rows, the action films.
            app.runUntil("the action catalogue", () -> catalogueTitles(app, "all_movies_tag").size() == 2);
            assertEquals(Arrays.asList("Szybki pościg", "Ostatni pociąg"), catalogueTitles(app, "all_movies_tag"));
            assertEquals(Arrays.asList("Akcja"), selectedCategories(app, "all_movies_tag"));
            // Filters are for logged-in users only.
            assertEquals(View.GONE, app.view("all_movies_tag", R.id.filter_view).getVisibility());

            // Gives the spinner time to lay out its selected view, which getSelectedView reads.
            app.run(300);
            assertEquals("Sortuj", ((TextView) sortSpinner(app).getSelectedView()).getText().toString());
            // Position 2 orders by title; the wait is for the expected first title, because the
            // count stays at two.
            sortSpinner(app).setSelection(2);
            app.runUntil("the catalogue by title", () -> catalogueTitles(app, "all_movies_tag").indexOf("Ostatni pociąg") == 0);
            assertEquals(Arrays.asList("Ostatni pociąg", "Szybki pościg"), catalogueTitles(app, "all_movies_tag"));

            clickText(app.view("all_movies_tag", R.id.categories), "Dramat");
            // Waits for a drama title, as the row count alone would not change.
            app.runUntil("the drama catalogue", () -> catalogueTitles(app, "all_movies_tag").contains("Letni wiatr"));
            assertEquals(Arrays.asList("Letni wiatr", "Ostatni pociąg"), catalogueTitles(app, "all_movies_tag"));
            assertEquals(Arrays.asList("Dramat"), selectedCategories(app, "all_movies_tag"));
        }
    }

    @Test
    public void catalogueFiltersForALoggedInUserAndLocksAnAdultCategory() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            // Changes the API server's billing data for 107 before the catalogue is loaded.
            TestBilling.setPaid(app.api, 107, true);
            // Back and a short run settle the screens before the tab is tapped.
            app.activity().onBackPressed();
            app.run(300);
            app.tapTab(4);
            View more = page(app, 4);
            app.runUntil("the Films row", () -> findText(more, "Filmy") != null);
            clickText(more, "Filmy");
            app.runUntil("the film categories", () -> findText(more, "Akcja") != null);
            clickText(more, "Akcja");
            app.runUntil("the action catalogue", () -> catalogueTitles(app, "all_movies_tag").size() == 2);
            assertEquals(View.VISIBLE, app.view("all_movies_tag", R.id.filter_view).getVisibility());

            tapFilter(app, 1);
            // Filter position 1 leaves one film.
            app.runUntil("the available films", () -> catalogueTitles(app, "all_movies_tag").size() == 1);
            assertEquals(Arrays.asList("Ostatni pociąg"), catalogueTitles(app, "all_movies_tag"));
            // With favourites too, of which there are none, nothing matches: the empty-list notice shows.
            tapFilter(app, 0);
            app.runUntil("the empty-list notice", () -> app.view("all_movies_tag", R.id.noElements).getVisibility() == View.VISIBLE);
            assertTrue(catalogueTitles(app, "all_movies_tag").isEmpty());

            // The adult category answers 480 (adult content not accepted): the catalogue locks and asks for the acceptance.
            clickText(app.view("all_movies_tag", R.id.categories), "Erotyka");
            app.runUntil("the parental lock", () -> app.view("all_movies_tag", R.id.parentLock).getVisibility() == View.VISIBLE);
            assertTrue(catalogueTitles(app, "all_movies_tag").isEmpty());
            // Besides locking, the catalogue also opens the adult-acceptance screen.
            app.runUntil("the adult acceptance", () -> app.fragment("parent_screen_tag") != null);
        }
    }

    @Test
    public void kidsTabShowsKidsSectionsWhoseLinksOpenTheKidsCatalogueAndChannels() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.tapTab(2);
            View kids = page(app, 2);
            app.runUntil("the kids sections", () -> findText(kids, "Kanały dla dzieci") != null);
            assertEquals(Arrays.asList("Bajki", "Kanały dla dzieci"), texts(kids, R.id.title, R.id.sections, 1));
            assertEquals(Arrays.asList("Zaginiony kot", "Smok i rycerz", "Leśne przygody"),
                    texts(section(kids, "Bajki"), R.id.title, R.id.products, 0));

            // mmgo://vod?categoryId=24 for kids: the kids catalogue, by title, without categories, sort or filter.
            section(kids, "Bajki").findViewById(R.id.more).performClick();
            app.runUntil("the kids catalogue", () -> catalogueTitles(app, "movies_for_kids_tag").size() == 2);
            assertEquals(Arrays.asList("Smok i rycerz", "Zaginiony kot"), catalogueTitles(app, "movies_for_kids_tag"));
            // The kids catalogue shows its own heading text.
            assertNotNull(findText(app.fragment("movies_for_kids_tag").getView(), "Dla dzieci"));
            // Categories, sort and filter are all hidden for kids.
            for (int id : new int[] {R.id.categories, R.id.sort_view, R.id.filter_view}) {
                assertEquals(View.GONE, app.view("movies_for_kids_tag", id).getVisibility());
            }

            // mmgo://live?categoryId=4: the TV tab with its kids category.
            app.activity().onBackPressed();
            app.run(300);
            section(kids, "Kanały dla dzieci").findViewById(R.id.more).performClick();
            View tv = page(app, 0);
            // Both the selected kids category and the single channel row must hold at once, since
            // the list may first show all channels.
            app.runUntil("the kids channels", () -> selectedCategories(tv).equals(Arrays.asList("Dla dzieci"))
                    && channelRows(tv) == 1);
            // The link switches the pager to the TV page, position 0.
            assertEquals(0, ((android.support.v4.view.ViewPager) app.activity().findViewById(R.id.pager)).getCurrentItem());
        }
    }

    @Test
    public void homeSectionLinksOpenTheFilmsPacketsAndChannels() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            View home = app.fragment("home_frag").getView();
            app.runUntil("the home sections", () -> findText(home, "Pakiety") != null);
            // The sections' link helpers wait on the bus only while a programme link is pending.
            assertFalse(org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(ProgramDetailsManager.Changed.class));

            // mmgo://vod?sort=createdAt&order=desc: every film, newest first, in no category.
            section(home, "Polecane").findViewById(R.id.more).performClick();
            // All seven films must be bound before their order is compared.
            app.runUntil("the catalogue", () -> catalogueTitles(app, "all_movies_tag").size() == 7);
            assertEquals(Arrays.asList("Zaginiony kot", "Szybki pościg", "Góry bez granic", "Letni wiatr", "Wesele w Zalesiu",
                    "Smok i rycerz", "Ostatni pociąg"), catalogueTitles(app, "all_movies_tag"));
            assertEquals(Arrays.asList("Wszystkie kategorie"), selectedCategories(app.fragment("all_movies_tag").getView()));
            // The link's sort leaves the spinner on its first entry.
            assertEquals(0, sortSpinner(app).getSelectedItemPosition());

            // mmgo://packet: the packets list.
            app.activity().onBackPressed();
            app.run(300);
            section(home, "Pakiety").findViewById(R.id.more).performClick();
            app.runUntil("the packets", () -> app.fragment("packages_tag") != null
                    && findText(app.fragment("packages_tag").getView(), "Pakiet Dzieci") != null);
            assertNotNull(findText(app.fragment("packages_tag").getView(), "Pakiet Podstawowy"));

            // mmgo://live: the TV tab over the home screen, all categories.
            app.activity().onBackPressed();
            app.run(300);
            section(home, "Na żywo").findViewById(R.id.more).performClick();
            View tv = page(app, 0);
            // Waits for the home screen to leave and all five channels to lay out.
            app.runUntil("the channels", () -> app.fragment("home_frag") == null && channelRows(tv) == 5);
            assertEquals(Arrays.asList("Wszystkie kategorie"), selectedCategories(tv));
        }
    }

    // ------------------------------------------------------------------ helpers


    /** The view of the tab page at the position (the pager's fragments are tagged by it). */
    static View page(AppDriver app, int position) {
        // The pager's fragments are tagged "android:switcher:<pager id>:<position>", so position 1
        // reads the tag ending in ":1".
        Fragment f = app.fragment("android:switcher:" + R.id.pager + ":" + position);
        return f.getView();
    }

    /** The first shown TextView holding exactly the text. */
    static TextView findText(View v, String text) {
        // Hidden or gone subtrees are skipped, so text on a page that is not shown is not found.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the text's characters, which also works for styled text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing the text: its nearest ancestor that takes clicks. */
    static void clickText(View root, String text) {
        // Fails the test with the text in the message when no visible view shows it.
        View v = findText(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        // Walks up to the nearest ancestor with a click listener, as a tap on the row would reach
        // it.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Texts of the shown views with the id, under the container with containerId, in order; depth 1 skips nested lists. */
    static List<String> texts(View root, int id, int containerId, int skipNested) {
        // Only 1 turns skipping on; the callers pass 0 to read the titles inside a product list.
        List<String> out = new ArrayList<>();
        // A container that is not found gives an empty list, because collect ignores null.
        collect(root.findViewById(containerId), id, out, skipNested == 1);
        return out;
    }

    private static void collect(View v, int id, List<String> out, boolean skipLists) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A matching view is recorded, and the walk still descends into its children.
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // With skipping on, the walk does not enter any RecyclerView, so titles of nested rows
        // stay out.
        if (v instanceof ViewGroup && !(skipLists && v instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out, skipLists);
            }
        }
    }

    /** The section (title row, more, products) whose title is the text. */
    static View section(View sectionsRoot, String title) {
        View v = findText(sectionsRoot.findViewById(R.id.sections), title);
        assertNotNull("no section " + title, v);
        // The title's parent is the title row, and the row's parent is the section, so this
        // depends on that nesting.
        return (View) v.getParent().getParent();
    }

    /** Titles the catalogue with the tag shows, in its order. */
    static List<String> catalogueTitles(AppDriver app, String tag) {
        View v = app.view(tag, R.id.recycler_view);
        List<String> out = new ArrayList<>();
        // A catalogue view that does not exist yet gives an empty list, so a size check keeps
        // waiting.
        if (v != null) {
            collect(v, R.id.title, out, false);
        }
        return out;
    }

    /** Names of the selected entries of the catalogue's category strip. */
    static List<String> selectedCategories(AppDriver app, String tag) {
        return selectedCategories(app.fragment(tag).getView());
    }

    /** Names of the selected entries of the category strip under the view. */
    static List<String> selectedCategories(View root) {
        List<String> out = new ArrayList<>();
        // The strip is the list inside the categories view; only its laid-out items can count as
        // selected.
        RecyclerView strip = (RecyclerView) root.findViewById(R.id.categories).findViewById(R.id.recyclerView);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            // Selection is read from the item's button, and the name from its title.
            if (item.findViewById(R.id.button).isSelected()) {
                out.add(((TextView) item.findViewById(R.id.title)).getText().toString());
            }
        }
        return out;
    }

    /** Rows of the TV page's channel list (the list beside its category strip). */
    static int channelRows(View tv) {
        // Returns the laid-out rows of the page's first direct RecyclerView child, or -1 when
        // there is none, so a wait for a count stays false.
        ViewGroup g = (ViewGroup) tv;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof RecyclerView) {
                return ((RecyclerView) g.getChildAt(i)).getChildCount();
            }
        }
        return -1;
    }

    static android.widget.Spinner sortSpinner(AppDriver app) {
        // The sort and filter views both hold a spinner with this id, so the lookup starts under
        // the sort view.
        return (android.widget.Spinner) app.view("all_movies_tag", R.id.sort_view).findViewById(R.id.sortSpinnerSpinner);
    }

    /** A tap on the filter's drop-down row at the position (as the opened drop-down lays it out). */
    static void tapFilter(AppDriver app, int position) {
        android.widget.Spinner spinner = (android.widget.Spinner) app.view("all_movies_tag", R.id.filter_view)
                .findViewById(R.id.sortSpinnerSpinner);
        // getDropDownView builds a new row outside any window; tapping it runs the row's own touch
        // handling, and setSelection then makes the choice the spinner reports.
        View row = spinner.getAdapter().getDropDownView(position, null, spinner);
        tap(row);
        spinner.setSelection(position);
        app.run(300);
    }

    /** A finger on the view: down, and up only when the view took the down (as a parent dispatches a gesture). */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // The up event is sent only when the down was handled, the way a parent sends a gesture on
        // to a child.
        if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }
}
