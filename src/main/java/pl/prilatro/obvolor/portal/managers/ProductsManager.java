/*
 * Keeps an in-memory product list for the selected category, with optional availability and
 * favourite filters and a sort order, and loads it one page at a time from the REST API. reload()
 * and loadMore() set the state and pass a request id, offset, category, filter list and sort
 * options to load(). load() runs as a serial background task and reports back on the UI thread
 * through updateProducts() or onLoadError(). Replies whose request id is no longer current are
 * ignored. Changing a filter flag or the category selection reloads from the first page.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.List;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.contract.Values;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ProductsManager implements ProductProvider {

    private static final String LOAD_TASK_ID = "load_products_task";

    @BooleanRes(R.bool.md_is_tablet)
    protected boolean isTablet;

    @Bean
    ErrorManager errorManager;

    @Bean
    protected VodCategoryProvider categoryProvider;

    @Bean
    protected EventBus bus;

    @Bean
    protected RestClient client;

    @Bean
    Strings strings;

    @Bean
    ToastUtils toastUtils;

    /**
     * Main-thread handler that runs loadMore after the getProduct call that asked for it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<Product> products = Lists.newArrayList();
    /**
     * Raised by reload() and reset() and checked when a reply arrives. If a reload at id 5 is
     * followed by one at id 6, the reply tagged 5 is dropped.
     */
    long requestId = 0;
    private int maxResults = Values.MAX_TAB_RESULTS;
    /**
     * Size of the last page received. reload() and load errors set it to the page size so that
     * paging may go on.
     */
    int lastElementsCount;
    int errorCounter;
    private State state = State.Idle;
    /**
     * Set from the error's adult-lock flag when a load fails. Cleared by reload() and by each
     * accepted reply.
     */
    private boolean parentLock;

    private boolean availableFilter;
    private boolean favoriteFilter;

    private SortOptions sortOptions;

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    @Override
    public boolean isParentLock() {
        return parentLock;
    }

    @Override
    public boolean isLoadingNew() {
        return state == State.FirstLoad;
    }

    @Override
    public void reset() {
        // Raising the id first makes any reply still in flight be ignored. No load starts here; a
        // later reloadIfNeeded sees an empty idle list and reloads.
        requestId++;
        state = State.Idle;
        products.clear();
        notifyChanged();
    }

    @Override
    public Product getProduct(int index) {
        triggerLoadMoreIfNeeded(index);
        return products.get(index);
    }

    @AfterInject
    protected void setup() {
        maxResults = isTablet ? Values.MAX_TAB_RESULTS : Values.MAX_PHONE_RESULTS;
        // Registers with the bus so onCategorySelectionChanged receives events. This needs the bus
        // injected first.
        bus.register(this);
    }

    @SupposeUiThread
    void triggerLoadMoreIfNeeded(int index) {
        if (isLoading()) {
            Timber.i("already loading, don't load more");
            return;
        }
        if (lastElementsCount != getMaxResults()) {
            return;
        }
        if (errorCounter > 15) {
            // Don't load more if there are too many errors. Save battery
            Timber.w("max errors in row reached. stop load more to save battery");
            return;
        }
        if (index == products.size() - 1) {
            Timber.i("didn't reach end of list, load more");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadMore();
                }
            });
        }
    }

    @Override
    public int countProducts() {
        return products.size();
    }

    private void log(String message) {
        Timber.i(message);
    }

    @Override
    public void reload() {
        products.clear();
        // Clears the lock and treats paging as unfinished before notifying, with the list already
        // empty. The id is raised after FirstLoad is set, so older replies are dropped.
        parentLock = false;
        lastElementsCount = getMaxResults();
        setState(State.FirstLoad);
        requestId += 1;
        load(requestId, 0, getCategory(), getFilters(), getSortOptions());
    }

    public SortOptions getSortOptions() {
        if (sortOptions == null) {
            return new SortOptions();
        } else {
            // Each load receives what copy() returns, not the stored object.
            return sortOptions.copy();
        }
    }

    private List<String> getFilters() {
        // Returns null when neither flag is on. Otherwise it returns a list in a fixed order; for
        // example, both flags give AVAILABLE then FAVOURITE.
        if (!availableFilter && !favoriteFilter) {
            return null;
        }

        List<String> filters = Lists.newArrayList();
        if (availableFilter) {
            filters.add("AVAILABLE");
        }

        if (favoriteFilter) {
            filters.add("FAVOURITE");
        }

        return filters;
    }

    @Override
    public void setFilters(FilterOptions filters) {
        // Null clears both flags. Neither branch reloads, so the values take effect at the next
        // reload.
        if (filters == null) {
            clearFilters();
        } else {
            this.availableFilter = filters.isAvailable();
            this.favoriteFilter = filters.isFavourite();
        }
    }

    private String getCategory() {
        // A null or empty selection is passed on as null.
        if (TextUtils.isEmpty(categoryProvider.getSelectedCategory())) {
            return null;
        }
        return categoryProvider.getSelectedCategory();
    }

    @Subscribe
    public void onCategorySelectionChanged(VodCategoryProvider.SelectionChanged event) {
        reload();
    }

    @Override
    public void loadMore() {
        log("loadMore");
        // Guards direct callers too, so only one load runs at a time.
        if (isLoading()) {
            Timber.i("already loading, don't load more");
            return;
        }
        setState(State.LoadMore);
        load(requestId, products.size(), getCategory(), getFilters(), getSortOptions());
    }

    @Background(id = LOAD_TASK_ID, serial = LOAD_TASK_ID)
    void load(long requestId, int from, String category, List<String> filters, SortOptions sort) {
        log("load in background from " + from);
        try {
            List<Product> items = client.getApi().getProductVodListFiltered(from, getMaxResults(), category, filters, sort.getSort(), sort.getOrder()).getItems();
            updateProducts(requestId, items);
        } catch (ApiException e) {
            e.printStackTrace();
            Timber.e(e, "Load list exception");
            onLoadError(requestId, e, category);
        }
    }

    public boolean hasError() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return state == State.Idle;
    }

    @Override
    public void reloadIfNeeded() {
        if (!isLoadingNew() && countProducts() == 0) {
            reload();
        }
    }

    @Override
    public boolean isFilterAvailable() {
        return availableFilter;
    }

    @Override
    public boolean isFilterFavorite() {
        return favoriteFilter;
    }

    @Override
    public void setAvailableFilter(boolean availableFilter) {
        // Reloads only when the flag actually changes.
        if (this.availableFilter != availableFilter) {
            this.availableFilter = availableFilter;
            reload();
        }
    }

    @Override
    public void setFavoriteFilter(boolean favoriteFilter) {
        if (this.favoriteFilter != favoriteFilter) {
            this.favoriteFilter = favoriteFilter;
            reload();
        }
    }

    @UiThread
    void onLoadError(long expectedRequestId, ApiException e, String category) {
        if (expectedRequestId != requestId) {
            Timber.w("Invalid request");
            return;
        }
        // Treats the last page as full so the same offset may be retried. It also records the lock
        // and returns to Idle before ErrorManager is told; its retry reloads from the start.
        errorCounter++;
        lastElementsCount = getMaxResults();
        parentLock = e.isAdultLock();
        setState(State.Idle);

        errorManager.onError(this, e, strings.get(R.string.cant_load_vod), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    @UiThread
    void updateProducts(long requestId, List<Product> items) {
        if (requestId != this.requestId) {
            Timber.w("Invalid request");
            return;
        }
        // An accepted reply clears the lock and the error streak, and its size decides whether
        // another page may follow.
        parentLock = false;
        errorCounter = 0;
        lastElementsCount = items.size();
        log("Update list with " + items.size());
        // Both loading states append, since reload() has already emptied the list. Any other state
        // makes Assert.fail throw.
        switch (state) {
            case FirstLoad:
                products.addAll(items);
                setState(State.Idle);
                break;
            case LoadMore:
                products.addAll(items);
                setState(State.Idle);
                break;
            default:
                Assert.fail("Cannot update list from this state " + state);
        }
    }

    @SupposeUiThread
    void setState(State state) {
        this.state = state;
        notifyChanged();
    }


    public enum State {
        Idle, FirstLoad, LoadMore
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    private void cancel() {
        BackgroundExecutor.cancelAll(LOAD_TASK_ID, true);
    }

    public class Changed {

    }

    private boolean isLoading() {
        return state != State.Idle;
    }

    @Override
    public void clearFilters() {
        this.availableFilter = false;
        this.favoriteFilter = false;
    }
}
