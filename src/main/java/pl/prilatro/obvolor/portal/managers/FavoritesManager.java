/*
 * Tracks the user's favourite products: the full list from the server, an id set for fast state
 * checks, and in-flight toggles keyed by product id. Loads and toggles run in @Background methods,
 * and their results return through @UiThread callbacks that update state and post StateChanged or
 * ItemStateChanged on the bus. While a toggle is pending, isFavorite reports the desired state. A
 * successful toggle changes only the set and marks the data dirty, so reloadIfDirty brings the
 * list in line later. A login change either clears everything or reloads.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.Bookmark;
import pl.prilatro.obvolor.portal.models.Bookmarks;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class FavoritesManager {
    /**
     * favorites and favoritesMap are filled only by onLoadSuccess. favoritesSet also changes on
     * toggles, so it can differ from the list until the next load.
     */
    final List<Bookmarks.ProductWrapper> favorites = Lists.newArrayList();
    final Map<Integer, Bookmarks.ProductWrapper> favoritesMap = Maps.newHashMap();
    final Set<Integer> favoritesSet = Sets.newHashSet();
    /**
     * At most one pending change is kept per product id; while an entry exists, toggleState
     * ignores that product.
     */
    final Map<Integer, PendingFavChange> pendingOperations = Maps.newHashMap();
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected RestClient client;
    @Bean
    Strings strings;
    @Bean
    EventBus bus;
    @Bean
    ToastUtils toastUtils;

    protected boolean loading;
    /**
     * Set only after a successful load, so ensureLoaded does not fetch again; reset and a failed
     * load clear it.
     */
    protected boolean lastLoadSuccess = false;

    /**
     * Set when a toggle succeeds, because favoritesSet then no longer matches the favorites list.
     */
    private boolean dirty;

    @Bean
    MmLoginManager loginManager;

    public FavoritesManager() {
    }

    public boolean isLoading() {
        return loading;
    }

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Subscribe
    public void onLoginStateChanged(MmLoginManager.LoginStatusChanged loginStatusChanged) {
        // On logout all state is cleared. On login a reload happens only if favorites already
        // holds items; with an empty list, loading waits for ensureLoaded.
        if (!loginManager.isLoggedIn())
            reset();
        else if ((!favorites.isEmpty()) && loginManager.isLoggedIn())
            reload();
    }

    private void reset() {
        loading = false;
        favorites.clear();
        favoritesMap.clear();
        favoritesSet.clear();
        pendingOperations.clear();
        // Cleared so ensureLoaded fetches again after the next login.
        lastLoadSuccess = false;
        dirty = false;
        notifyStateChanged();
    }

    public void reloadIfDirty() {
        // A reload runs only when no load is running, a toggle has changed the data since the last
        // load, and the user is logged in.
        if (loading)
            return;
        if (!dirty)
            return;
        if (!loginManager.isLoggedIn())
            return;
        reload();
    }

    public void ensureLoaded() {
        // A fetch happens only when no load is running, no load has succeeded yet, and the user is
        // logged in.
        if (loading)
            return;
        if (lastLoadSuccess)
            return;
        if (!loginManager.isLoggedIn())
            return;
        reload();
    }

    public void reload() {
        // There is no request id, so overlapping reloads can both complete, and each reply
        // replaces the whole list.
        loading = true;
        notifyStateChanged();
        loadInBkg();
    }

    @Background
    protected void loadInBkg() {  //protected for AA
        try {
            final Bookmarks response = this.client.getApi().getFavorites();
            // This is called from the background thread; the @UiThread callback moves the state
            // change to the main thread.
            onLoadSuccess(response);
        } catch (ApiException e) {
            onLoadFailed(e);
        }
    }

    @UiThread
    protected void onLoadFailed(ApiException e) {
        loading = false;
        lastLoadSuccess = false;
        notifyStateChanged();
        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    public boolean isOperationInProgress(int productId) {
        return pendingOperations.containsKey(productId);
    }

    public boolean isFavorite(int productId) {
        if (!loginManager.isLoggedIn())
            return false;
        if (isOperationInProgress(productId))
            return pendingOperations.get(productId).desiredState;
        return favoritesSet.contains(productId);
    }

    public void toggleState(int productId) {
        if (isOperationInProgress(productId))
            return;

        if (!loginManager.isLoggedIn()) {
            showNotLoggedInInfo();
            return;
        }

        // The set decides the direction, so a product in the set is removed and any other product
        // is added.
        if (favoritesSet.contains(productId))
            startUnfavorite(productId);
        else
            startFavorite(productId);
    }

    protected void startFavorite(int productId) {
        pendingOperations.put(productId, new PendingFavChange(productId, true));
        notifyItemStateChanged(productId);
        favoriteInBkg(productId);
    }

    protected void startUnfavorite(int productId) {
        pendingOperations.put(productId, new PendingFavChange(productId, false));
        notifyItemStateChanged(productId);
        unfavoriteInBkg(productId);
    }

    @Background
    protected void favoriteInBkg(int productId) { //protected for AA
        try {
            this.client.getApi().addFavorite(new Bookmark(productId));
            onFavorited(productId);
        } catch (ApiException e) {
            onFavoriteFailed(productId, e);
        }
    }

    @Background
    protected void unfavoriteInBkg(int productId) { //protected for AA
        try {
            this.client.getApi().deleteFavorite(productId);
            onUnfavorited(productId);
        } catch (ApiException e) {
            onUnfavoriteFailed(productId, e);
        }
    }

    @UiThread
    protected void onFavoriteFailed(int productId, ApiException e) {
        // Removing the pending entry makes isFavorite fall back to the unchanged set, so the item
        // shows its old state again.
        pendingOperations.remove(productId);
        notifyItemStateChanged(productId);
        if (e.getType() == ApiException.Type.Unauthorized)
            showNotLoggedInInfo();
    }

    private void showNotLoggedInInfo() {
        bus.post(new MainActivity.ShowLoginScreen());
    }

    @UiThread
    protected void onFavorited(int productId) {
        // If the entry is already gone, for example after reset on logout or after setFavorite,
        // the late reply is ignored.
        if (pendingOperations.remove(productId) == null)
            return;
        favoritesSet.add(productId);
        dirty = true;
        notifyItemStateChanged(productId);
    }

    @UiThread
    protected void onUnfavoriteFailed(int productId, ApiException e) {
        if (pendingOperations.remove(productId) == null)
            return;
        notifyItemStateChanged(productId);
        if (e.getType() == ApiException.Type.Unauthorized)
            showNotLoggedInInfo();
    }

    @UiThread
    protected void onUnfavorited(int productId) {
        if (pendingOperations.remove(productId) == null)
            return;
        favoritesSet.remove(productId);
        dirty = true;
        notifyItemStateChanged(productId);
    }

    public class ItemStateChanged {

        private final int productId;

        public ItemStateChanged(int productId) {

            this.productId = productId;
        }

        public int getProductId() {
            return productId;
        }
    }

    public class StateChanged {
    }

    private void notifyItemStateChanged(int productId) {
        bus.post(new ItemStateChanged(productId));
    }

    private void notifyStateChanged() {
        bus.post(new StateChanged());
    }

    public void unfavorite(int productId) {
        startUnfavorite(productId);
    }

    /**
     * Changes local state only, with no server call and no bus event. Dropping the pending entry
     * also makes a later reply for this product be ignored.
     */
    public void setFavorite(int productId, boolean state) {
        pendingOperations.remove(productId);
        if (state)
            favoritesSet.add(productId);
        else
            favoritesSet.remove(productId);
    }

    @UiThread
    protected void onLoadSuccess(Bookmarks response) {
        favorites.clear();
        favoritesMap.clear();
        favoritesSet.clear();
        if (response.size() > 0) {
            // Each item is added to all three collections. If an id appears twice, the list keeps
            // both, while the map keeps the later one and the set holds it once.
            for (Bookmarks.ProductWrapper favorite : response.getItems()) {
                int favId = favorite.getProduct().getId();
                favorites.add(favorite);
                favoritesMap.put(favId, favorite);
                favoritesSet.add(favId);
            }
        }
        loading = false;
        lastLoadSuccess = true;
        // dirty is cleared because the list now matches the server again.
        dirty = false;
        Timber.i("notify about new favs, count=" + getCount());
        notifyStateChanged();
    }

    public int getCount() {
        return favorites.size();
    }

    public Product getProduct(int position) {
        return favorites.get(position).getProduct();
    }

    private class PendingFavChange {
        int id;
        boolean desiredState; //true ==> bookmark, false ==> unbookmark

        public PendingFavChange(int id, boolean desiredState) {
            this.id = id;
            this.desiredState = desiredState;
        }
    }
}
