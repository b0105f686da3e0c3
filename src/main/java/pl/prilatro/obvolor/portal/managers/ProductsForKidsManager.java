/*
 * Keeps an in-memory product list for one fixed category and loads it from the REST API one page
 * at a time. reload() and loadMore() set the state and pass a request id, an offset and the sort
 * options to load(), which runs as a serial background task. The result comes back on the UI
 * thread through updateProducts() or onLoadError(). Both of these ignore a reply whose request id
 * is no longer current. Each state change posts Changed on the bus so listeners can re-read the
 * list.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.os.Looper;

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
public class ProductsForKidsManager implements ProductProvider {

    /**
     * Used as both task id and serial for every load, so background loads run one at a time in the
     * order they were submitted.
     */
    private static final String LOAD_TASK_ID = "load_products4kids_task";

    @BooleanRes(R.bool.md_is_tablet)
    protected boolean isTablet;

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected ParentPinManager parentPinManager;

    @Bean
    VodCategoryProvider categoryProvider;

    @Bean
    protected RestClient client;

    @Bean
    protected Strings strings;

    @Bean
    ToastUtils toastUtils;

    @Bean
    protected EventBus bus;

    private boolean parentLock;

    private SortOptions sortOptions;

    final Handler handler = new Handler(Looper.getMainLooper());
    final List<Product> products = Lists.newArrayList();
    /**
     * Generation counter that reload() and reset() raise and that each load captures. For example,
     * a reload at id 3 starts load(3); a second reload raises it to 4, so the reply for 3 is
     * logged as invalid and dropped.
     */
    long requestId = 0;
    private int maxResults = Values.MAX_TAB_RESULTS;
    /**
     * Size of the last page received. After an error it is set back to the page size so that
     * paging can be tried again.
     */
    int lastElementsCount = getMaxResults();
    int errorCounter;
    private State state = State.Idle;

    @Override
    public boolean isParentLock() {
        return parentLock;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    @Override
    public boolean isLoadingNew() {
        return state == State.FirstLoad;
    }

    @Override
    public void reset() {
        // requestId moves on so older results are dropped, and the state returns to Idle. No load is started.
        products.clear();
        requestId++;
        state = State.Idle;
        notifyChanged();
    }

    @AfterInject
    protected void setup() {
        // The page size depends on the tablet resource flag, so this must run after injection.
        maxResults = isTablet ?  Values.MAX_TAB_RESULTS : Values.MAX_PHONE_RESULTS;
    }

    @Override
    public Product getProduct(int index) {
        // Reaching the last row is what starts paging, so the check comes before the lookup. An
        // index outside 0..size-1 makes products.get throw.
        triggerLoadMoreIfNeeded(index);
        return products.get(index);
    }

    public SortOptions getSortOptions() {
        SortOptions sortOptions = this.sortOptions;
        if (sortOptions == null) {
            sortOptions = new SortOptions();
        }
        return sortOptions;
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
            // Posting runs the load after the current call returns. The isLoading check inside
            // covers a load started in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isLoading()) {
                        loadMore();
                    }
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
    public void clearFilters() {

    }

    @Override
    public void reload() {
        // The list is emptied before setState notifies, so listeners already see it empty. The id
        // is raised afterwards, so any reply still in flight is dropped.
        products.clear();
        setState(State.FirstLoad);
        requestId++;
        load(requestId, 0, getCategory(), getSortOptions());
    }

    @Override
    public void loadMore() {
        log("loadMore");
        setState(State.LoadMore);
        // The offset is the number of rows already held, so pages follow on without overlap. The
        // current id is kept, so a reload in between voids this page.
        load(requestId, products.size(), getCategory(), getSortOptions());
    }

    private String getCategory() {
        return "Bajki";
    }

    @Background(id = LOAD_TASK_ID, serial = LOAD_TASK_ID)
    void load(long requestId, int from, String category, SortOptions sort) {
        log("load in background from " + from);
        try {
            List<Product> items = client.getApi().getProductVodList(from, getMaxResults(), category, sort.getSort(), sort.getOrder()).getItems();
            updateProducts(requestId, items);
        } catch (ApiException e) {
            e.printStackTrace();
            Timber.e(e, "Load products exception");
            onLoadError(requestId, e);
        }
    }

    @Override
    public boolean isIdle() {
        return state == State.Idle;
    }

    @Override
    public void reloadIfNeeded() {
        // Reloads only when no first load is running and no items are present.
        if (!isLoadingNew() && countProducts() == 0) {
            reload();
        }
    }

    @Override
    public boolean isFilterAvailable() {
        return false;
    }

    @Override
    public boolean isFilterFavorite() {
        return false;
    }

    @Override
    public void setAvailableFilter(boolean availableFilter) {

    }

    @Override
    public void setFavoriteFilter(boolean favoriteFilter) {

    }

    @Override
    public void setFilters(final FilterOptions filters) {

    }

    public boolean hasError() {
        return false;
    }

    @UiThread
    void onLoadError(long expectedRequestId, ApiException e) {
        if (expectedRequestId != requestId) {
            Timber.w("Invalid request");
            return;
        }
        errorCounter++;
        // Treats the last page as full so that triggerLoadMoreIfNeeded may request the same offset
        // again.
        lastElementsCount = getMaxResults();
        // A parental-protection error asks for the kids' PIN using the error code. Any other error
        // goes to ErrorManager with a retry that reloads from the first page.
        if (e.getType() == ApiException.Type.ParentProtection) {
            parentPinManager.getPinForKids(e.getCode());
        } else {
            errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    reload();
                }
            });
        }
        setState(State.Idle);
    }

    @UiThread
    void updateProducts(long requestId, List<Product> items) {
        if (requestId != this.requestId) {
            Timber.w("Invalid request");
            return;
        }
        // A successful reply ends the error streak, and its size decides whether another page may
        // follow.
        errorCounter = 0;
        lastElementsCount = items.size();
        log("Update products with " + items.size());
        // FirstLoad and LoadMore both append, since reload() has already emptied the list. Any
        // other state makes Assert.fail throw.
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
                Assert.fail("Cannot update products from this state " + state);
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
}
