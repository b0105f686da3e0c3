/*
 * Saves and deletes playback bookmarks through the REST API for a logged-in user. setVodWatched
 * writes the position into the player configuration cache at once, then sends it on a background
 * thread. After a save or delete succeeds, an optional series id makes the series details reload
 * on the UI thread. API failures are only logged.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.fragments.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.models.Bookmark;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class BookmarkManager {

    @Bean
    protected RestClient client;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected PlayerConfigurationManager playerConfigurationManager;

    @Bean
    protected SeriesDetailsManager seriesDetailsManager;

    @Bean
    protected ToastUtils toastUtils;

    /**
     * refreshSeriesId may be null, meaning no series reload follows the save.
     */
    public void setVodWatched(int productId, int bookmark,
                              Integer refreshSeriesId) {
        if (!loginManager.isLoggedIn()) {
            Timber.i("not logged in, can't save bookmark");
            return;
        }

        if (bookmark == 0) return; // a zero bookmark is not saved

        // inject bookmark to cache
        playerConfigurationManager.injectBookmark(productId, bookmark);

        // save in background
        setWatchedBkg(productId, bookmark, refreshSeriesId);
    }

    /**
     * Runs off the UI thread; reloadSeries is called only after setWatched returned without an
     * ApiException, so a failed save leaves series details as they were.
     */
    @Background
    protected void setWatchedBkg(int productId, int bookmark,
                                 Integer refreshSeriesId) {
        try {
            client.getApi().setWatched(new Bookmark(productId, bookmark));

            if (refreshSeriesId != null) {
                reloadSeries(refreshSeriesId);
            }

        } catch (ApiException e) {
            onError(e, productId, bookmark);
        }
    }

    /**
     * Failure is logged and nothing else happens; the bookmark already injected into the player
     * cache stays there.
     */
    @UiThread
    protected void onError(final ApiException e, final int productId,
                           final int bookmark) {
        Timber.e(e, "bookmark call failed for product %d, position %d", productId, bookmark);
    }

    @UiThread
    protected void reloadSeries(Integer seriesId) {
        seriesDetailsManager.loadDetails(seriesId);
    }

    /**
     * -1 goes to onError as the bookmark value because a deletion has no position to log.
     */
    @Background
    public void removeBookmark(Integer productId, Integer refreshSeriesId) {
        try {
            client.getApi().deleteBookmark(productId);

            if (refreshSeriesId != null) {
                reloadSeries(refreshSeriesId);
            }

        } catch (ApiException e) {
            onError(e, productId, -1);
        }
    }
}
