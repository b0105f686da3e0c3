/*
 * Keeps a paged, in-memory list of search results for one query and loads pages off the UI thread
 * through the abstract search method that subclasses supply. A query change schedules a delayed
 * reload. A reload clears the list and fetches the first page, and reading the last loaded item
 * through getProduct starts a load of the next page. Each load carries the requestId value it was
 * started with, and results or errors that arrive with an older id are dropped, so reset, reload
 * and loadMore each make earlier in-flight loads stale. State goes from Idle to FirstLoad or
 * LoadMore and back to Idle, and every change calls notifyChanged so subclasses can tell
 * listeners.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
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

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.contract.Values;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

/**
 * Typical usage is:
 * 1) On search change: {@link #setQuery(String)}
 * 2) set filters / sort order
 * 3) load data: either {@link #reload()} or {@link #reloadIfNeeded()},
 * 4) configure list adapter to use {@link #countProducts()} and {@link #getProduct(int)}
 * it will trigger load more in the background when needed
 * 5) handle {@link pl.prilatro.obvolor.portal.managers.SearchVodManager.Updated} to update the adapter
 */
@SuppressWarnings("WeakerAccess")
@EBean
public abstract class SearchManager<T extends Product> implements ProductProvider {

    /**
     * Delay in milliseconds before a scheduled reload runs, so query edits made within one second
     * of each other end in a single reload.
     */
    private static final long QUERY_SEARCH_DELAY = 1000;

    /**
     * Idle means no load is in flight; FirstLoad and LoadMore tell updateProducts whether to take
     * totalResults from the page as well.
     */
    public enum State {Idle, FirstLoad, LoadMore}

    @Bean
    Strings strings;

    @Bean
    RestClient client;

    @Bean
    EventBus bus;

    @BooleanRes(R.bool.md_is_tablet)
    protected boolean isTablet;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * object must be created on a thread with a looper, such as the UI thread; delayed reloads and
     * load-more posts run there.
     */
    final Handler handler = new Handler();

    /**
     * Appended by updateProducts and cleared by reset and reload; its size is the offset that
     * loadMore asks for next.
     */
    final List<T> products = Lists.newArrayList();

    /**
     * Taken only from a first-page result and zeroed by reset; loadMore pages leave it unchanged.
     */
    int totalResults;
    String query;
    /**
     * Failed loads in a row; onLoadError increments it and a successful updateProducts sets it
     * back to 0.
     */
    int errorCounter;

    /**
     * Incremented before every load and by reset, and compared against the id a load was started
     * with to discard stale replies.
     */
    long requestId = 0;

    /**
     * Page size passed to search; setup replaces it based on whether the device is a tablet.
     */
    private int maxResults = Values.MAX_TAB_RESULTS;

    /**
     * User-facing message set by onLoadError and cleared on the next successful update; hasError
     * reports whether it is non-empty.
     */
    private String error;

    // this is to limit total loadings in case something goes wrong (e.g. maybe server doesn't return any items regardless of offset)
    int lastElementsCount = getMaxResults();
    private State state = State.Idle;
    private SortOptions sortOptions;

    public int getTotalResults() {
        return totalResults;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    /**
     * True only while the first page loads, not while a further page is loading.
     */
    @Override
    public boolean isLoadingNew() {
        return state == State.FirstLoad;
    }

    public int getMaxResults() {
        return maxResults;
    }


    public String getError() {
        return error;
    }

    /**
     * Removes all products from list and stops loading them in the background.
     * Use this method e.g. when user started a new search.
     */
    @Override
    public void reset() {
        products.clear();
        totalResults = 0;
        query = "";

        // Cancelling the queued reload and bumping requestId keep both a pending delayed reload
        // and a load already running in the background from refilling the cleared list.
        cancelScheduledReload();
        requestId++;
        setState(State.Idle);
    }

    @AfterInject
    protected void setup() {
        // Runs after injection; the tablet flag must already be set because it chooses the page
        // size.
        maxResults = isTablet ? Values.MAX_TAB_RESULTS : Values.MAX_PHONE_RESULTS;
    }

    @Override
    public T getProduct(int position) {
        log("get product " + position);
        // Adapters that call this while binding rows drive paging, because reading the last item
        // can start the next load; position must be below countProducts or the list get throws.
        triggerLoadMoreIfNeeded(position);
        return products.get(position);
    }

    @SupposeUiThread
    void triggerLoadMoreIfNeeded(final int position) {
        // Only one load runs at a time; any state other than Idle blocks a new one.
        if (isLoading()) {
            log("already loading, don't load more");
            return;
        }
        // lastElementsCount is the size of the last page received, so a page with no items stops
        // paging until a later load changes it; onLoadError sets it back to the page size.
        if (lastElementsCount > 0) {
            // After 16 consecutive failures no more pages are requested; a successful load resets
            // the counter.
            if (errorCounter > 15) {
                //noinspection SpellCheckingInspection
                log("max errors in row reached. stop load more to save battery");
                return;
            }

            // Only the last loaded item triggers paging: with 20 products, position 19 does and
            // position 18 does not. The load is posted, so its state change and notification
            // happen after getProduct returns rather than during the adapter's call.
            if (position == products.size() - 1) {
                log("didn't reach end of list, load more");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                });
            } else {
                log("reached end of list");
            }
        } else {
            log("load more? lastElementsCount=" + lastElementsCount + ", max=" + getMaxResults());
        }
    }

    /**
     * Prefixes each message with the subclass tag and logs it at info level.
     */
    protected void log(String message) {
        Timber.i(getTag() + message);
    }

    @Override
    public int countProducts() {
        return products.size();
    }

    /**
     * Same as {@link #reset()}
     */
    public void clear() {
        reset();
    }

    private void logMessage(String message) {
        log(message);
    }

    protected abstract String getTag();

    protected abstract void notifyChanged();

    /**
     * Clears current data, runs reloading in the bg.
     * This method doesn't return any item, it is only loading data
     */
    @Override
    public void reload() {
        logMessage("reload, query >" + query + "<");
        // Cancelling first keeps a pending delayed reload from repeating this one. totalResults is
        // not cleared here but is overwritten when the first page arrives.
        cancelScheduledReload();

        products.clear();
        setState(State.FirstLoad);

        // Bumping the id drops any page still loading for an earlier query or offset.
        requestId++;
        load(requestId, 0, getQuery());
    }

    @Override
    public void loadMore() {
        logMessage("loadMore");
        setState(State.LoadMore);

        // The next page starts at the current count: with 40 items loaded it asks for items from
        // offset 40, using getMaxResults as the page size.
        int firstProduct = products.size();

        requestId++;
        load(requestId, firstProduct, getQuery());
    }

    /**
     * Called by load on the background thread to fetch one page; an ApiException it throws is
     * routed to onLoadError.
     */
    abstract Result search(int firstProduct, int pageSize, String query);

    /**
     * Filtering is not supported here: the setters ignore their flag, the getters report false,
     * and clearFilters does nothing.
     */
    @Override
    public void setAvailableFilter(boolean flag) {

    }

    @Override
    public boolean isFilterAvailable() {
        return false;
    }

    @Override
    public void setFavoriteFilter(boolean flag) {

    }

    @Override
    public boolean isFilterFavorite() {
        return false;
    }

    @Override
    public void clearFilters() {
    }

    public void setQuery(String query) {
        setQuery(query, false);
    }

    /**
     * Null and empty are both turned into "" on each side before comparing, so going from null to
     * "" counts as no change. An empty query clears everything, reloadNow reloads at once, and
     * otherwise the reload is delayed; typing "a", "ab", "abc" within one second ends in one
     * reload for "abc", because each postReload cancels the one before it.
     */
    public void setQuery(String query, boolean reloadNow) {
        if (TextUtils.isEmpty(this.query)) {
            this.query = "";
        }
        if (TextUtils.isEmpty(query)) {
            query = "";
        }
        if (query.equals(this.query)) {
            return;
        }
        this.query = query;
        if (TextUtils.isEmpty(query)) {
            clear();
        } else if (reloadNow) {
            reload();
        } else {
            postReload();
        }
    }

    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel the reload that is
     * already queued.
     */
    final Runnable reloadRunner = new Runnable() {
        @Override
        public void run() {
            SearchManager.this.reload();
        }
    };

    private void postReload() {
        cancelScheduledReload();
        handler.postDelayed(reloadRunner, QUERY_SEARCH_DELAY);
    }

    private void cancelScheduledReload() {
        handler.removeCallbacks(reloadRunner);
    }

    public boolean hasQuery() {
        return !TextUtils.isEmpty(query);
    }

    /**
     * Runs on a background thread. The query is passed in when the load starts, so a later
     * setQuery does not change this request. Success and failure both go through UI-thread methods
     * that carry the requestId of the launch. Only ApiException is caught here.
     */
    @Background
    void load(long requestId, int firstProduct, String query) {
        logMessage("load in background from " + firstProduct);
        try {
            Result result = search(firstProduct, getMaxResults(), query);
            updateProducts(requestId, result);
        } catch (ApiException e) {
            Timber.e(e, "Load list exception");
            onLoadError(requestId, e);
        }
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    @Override
    public boolean isIdle() {
        return state == State.Idle;
    }

    @UiThread
    void onLoadError(long requestId, ApiException e) {
        // A failure from a superseded request must not touch the current state.
        if (requestId != this.requestId) {
            log("Invalid request");
            return;
        }
        // Setting lastElementsCount back to the page size lets the next scroll to the end retry,
        // until errorCounter passes 15.
        errorCounter++;

        error = strings.get(R.string.cant_load_data);
        lastElementsCount = getMaxResults();
        setState(State.Idle);
    }

    @UiThread
    void updateProducts(long requestId, Result result) {
        // A page from a superseded request is dropped, so an old query's results never mix into
        // the list.
        if (requestId != this.requestId) {
            log("Invalid request");
            return;
        }
        // Success ends the error streak and clears the message, so hasError turns false.
        errorCounter = 0;
        error = null;
        lastElementsCount = result.getItems().size();

        logMessage("Update list with " + result.getItems().size());

        // Both loading states append the page; only FirstLoad also records the server total. In
        // Idle, Assert.fail throws an AssertionFailedError.
        switch (state) {
            case FirstLoad: {
                products.addAll(result.getItems());
                totalResults = result.getTotalResults();
                setState(State.Idle);
                break;
            }
            case LoadMore: {
                products.addAll(result.getItems());
                setState(State.Idle);
                break;
            }
            default: {
                Assert.fail("Cannot update list from this state " + state);
                break;
            }
        }
    }

    /**
     * Every call notifies listeners, even when the state does not change.
     */
    @SupposeUiThread
    void setState(State state) {
        this.state = state;
        notifyChanged();
    }

    private boolean isLoading() {
        return state != State.Idle;
    }

    /**
     * Created lazily on first read, so this never returns null.
     */
    public SortOptions getSortOptions() {
        if (sortOptions==null) {
            sortOptions = new SortOptions();
        }
        return sortOptions;
    }

    /**
     * One page of items plus the server-reported total. It is an inner class, so it shares the
     * manager's T.
     */
    class Result {
        final List<T> items;
        final int totalResults;

        public Result(List<T> items, int totalResults) {
            this.items = items;
            this.totalResults = totalResults;
        }

        public List<T> getItems() {
            return items;
        }

        public int getTotalResults() {
            return totalResults;
        }
    }

}
