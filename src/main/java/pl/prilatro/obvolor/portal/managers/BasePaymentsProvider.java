/*
 * Keeps a paged list of payments, fetched by a subclass in pages of 25. reload loads the first
 * page, and requesting the last row loads the next one. A state of Idle, FirstLoad or LoadMore
 * drives each load, and a request id ties every background result to the reload that started it,
 * so results after reset or a newer reload are dropped. Failures go first to the login manager's
 * retry handling, which calls back through doRetry or cancelRetry, and otherwise to the error
 * manager. Login changes heard on the bus mark the list stale or clear it.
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
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.models.Payments;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public abstract class BasePaymentsProvider implements MmLoginManager.RetryRunner {

  public enum State {
    Idle, FirstLoad, LoadMore
  }

  @Bean protected ErrorManager errorManager;
  @Bean protected EventBus bus;
  @Bean protected RestClient client;
  @Bean protected Strings strings;
  @Bean protected ToastUtils toastUtils;
  @Bean protected MmLoginManager loginManager;

  final Handler handler = new Handler(Looper.getMainLooper());
  final List<Payment> list = Lists.newArrayList();
  private static final String LOAD_TASK_ID = "load_payments_task";

  long requestId = 0;

  /**
   * Size of the last page received, and starting at MAX_RESULTS means more may follow. A page of
   * 25 keeps load-more enabled, while a page of 10 stops it; an error sets it back to 25.
   */
  int lastElementsCount = MAX_RESULTS;

  /**
   * Registers only after injection, because bus is not set before then. onEvent depends on this
   * registration.
   */
  @AfterInject protected void setup() {
    bus.register(this);
  }

  @Subscribe public void onEvent(MmLoginManager.LoginStatusChanged event) {
    dirty = true;
    if (!loginManager.isLoggedIn()) {
      reset();
    }
  }

  public boolean isLoadingNew() {
    return state == State.FirstLoad;
  }

  protected abstract void notifyChanged();

  private static final int MAX_RESULTS = 25;

  public void reset() {
    ++requestId;
    state = State.Idle;
    list.clear();
    notifyChanged();
  }

  public Payment getPayment(int position) {
    triggerLoadMoreIfNeeded(position);
    return list.get(position);
  }

  /**
   * Loads more only when idle, the last page was full, there have been at most 15 errors in a row
   * and position is the last index. The load is posted to the main loop and rechecks isLoading,
   * since another load may have started by then.
   */
  @SupposeUiThread void triggerLoadMoreIfNeeded(int position) {
    if (isLoading()) {
      Timber.i("already loading, don't load more");
      return;
    }
    else if (lastElementsCount == MAX_RESULTS) {
      if (errorCounter > 15) {
        Timber.w("max errors in row reached. stop load more to save battery");
        return;
      }
      else if (position == list.size() - 1) {
        Timber.i("didn't reach end of list, load more");
        handler.post(new Runnable() {
          @Override public void run() {
            if (!isLoading()) {
              loadMore();
            }
          }
        });
      }
    }
  }

  public int size() {
    return list.size();
  }

  @Override public void doRetry() {
    reload();
  }

  @Override public void cancelRetry() {
    ++errorCounter;
    lastElementsCount = MAX_RESULTS;
    setState(State.Idle);
  }

  private void log(String msg) {
    Timber.i(msg);
  }

  public void reload() {
    dirty = false;
    list.clear();
    setState(State.FirstLoad);
    // The new request id makes update and onLoadError drop any response to an earlier request.
    load(++requestId, 0);
  }

  public void loadMore() {
    log("loadMore");
    setState(State.LoadMore);
    load(this.requestId, list.size());
  }

  /**
   * Serial on one id, so page loads run one at a time in the order they were queued.
   */
  @Background(id = LOAD_TASK_ID, serial = LOAD_TASK_ID)
  protected void load(long requestId, int offset) {
    log("load in background from " + offset);
    try {
      Payments news = loadPayments(offset, MAX_RESULTS);
      update(requestId, news.getItems());
    }
    catch (ApiException e) {
      onLoadError(requestId, e);
    }
  }

  protected abstract Payments loadPayments(int offset, int max);

  private boolean dirty;
  private State state = State.Idle;
  int errorCounter;

  public boolean isIdle() {
    return state == State.Idle;
  }

  public boolean isLoading() {
    return state != State.Idle;
  }

  public void reloadIfNeeded() {
    if (size() == 0 || dirty) {
      reload();
    }
  }

  @UiThread
  protected void onLoadError(long requestId, ApiException e) {
    Timber.e(e, "Load list exception");
    if (requestId != this.requestId) {
      Timber.w("Invalid request");
      return; // ignore
    }

    // The login manager returns true when it takes over the error. Its callbacks then reach this
    // class through doRetry or cancelRetry.
    if (loginManager.tryRetry(e, this)) {
      // enqueued retry
      return;
    }

    errorCounter += 1;
    lastElementsCount = MAX_RESULTS;
    setState(State.Idle);

    errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
      @Override public void retry() {
        reload();
      }
    });
  }

  @UiThread
  protected void update(long requestId, List<Payment> news) {
    if (requestId != this.requestId) {
      Timber.w("Invalid request");
      return; // ignore
    }
    errorCounter = 0;
    lastElementsCount = news.size();

    log("Update list with " + news.size());

    // Both loading states append the page and return to Idle. Reaching this point while Idle
    // breaks the state rule, and Assert.fail throws.
    switch (state) {
      case FirstLoad:
        list.addAll(news);
        setState(State.Idle);
        break;
      case LoadMore:
        list.addAll(news);
        setState(State.Idle);
        break;
      default:
        Assert.fail("Cannot update list from this state " + state);
    }
  }

  @SupposeUiThread protected void setState(State newState) {
    state = newState;
    notifyChanged();
  }

}
