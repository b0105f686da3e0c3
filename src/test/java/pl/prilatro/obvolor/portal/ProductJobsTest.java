/*
 * Robolectric tests that open a film or series page and check its details, recommendations,
 * gallery, sharing, playback, trailer and favourites. They use AppDriver and the text helpers of
 * CatalogJobsTest. openFromFilms taps tab 1, clicks a title inside a named section and waits until
 * the product page's title starts with that title and " (". reopen first drops the product
 * history, so the page is loaded again from the server. Started activities are taken from the
 * shadow activity's queue and, for the gallery and the player, built by hand so their views can be
 * checked. The player's position is read through reflection.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prilatro.obvolor.portal.CatalogJobsTest.clickText;
import static pl.prilatro.obvolor.portal.CatalogJobsTest.findText;
import static pl.prilatro.obvolor.portal.CatalogJobsTest.page;
import static pl.prilatro.obvolor.portal.CatalogJobsTest.section;
import static pl.prilatro.obvolor.portal.CatalogJobsTest.texts;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.prilatro.obvolor.portal.activities.GalleryActivity2_;
import pl.prilatro.obvolor.portal.activities.VideoActivity;
import pl.prilatro.obvolor.portal.activities.VideoActivity_;
import standin.TestBilling;

/** A film's or series' page, playing a film or an episode, a trailer, favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ProductJobsTest {

    /**
     * An unpaid film, logged out: details, recommendations, platform icons and a price without
     * play, then the gallery in its own activity and the share chooser.
     */
    @Test
    public void filmPageShowsDetailsRecommendationsGalleryAndShares() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            View product = openFromFilms(app, "Nowości", "Szybki pościg");
            // openFromFilms only waited for the title, so the recommendations are awaited
            // separately before anything is checked.
            app.runUntil("the recommendations", () -> findText(product.findViewById(R.id.recommended), "Ostatni pociąg") != null);
            assertEquals("Szybki pościg (2016)", text(product, R.id.title));
            assertEquals("Policjant ściga gang złodziei samochodów.", text(product, R.id.description));
            assertEquals("Czas trwania: 104 minut", text(product, R.id.duration));
            assertTrue(text(product, R.id.infoSection).contains("Obsada: John Smith, Kate Brown"));
            // Films sharing its category, most shared first.
            assertEquals(Arrays.asList("Komisariat", "Ostatni pociąg"), texts(product, R.id.title, R.id.recommendationsList, 0));
            // Its own platforms, Android and Smart TV; the other slots stay empty.
            ImageView smartTv = (ImageView) ((android.view.ViewGroup) product.findViewById(R.id.platformsContainer)).getChildAt(1);
            // getCreatedFromResId gives the resource the drawable was built from, which identifies
            // the icon.
            assertEquals(R.drawable.ic_platform_smarttv, shadowOf(smartTv.getDrawable()).getCreatedFromResId());
            // Invisible rather than gone, so the empty slot still takes its place in the layout.
            assertEquals(View.INVISIBLE, ((android.view.ViewGroup) smartTv.getParent()).getChildAt(2).getVisibility());
            // Unpaid: the price to buy it, no play.
            assertEquals("cena od: 9,90 zł", text(product, R.id.price));
            assertEquals(View.VISIBLE, product.findViewById(R.id.buyFrame).getVisibility());
            assertEquals(View.GONE, product.findViewById(R.id.play_movie).getVisibility());
            // Tapping the poster of an unpaid film starts no activity, even after 500 ms.
            product.findViewById(R.id.image).performClick();
            app.run(500);
            assertNull(shadowOf(app.activity()).getNextStartedActivity());

            product.findViewById(R.id.showGallery).performClick();
            // getNextStartedActivity takes the intent off the queue, so each later read sees only
            // newer starts.
            Intent gallery = shadowOf(app.activity()).getNextStartedActivity();
            assertEquals(GalleryActivity2_.class.getName(), gallery.getComponent().getClassName());
            // Robolectric records a start without launching it, so the gallery is built from the
            // recorded intent.
            ActivityController<GalleryActivity2_> g = Robolectric.buildActivity(GalleryActivity2_.class, gallery).setup();
            View window = g.get().getWindow().getDecorView();
            RecyclerView thumbnails = (RecyclerView) window.findViewById(R.id.thumbnails).findViewById(R.id.recyclerView);
            app.runUntil("the gallery's images", () -> thumbnails.getChildCount() == 3
                    && ((ImageView) thumbnails.getChildAt(2).findViewById(R.id.img)).getDrawable() != null
                    && ((ImageView) window.findViewById(R.id.pager).findViewById(R.id.image)).getDrawable() != null);
            // The counter text begins with a space: " 1/3" at first, " 3/3" after the third
            // thumbnail.
            assertEquals(" 1/3", text(window, R.id.counter));
            thumbnails.getChildAt(2).performClick();
            app.run(500);
            assertEquals(" 3/3", text(window, R.id.counter));
            // Hidden and shown again within one animation, the strip's drawer ends where it shows.
            window.findViewById(R.id.fab).performClick();
            window.findViewById(R.id.fab).performClick();
            app.run(500);
            // A tolerance of 0.5 px allows for float rounding of the animated translation.
            assertEquals(0f, window.findViewById(R.id.thumbnailsDrawer).getTranslationY(), 0.5f);
            // The gallery goes through its whole lifecycle and is destroyed before the share menu
            // is used.
            g.pause().stop().destroy();

            ((Toolbar) product.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
            Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The shared text is the API base URL plus share/ and the film's id, 102, the same id
            // as in its trailer playlist.
            assertEquals(app.api.url() + "share/102", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * A paid series, logged out: seasons, then a season's episodes in the page's pager, and
     * tapping an episode asks for a login before the player is started.
     */
    @Test
    public void seriesPageShowsSeasonsAndPlaysAnEpisodeOnlyAfterLogin() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // Marked paid after start, but before the series page is opened, so the page loads it
            // as paid.
            TestBilling.setPaid(app.api, 201, true);
            View product = openFromFilms(app, "Seriale", "Komisariat");
            app.runUntil("the seasons", () -> findText(product.findViewById(R.id.seasons), "Sezon 2") != null
                    && findText(product.findViewById(R.id.recommended), "Letni wiatr") != null);
            assertEquals("Komisariat (2016)", text(product, R.id.title));
            assertEquals(Arrays.asList("Ostatni pociąg", "Szybki pościg", "Letni wiatr"),
                    texts(product, R.id.title, R.id.recommendationsList, 0));

            clickText(product.findViewById(R.id.seasons), "Sezon 1");
            app.runUntil("the episodes", () -> findText(product.findViewById(R.id.seasons), "Powrót z sezonu 1") != null);
            // The pager's next page: the season's episodes after the seasons list.
            assertEquals(Arrays.asList("Sezon 1", "Sezon 2", "Pierwszy dzień", "Świadek", "Alibi"), texts(product, R.id.title, R.id.seasons, 0));

            // Episodes need a login: the login screen first, then the episode plays.
            clickText(product.findViewById(R.id.seasons), "Świadek");
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            // peek leaves the queue as it is; nothing has started, because the login screen came
            // first.
            assertNull(shadowOf(app.activity()).peekNextStartedActivity());
            ((android.widget.EditText) app.view("login_frag", R.id.pin)).setText(AppDriver.PIN);
            app.view("login_frag", R.id.loginButton).performClick();
            app.runUntil("the series page again", () -> app.fragment("login_frag") == null && app.fragment("product_frag") != null);
            // After login the page is shown again with a new view, so its root is fetched anew
            // instead of reusing product.
            View again = app.fragment("product_frag").getView();
            app.runUntil("the episodes", () -> findText(again.findViewById(R.id.seasons), "Świadek") != null);
            clickText(again.findViewById(R.id.seasons), "Świadek");
            Intent play = nextStarted(app);
            // The episode's id, 20112, goes into the playlist URL and productId, while
            // mainProductId carries the series id, 201.
            assertEquals(app.api.url() + "product/20112/playlist?type=MOVIE&platform=ANDROID", play.getStringExtra("url"));
            assertEquals(20112, play.getIntExtra("productId", 0));
            assertEquals(201, play.getIntExtra("mainProductId", 0));
        }
    }

    @Test
    public void adultFilmPageIsLockedAndAsksForALogin() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // What a catalogue click on the film does (480 code 3: log in first).
            app.activity().showVodDetails(108);
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            ((android.widget.EditText) app.view("login_frag", R.id.pin)).setText(AppDriver.PIN);
            app.view("login_frag", R.id.loginButton).performClick();
            // Logged in, the film answers 480 code 2: the page stays locked and asks to accept adult content.
            app.runUntil("the adult acceptance", () -> app.fragment("parent_screen_tag") != null);
            assertEquals(View.VISIBLE, app.view("product_frag", R.id.parentLock).getVisibility());
            // An empty title shows that no details were bound under the lock.
            assertTrue(text(app.fragment("product_frag").getView(), R.id.title).isEmpty());
        }
    }

    @Test
    public void paidFilmPlaysAndOffersToContinueFromItsBookmark() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            TestBilling.setPaid(app.api, 103, true);
            app.activity().onBackPressed();
            View product = openFromFilms(app, "Komedie", "Wesele w Zalesiu");
            app.runUntil("the play button", () -> product.findViewById(R.id.play_movie).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, product.findViewById(R.id.buyFrame).getVisibility());

            product.findViewById(R.id.play_movie).performClick();
            Intent play = nextStarted(app);
            assertEquals(VideoActivity_.class.getName(), play.getComponent().getClassName());
            assertEquals(103, play.getIntExtra("productId", 0));
            // The default of -1 tells a missing extra apart from the bookmark 0 expected on a
            // first play.
            assertEquals(0, play.getIntExtra("bookmark", -1));
            assertEquals(VideoActivity.MediaType.Vod, play.getSerializableExtra("mediaType"));
            assertEquals(app.api.url() + "product/103/playlist?type=MOVIE&platform=ANDROID", play.getStringExtra("url"));
            // Watch 30 s and leave: the player keeps the position as the film's bookmark.
            ActivityController<VideoActivity_> video = Robolectric.buildActivity(VideoActivity_.class, play).setup();
            // Running 30,000 ms advances the clock that the player's position follows.
            app.run(30_000);
            long watched = playerSeconds(video.get());
            // The 1 s tolerance allows for playerSeconds cutting milliseconds down to whole
            // seconds.
            assertEquals(30, watched, 1);
            video.pause().stop().destroy();
            app.run(500);

            product.findViewById(R.id.play_movie).performClick();
            app.runUntil("the bookmark question", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
            // With watched at 30 the message must contain "0:30"; building the text this way only
            // matches second counts from 10 to 59.
            assertTrue(question.getContentView().getText().toString().contains("0:" + watched));
            question.getActionButton(DialogAction.POSITIVE).performClick();
            Intent resume = nextStarted(app);
            // The bookmark extra is in milliseconds: 30 s gives 30000.
            assertEquals(watched * 1000, resume.getIntExtra("bookmark", -1));
            video = Robolectric.buildActivity(VideoActivity_.class, resume).setup();
            app.run(2_000);
            // Resumed at the bookmark, 2 s more play puts the player near watched + 2, e.g. 32.
            assertEquals(watched + 2, playerSeconds(video.get()), 1);
            video.pause().stop().destroy();
        }
    }

    @Test
    public void trailerPlaysFromTheFilmPage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            View product = openFromFilms(app, "Nowości", "Szybki pościg");
            app.view("product_frag", R.id.play_trailer).performClick();
            Intent trailer = nextStarted(app);
            assertEquals(VideoActivity_.class.getName(), trailer.getComponent().getClassName());
            assertEquals(VideoActivity.MediaType.Trailer, trailer.getSerializableExtra("mediaType"));
            assertEquals(app.api.url() + "product/102/playlist?type=TRAILER&platform=ANDROID", trailer.getStringExtra("url"));
            ActivityController<VideoActivity_> video = Robolectric.buildActivity(VideoActivity_.class, trailer).setup();
            app.run(3_000);
            assertEquals(3, playerSeconds(video.get()), 1);
            video.pause().stop().destroy();

            // A film without a trailer offers none.
            app.activity().onBackPressed();
            // 300 ms lets the back press settle before the Films tab is tapped again.
            app.run(300);
            View other = openFromFilms(app, "Komedie", "Wesele w Zalesiu");
            assertEquals(View.GONE, other.findViewById(R.id.trailerFrame).getVisibility());
        }
    }

    @Test
    public void favouriteIsAddedAndRemovedOnTheServerAfterLogin() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            View product = openFromFilms(app, "Nowości", "Szybki pościg");
            // Logged out: the star asks for a login.
            product.findViewById(R.id.favoriteButton).performClick();
            app.runUntil("the login screen", () -> app.view("login_frag", R.id.pin) != null);
            ((android.widget.EditText) app.view("login_frag", R.id.pin)).setText(AppDriver.PIN);
            app.view("login_frag", R.id.loginButton).performClick();
            app.runUntil("the film page again", () -> app.fragment("login_frag") == null && app.fragment("product_frag") != null);

            // reopen drops the history, so this is a new load and not the page the login returned
            // to.
            View page = reopen(app, "Nowości", "Szybki pościg");
            assertFalse(starOn(page));
            page.findViewById(R.id.favoriteButton).performClick();
            // busy is the placeholder shown while the request runs, so the wait ends once the
            // answer is applied.
            app.runUntil("the favourite", () -> starOn(page) && !busy(page));
            // The server keeps it: the page loaded afresh shows the star from the film's status.
            assertTrue(starOn(reopen(app, "Nowości", "Szybki pościg")));

            // reopen left the product fragment showing, so its current view is the fresh page.
            View again = app.fragment("product_frag").getView();
            again.findViewById(R.id.favoriteButton).performClick();
            app.runUntil("the removal", () -> !starOn(again) && !busy(again));
            assertFalse(starOn(reopen(app, "Nowości", "Szybki pościg")));
        }
    }

    @Test
    public void favouritesListShowsFilmsAndSeriesAndRemovesThem() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            app.activity().onBackPressed();
            for (String[] p : new String[][] {{"Nowości", "Szybki pościg"}, {"Seriale", "Komisariat"}}) {
                View page = reopen(app, p[0], p[1]);
                page.findViewById(R.id.favoriteButton).performClick();
                app.runUntil("the favourite", () -> starOn(page) && !busy(page));
            }
            // Product pages are dropped so that tab 4's page is reached without one on top.
            app.activity().dropProductsHistory();
            app.run(300);
            app.tapTab(4);
            View more = page(app, 4);
            app.runUntil("the favourites row", () -> findText(more, "Zapamiętane") != null);
            clickText(more, "Zapamiętane");
            app.runUntil("the favourites", () -> app.fragment("favorites_tag") != null
                    && findText(app.fragment("favorites_tag").getView(), "Komisariat") != null);
            View list = app.fragment("favorites_tag").getView();
            assertEquals(Arrays.asList("Filmy", "Seriale"), texts(list, R.id.sectionTitle, R.id.favouritesRecyclerView, 0));
            assertEquals(Arrays.asList("Szybki pościg", "Komisariat"), texts(list, R.id.title, R.id.favouritesRecyclerView, 0));

            // Three getParent steps lead from the title text up to the list item that holds the
            // remove button.
            View film = (View) findText(list, "Szybki pościg").getParent().getParent().getParent();
            film.findViewById(R.id.remove).performClick();
            app.runUntil("the film removed", () -> findText(app.fragment("favorites_tag").getView(), "Szybki pościg") == null);
            // The server forgot it too: the list opened again holds the series only.
            app.activity().onBackPressed();
            app.run(300);
            // more still refers to tab 4's page, which the back press returns to.
            clickText(more, "Zapamiętane");
            app.runUntil("the favourites again", () -> app.fragment("favorites_tag") != null
                    && findText(app.fragment("favorites_tag").getView(), "Komisariat") != null);
            View fresh = app.fragment("favorites_tag").getView();
            assertEquals(Arrays.asList("Komisariat"), texts(fresh, R.id.title, R.id.favouritesRecyclerView, 0));

            clickText(fresh, "Komisariat");
            app.runUntil("the series page", () -> app.view("product_frag", R.id.title) != null
                    && text(app.fragment("product_frag").getView(), R.id.title).startsWith("Komisariat ("));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Films tab, then the product in the section; waits for its page's details. */
    private static View openFromFilms(AppDriver app, String section, String title) {
        // Tab 1 holds the film sections; the title is clicked inside the view that section returns
        // for the named section.
        app.tapTab(1);
        View films = page(app, 1);
        app.runUntil("the film sections", () -> findText(films, section) != null);
        clickText(section(films, section), title);
        // The " (" suffix matches titles shown as "Szybki pościg (2016)" and keeps a previous
        // product's page from ending the wait early.
        app.runUntil("the page of " + title, () -> app.fragment("product_frag") != null
                && app.view("product_frag", R.id.title) != null
                && text(app.fragment("product_frag").getView(), R.id.title).startsWith(title + " ("));
        return app.fragment("product_frag").getView();
    }

    /** Back from a shown page, then the product opened afresh from the Films tab. */
    private static View reopen(AppDriver app, String section, String title) {
        app.activity().dropProductsHistory();
        // 300 ms lets the dropped pages go before the Films tab is tapped.
        app.run(300);
        return openFromFilms(app, section, title);
    }

    private static boolean starOn(View page) {
        ImageView star = (ImageView) page.findViewById(R.id.favoriteButton).findViewById(R.id.star);
        // Compares the resource the drawable came from; a missing drawable counts as off.
        return star.getDrawable() != null && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_on_36;
    }

    private static boolean busy(View page) {
        // The placeholder is visible while a favourite request runs.
        return page.findViewById(R.id.favoriteButton).findViewById(R.id.favPlaceholder).getVisibility() == View.VISIBLE;
    }

    private static Intent nextStarted(AppDriver app) {
        // Peeks first so the intent stays queued until the wait ends, then takes it off.
        app.runUntil("a started activity", () -> shadowOf(app.activity()).peekNextStartedActivity() != null);
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Seconds into the stream the activity's player is. */
    private static long playerSeconds(Activity video) throws Exception {
        // mPlayer is read through reflection; getCurrentPosition is in ms and integer division
        // drops the rest, e.g. 30,999 ms gives 30.
        java.lang.reflect.Field f = VideoActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return ((pl.obvolor.player.ObvoLorPlayer) f.get(video)).getCurrentPosition() / 1000;
    }
}
