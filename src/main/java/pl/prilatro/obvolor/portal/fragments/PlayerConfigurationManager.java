/*
 * Caches player configurations per content id as a singleton, fetching them from the REST API on a
 * background thread and applying results on the UI thread. load marks the id pending, posts
 * StateChanged, then fetches. update or onError clears the pending mark and posts StateChanged
 * again. Bookmarks injected from outside override a fetched bookmark until a result or error
 * arrives for that id. A login status change clears cached configurations and injected bookmarks,
 * but leaves pending ids in place.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class PlayerConfigurationManager {

    @Bean protected RestClient client;

    @Bean protected ErrorManager errorManager;

    @Bean EventBus bus;

    protected Map<Integer, PlayerConfiguration> data = Maps.newHashMap();
    /**
     * Bookmarks set through injectBookmark, which take precedence over the bookmark inside a
     * fetched configuration.
     */
    protected Map<Integer, Integer> injectedBookmarks = Maps.newHashMap();

    private String error;
    /**
     * Ids with a request in flight; update and onError ignore any id that is not in this set.
     */
    protected Set<Integer> pendingOperations = Sets.newHashSet();

    public String getError() {
        return error;
    }

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        reset();
    }

    private void reset() {
        data.clear();
        injectedBookmarks.clear();
    }

    public boolean isLoading(int id) {
        return pendingOperations.contains(id);
    }

    public boolean has(int id) {
        // True for an injected bookmark alone, even when get still returns null for that id.
        return data.containsKey(id) || injectedBookmarks.containsKey(id);
    }

    public PlayerConfiguration get(int id) {
        return data.get(id);
    }

    /**
     * The order of precedence is the injected bookmark, then the fetched configuration's bookmark,
     * then 0.
     */
    public int getBookmark(int id) {
        if (injectedBookmarks.containsKey(id)) {
            return injectedBookmarks.get(id);
        }
        else
        if (data.containsKey(id)) {
            return data.get(id).getBookmark();
        }
        else {
            return 0;
        }
    }

    public void loadMovie(int id) {
        load(id, "MOVIE");
    }

    public void loadEpisode(int id) {
        load(id, "MOVIE");
    }

    public void loadLive(int id) {
        load(id, "LIVE");
    }

    public void load(int id, String type) {
        // A repeated load for an id already pending is dropped, so one id has at most one request
        // in flight.
        if (isLoading(id)) {
            return;
        }
        pendingOperations.add(id);
        // The first notification lets listeners show the loading state before the fetch starts.
        notifyChanged(id);
        error = null;
        loadInBkg(id, type);
    }

    @Background
    protected void loadInBkg(int id, String type) {
        try {
            errorManager.maybeMockGeoError(id);
            PlayerConfiguration playerConfiguration = client.getApi().getPlayerConfiguration(id, type);
            update(id, playerConfiguration);
        }
        catch (ApiException e) {
            e.setProductId(id);
            e.setProductType(type);
            onError(id, e);
        }
    }

    @UiThread
    protected void update(int id, PlayerConfiguration playerConfiguration) {
        Timber.d("PlayerConfigManager update() called with: " + "id = [" + id + "], playerConfiguration = [" + playerConfiguration + "]"+" isLoading="+isLoading(id));
        // Results for ids that are no longer pending are discarded.
        if (!isLoading(id)) {
            return;
        }

        error = null;
        pendingOperations.remove(id);
        // A fresh configuration replaces any injected bookmark for the id.
        injectedBookmarks.remove(id);
        data.put(id, playerConfiguration);

        // playerConfiguration and its tracking must be non-null here, because both are
        // dereferenced.
        log("custom data: " + playerConfiguration.getTracking());
        log("custom params: " + playerConfiguration.getTracking().getCustomParams());
        notifyChanged(id);
    }

    private void log(String s) {
        Timber.i("PLAYCONF " + s);
    }

    public boolean hasError() {
        // A null or empty error counts as no error.
        return !TextUtils.isEmpty(error);
    }

    @UiThread protected void onError(final int id, final ApiException e) {
        if (!isLoading(id)) {
            return;
        }

        // Identity-verification messages and any message starting with "geoip" go to ErrorManager.
        // A retry is offered only when the exception carries the product type that loadInBkg sets.
        if (e.getMessage() != null && ("subscriber.identity.not.verified".equals(e.getMessage())
                ||
                e.getMessage().startsWith("geoip"))) {

            errorManager.onError(PlayerConfigurationManager.this, e, null, e.getProductType() != null ? new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    load(e.getProductId(), e.getProductType());
                }
            } : null);
        }
        else if ("session.limit.exceeded".equals(e.getMessage())) {
            error = "Liczba równoległych sesji video została przekroczona";
        }
        else if ("geoip.filter.failed".equals(e.getMessage())) {
            error = "Brak możliwości odtworzenia materiału ze względu na ograniczenia terytorialne";
        }
        else if ("live.epg.programme.is.not.available".equals(e.getMessage())) {
            error = "Program jest niedostępny na danej platformie";
        }
        else {
            // Any other message clears the error text.
            error = null;
        }

        // Every error path drops the pending mark, the injected bookmark and the cached
        // configuration before notifying listeners.
        pendingOperations.remove(id);
        injectedBookmarks.remove(id);
        data.remove(id);
        notifyChanged(id);
    }

    public void injectBookmark(int id, int bookmark) {
        // The injected bookmark lasts until the next result or error for that id, or until a login
        // change.
        injectedBookmarks.put(id, bookmark);
    }

    public void loadRecording(int id) {
        load(id, "RECORDING");
    }

    public void loadCatchup(int id) {
        load(id, "CATCHUP");
    }

    protected void notifyChanged(int id) {
        bus.post(new StateChanged(id));
    }

    /**
     * A non-static inner class, so each event holds a reference to the manager that posted it.
     */
    public class StateChanged {
        private final int id;

        public StateChanged(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "PlayerConfigurationManager.StateChanged(id=" + getId() + ")";
        }

        public int getId() {
            return id;
        }
    }
}
