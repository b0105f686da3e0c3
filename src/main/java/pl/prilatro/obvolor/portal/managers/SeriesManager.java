/*
 * Loads the series list for the selected category one page at a time and serves it through
 * ProductProvider. reload and loadMore set the state, increment requestId and queue a serial
 * background request. That request's result or error comes back on the UI thread tagged with its
 * request number, and replies with a stale number are dropped. getProduct calls
 * triggerLoadMoreIfNeeded, which queues loadMore when the last item is read and the previous page
 * was full. Every state change and every reset posts a Changed event.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.List;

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

/**
 * Manager responsible for providing current category's content.
 *
 * Content is loaded from backend when first used and any time the current category gets changed. It
 * also exposes pagination methods and parental control lock support. In order to control the
 * loading process it offers simple state machine system.
 */
@EBean(scope = EBean.Scope.Singleton)
public class SeriesManager implements ProductProvider {

  /**
   * Id and serial key for background loads, so requests run one after another and cancel can
   * target them all.
   */
  private static final String LOAD_TASK_ID = "load_series_task";

  @Bean protected RestClient client;

  @Bean protected EventBus bus;
  @Bean protected SeriesCategoryProvider categoryProvider;
  @Bean protected ToastUtils toastUtils;
  @Bean protected ErrorManager errorManager;
  @Bean protected Strings strings;
  @Bean protected ParentPinManager parentPinManager;
  /**
   * Read in setup to choose the page size.
   */
  @BooleanRes(R.bool.md_is_tablet) protected boolean isTablet;

  final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Product> products = Lists.newArrayList();
  /**
   * Page size requested from the server; setup replaces this default with the tablet or phone
   * value.
   */
  private int maxResults = Values.MAX_TAB_RESULTS;
  private SortOptions sortOptions;

  /**
   * Idle means no request is pending; FirstLoad and LoadMore record which kind is in flight.
   */
  private State state = State.Idle;
  /**
   * Size of the last page received; a value equal to maxResults means more pages may exist. It is
   * reset to maxResults before each request and on error, so a pending or failed load does not end
   * paging.
   */
  private int lastElementsCount;
  /**
   * Incremented on each load and on reset, and only a reply with a matching number is applied. For
   * example, a reply for request 4 that arrives after reload raised the counter to 5 is discarded.
   */
  private long requestId = 0;
  private boolean parentLock;

  @Override public boolean isParentLock() {
    return parentLock;
  }

  public int getMaxResults() {
    return maxResults;
  }

  @Override
  public void setSortOptions(final SortOptions sortOptions) {
    this.sortOptions = sortOptions;
  }

  @Override
  public void setFilters(final FilterOptions filterOptions) {

  }

  @Override
  public void reloadIfNeeded() {
    // Reloads only when no first load is running and no products are present.
    if (!isLoadingNew() && countProducts() == 0) {
      reload();
    }
  }

  /**
   * Requests the next page starting at the current product count; with 20 products loaded it asks
   * for items from offset 20.
   */
  @Override
  public void loadMore() {
    log("loadMore series");
    setState(State.LoadMore);
    load(products.size());
  }

  public enum State {
    Idle,
    FirstLoad,
    LoadMore
  }

  public class Changed {

  }

  /**
   * Runs after injection: picks the page size and registers on the bus so category changes trigger
   * reload.
   */
  @AfterInject protected void setup() {
    maxResults = isTablet ? Values.MAX_TAB_RESULTS : Values.MAX_PHONE_RESULTS;
    bus.register(this);
  }

  @Subscribe
  public void onCategorySelectionChanged(final SeriesCategoryProvider.SelectionChanged event) {
    reload();
  }

  /**
   * Returns null when no category is selected, and the request then goes out with a null category.
   */
  private String getMatrixParams() {
    StringBuilder sb = new StringBuilder();

    if (TextUtils.isEmpty(categoryProvider.getSelectedCategory())) {
      return null;
    }
    sb.append(categoryProvider.getSelectedCategory());

    return sb.toString();
  }

  @Override public boolean isIdle() {
    return state == State.Idle;
  }

  @Override public boolean isLoadingNew() {
    return state == State.FirstLoad;
  }

  @Override
  public void reset() {
    products.clear();
    // Makes any reply already in flight stale, so it cannot refill the cleared list.
    requestId++;
    state = State.Idle;
    notifyChanged();
  }

  /**
   * Reading an item may queue the next page. The index must be below countProducts, otherwise
   * List.get throws.
   */
  @Override
  public Product getProduct(final int index) {
    triggerLoadMoreIfNeeded(index);
    return products.get(index);
  }

  /**
   * More is loaded only when no request is pending, the last page was full and index is the last
   * loaded position. loadMore is posted to the main handler, so it runs after the current call
   * returns rather than changing state in the middle of it. Example: with page size 20, 40 items
   * loaded and a last page of 20, reading index 39 queues a load from offset 40; a last page of 7
   * means the end was reached.
   */
  @SupposeUiThread protected void triggerLoadMoreIfNeeded(final int index) {
    if (isLoading()) {
      Timber.i("already loading  series, don't load more");
      return;
    }
    if (lastElementsCount == getMaxResults()) {
      if (index == products.size() - 1) {
        Timber.i("didn't reach end of series list, load more");
        handler.post(new Runnable() {
          @Override public void run() {
            loadMore();
          }
        });
      }
    } else {
      Timber.i("all series loaded form server");
    }
  }

  @Override
  public int countProducts() {
    return products.size();
  }

  private void log(final String s) {
    Timber.i("SERMAN:" + s);
  }

  @Override
  public void clearFilters() {
  }

  /**
   * Sets lastElementsCount so paging stays open and clears the list before the state change, so
   * listeners see an empty list during FirstLoad. It then loads from offset 0.
   */
  @Override
  public void reload() {
    log("reload  series");
    lastElementsCount = getMaxResults();
    products.clear();
    setState(State.FirstLoad);
    load(0);
  }

  @Override
  public boolean isFilterFavorite() {
    return false;
  }

  @Override
  public boolean isFilterAvailable() {
    return false;
  }

  @Override
  public void setAvailableFilter(final boolean selected) {

  }

  @Override
  public void setFavoriteFilter(final boolean selected) {

  }

  /**
   * Returns a copy, or fresh default options when none were set, so callers cannot change the
   * stored options.
   */
  public SortOptions getSortOptions() {
    if (sortOptions == null) {
      return new SortOptions();
    }
    return sortOptions.copy();
  }

  /**
   * Reads the category now and sends it with the new request number, so the background task uses
   * the values current when it was queued.
   */
  private void load(int firstProduct) {
    requestId++;
    lastElementsCount = getMaxResults();
    loadImpl(requestId, firstProduct, getMatrixParams());

  }

  /**
   * Runs serially under LOAD_TASK_ID. The request number is passed back into both callbacks so
   * they can detect stale replies.
   */
  @Background(id = LOAD_TASK_ID, serial = LOAD_TASK_ID) protected void loadImpl(
    final long requestNumber,
    final int firstProduct, final String category) {
    log("load series in background from " + firstProduct);
    try {
      updateProducts(requestNumber, client.getApi()
          .getProductVodSerialList(firstProduct, getMaxResults(), category).getItems());
    } catch (ApiException e) {
      Timber.e(e, "Load  series exception");
      onLoadError(requestNumber, e, category);

    }
  }

  /**
   * A parental-protection error asks ParentPinManager for a PIN for this category. Other errors go
   * to ErrorManager with a retry that reloads from scratch. In both cases the state returns to
   * Idle.
   */
  @UiThread protected void onLoadError(long requestNumber, ApiException e, String category) {
    if (requestNumber != requestId) {
      Timber.w("Invalid  series request");
      return;
    }
    lastElementsCount = getMaxResults();
    if (e.getType() == ApiException.Type.ParentProtection) {
      parentPinManager.getPinForSeries(category, e.getCode());
    } else {
      errorManager.onError(this, e, strings.get(R.string.cant_load_series),
          new ErrorManager.ErrorRetry() {
            @Override public void retry() {
              reload();
            }
          });
    }
    setState(State.Idle);
  }

  /**
   * FirstLoad and LoadMore both append, because reload already cleared the list; in Idle the list
   * is left unchanged. A page shorter than maxResults sets lastElementsCount below it, which stops
   * triggerLoadMoreIfNeeded from paging.
   */
  @UiThread protected void updateProducts(final long requestNumber, final List<Product> list) {
    if (requestNumber != requestId) {
      Timber.w("Invalid  series request");
      return;
    }
    lastElementsCount = list.size();
    log("Update series with " + list.size());

    switch (state) {
      case FirstLoad : {
        products.addAll(list);
        break;
      }
      case LoadMore : {
        products.addAll(list);
        break;
      }

    }
    setState(State.Idle);

  }

  /**
   * Each state change posts a Changed event.
   */
  @SupposeUiThread void setState(final State state) {
    this.state = state;
    notifyChanged();
  }

  private void notifyChanged() {
    bus.post(new Changed());
  }

  /**
   * Cancels queued and running load tasks under LOAD_TASK_ID and interrupts those already running.
   */
  private void cancel() {
    BackgroundExecutor.cancelAll(LOAD_TASK_ID, true);
  }

  /**
   * True in both FirstLoad and LoadMore.
   */
  private boolean isLoading() {
    return state != State.Idle;
  }
}
