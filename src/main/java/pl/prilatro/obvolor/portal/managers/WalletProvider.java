/*
 * Serves a paged wallet list with the account balance. reload() clears everything and asks for
 * page 0, which also fetches the balance. getPayment() at the last index queues loadMore() for the
 * next 25 items. Loads run one after another on a background task and are applied on the UI
 * thread, which moves the state FirstLoad/LoadMore back to Idle and posts Changed. requestId is
 * raised by reload() and reset(), so replies to older requests are dropped. A login change marks
 * the data dirty, and a logout clears it.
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
import pl.prilatro.obvolor.portal.models.WalletAmount;
import pl.prilatro.obvolor.portal.models.WalletItem;
import pl.prilatro.obvolor.portal.models.WalletItems;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class WalletProvider implements MmLoginManager.RetryRunner {

    /**
     * Page size. A full page means more items may follow.
     */
    private static final int MAX_RESULTS = 25;

    /**
     * Used as both task id and serial, so queued loads run in order, one at a time.
     */
    private static final String LOAD_TASK_ID = "load_payments_task";

    public static enum State {Idle, FirstLoad, LoadMore}

    @Bean
    protected RestClient client;

    @Bean
    protected EventBus bus;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected Strings strings;

    /**
     * Handler for triggering next data load
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * List of known items
     */
    private final List<WalletItem> list = Lists.newArrayList();

    /**
     * Identifies request batch
     */
    long requestId = 0;

    /**
     * How many items were returned by the last load request
     */
    int lastElementsCount = MAX_RESULTS;

    /**
     * Current data load state
     */
    private State state = State.Idle;

    /**
     * Number of errors in a row
     */
    int errorCounter;

    /**
     * Set by any login change and cleared by reload(). reloadIfNeeded() reads it.
     */
    private boolean dirty;

    protected void notifyChanged() {
        bus.post(new Changed());
    }

    @AfterInject
    protected void setup() {
        // The subscriber is registered after injection, when bus is set.
        bus.register(this);
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged __) {
        dirty = true;
        if (!loginManager.isLoggedIn()) {
            // After a logout the data is cleared at once, and no reload is started.
            reset();
        }
    }

    private Integer ammount;

    public Integer getAmmount() {
        return ammount;
    }

    public boolean isLoadingNew() {
        return state == State.FirstLoad;
    }

    /**
     * Clears the list and ammount, and raises requestId so pending replies are dropped. The state
     * returns to Idle.
     */
    public void reset() {
        // A load already queued still runs, but its old requestId makes update() and onLoadError()
        // drop the reply. Example: request 3 is in flight, reset makes it 4, and the reply for 3
        // is ignored.
        requestId++;
        state = State.Idle;
        ammount = null;
        list.clear();
        notifyChanged();
    }

    public WalletItem getPayment(int position) {
        // The check runs before the lookup. A position outside the list still makes list.get throw
        // IndexOutOfBoundsException.
        triggerLoadMoreIfNeeded(position);
        return list.get(position);
    }

    @SupposeUiThread
    void triggerLoadMoreIfNeeded(int position) {
        if (isLoading()) {
            Timber.i("already loading, don't load more");
            return;
        }
        // A short last page means the end has been reached. Example: 18 items returned, so no more
        // loads.
        if (lastElementsCount != MAX_RESULTS) {
            // Reached end of the lists, skip load more
            return;
        }
        // Load-more stops after 16 errors in a row, and the next success resets the count.
        if (errorCounter > 15) {
            Timber.w("max errors in row reached. stop load more to save battery");
            // Too many errors in row stop load more
            return;
        }
        // Load more on last element
        if (position == list.size() - 1) {
            Timber.i("didn't reach end of list, load more");
            // Posted so that loadMore runs after the current call returns. isLoading is checked
            // again because the state may change before then.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (isLoading()) {
                        return;
                    }
                    loadMore();
                }
            });
        }
    }

    public int size() {
        return list.size();
    }

    @Override
    public void doRetry() {
        reload();
    }

    @Override
    public void cancelRetry() {
        // Same bookkeeping as a failed load, but no error is reported.
        errorCounter++;
        // Restoring the full-page value keeps the end-of-list check from blocking a later
        // load-more attempt.
        lastElementsCount = MAX_RESULTS;
        setState(State.Idle);
    }

    private void log(String msg) {
        Timber.i(msg);
    }

    public void reload() {
        dirty = false;
        ammount = null;
        list.clear();
        setState(State.FirstLoad);
        // Raised after clearing, so any pending reply from an earlier request is dropped.
        requestId++;
        load(requestId, 0);
    }

    public void loadMore() {
        log("loadMore");
        setState(State.LoadMore);
        // The offset is the current size. With 50 items, the next page starts at 50.
        load(requestId, list.size());
    }

    @Background(id = LOAD_TASK_ID, serial = LOAD_TASK_ID)
    protected void load(long requestId, int firstProduct) {
        log("load in background from " + firstProduct);
        try {
            // The balance is fetched only for the first page. Later pages pass null, so update()
            // keeps the old amount.
            WalletAmount balance = (firstProduct == 0)? client.getApi().getWalletAmount(): null;
            update(requestId, loadPayments(firstProduct, MAX_RESULTS).getItems(), balance);
        } catch (ApiException e) {
            // Only ApiException is handled here. Other throwables reach the executor wrapper.
            onLoadError(requestId, e);
        }
    }

    protected WalletItems loadPayments(int firstProductOnList, int maxResults) {
        return client.getApi().getWalletItems(firstProductOnList, maxResults);
    }

    public boolean isLoading() {
        return state != State.Idle;
    }

    public boolean isIdle() {
        return state == State.Idle;
    }

    public void reloadIfNeeded() {
        // An empty list always reloads, including when the server has no items at all.
        if ((size() == 0) || dirty) {
            reload();
        }
    }

    @UiThread
    protected void onLoadError(long requestId, ApiException e) {
        Timber.e(e, "Load list exception");
        // Stale replies are dropped before any retry or counter change.
        if (requestId != this.requestId) {
            Timber.w("Invalid request");
            return;
        }
        // If tryRetry returns true, the error is left to the login manager, with this object as
        // the RetryRunner, and no state changes here.
        if (loginManager.tryRetry(e, this)) {
            return;
        }
        errorCounter++;
        lastElementsCount = MAX_RESULTS;
        setState(State.Idle);
        // The retry offered with the error does a full reload, not a load-more.
        errorManager.onError(this, e, strings.get(R.string.cant_load_data),
                new ErrorManager.ErrorRetry() {

                    @Override
                    public void retry() {
                        reload();
                    }
                });
    }

    @UiThread
    protected void update(long requestId, List<WalletItem> results, WalletAmount balance) {
        if (requestId != this.requestId) {
            Timber.w("Invalid request");
            return;
        }
        if(balance != null){
            ammount = balance.getAmount();
        }
        errorCounter = 0;
        // The stored page size drives the end-of-list check in triggerLoadMoreIfNeeded.
        lastElementsCount = results.size();
        log("Update list with " + results.size());
        switch (state) {
            case FirstLoad: {
                // The list was cleared by reload(), so the first page fills it from empty.
                list.addAll(results);
                setState(State.Idle);
            }
            break;
            case LoadMore: {
                list.addAll(results);
                setState(State.Idle);
            }
            break;
            default:
                // A current-request reply that arrives while Idle fails with AssertionFailedError.
                Assert.fail("Cannot update list from this state " + state);
                break;
        }
    }

    @SupposeUiThread
    protected void setState(State state) {
        // Every state change posts Changed, so listeners can read isLoading() and size().
        this.state = state;
        notifyChanged();
    }

    public class Changed {}

}
