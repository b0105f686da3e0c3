/*
 * Adds the singleton and thread routing to WalletProvider. getInstance_ builds a single instance
 * on the application context, assigns all its collaborators and only then calls setup() to
 * subscribe to the bus. load() goes to the background executor under one serial id, so page
 * requests run in order. onLoadError and update are queued on the main thread, where requestId and
 * state are checked. triggerLoadMoreIfNeeded and setState first check that they run on the main
 * thread before calling the base logic.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.WalletAmount;
import pl.prilatro.obvolor.portal.models.WalletItem;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class WalletProvider_ extends WalletProvider {

    private Context context_;
    private static WalletProvider_ instance_;

    private WalletProvider_(Context context) {
        context_ = context;
    }

    public static WalletProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is swapped out while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WalletProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        // setup() registers on the bus, so it must run after bus is assigned above.
        setup();
    }

    @Override
    protected void onLoadError(final long requestId, final ApiException e) {
        // The error, with its requestId, is queued on the main thread, where the stale-request
        // check and the retry handling take place.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WalletProvider_.super.onLoadError(requestId, e);
            }
        }, 0L);
    }

    @Override
    protected void update(final long requestId, final List<WalletItem> results, final WalletAmount balance) {
        // The page and balance are applied on the main thread, in the order the executor finished
        // them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                WalletProvider_.super.update(requestId, results, balance);
            }
        }, 0L);
    }

    @Override
    protected void load(final long requestId, final int firstProduct) {
        // The same id and serial as LOAD_TASK_ID keep wallet loads from running at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("load_payments_task", 0L, "load_payments_task") {
            @Override
            public void execute() {
                try {
                    WalletProvider_.super.load(requestId, firstProduct);
                } catch (Throwable e) {
                    // Throwables that escape load() are passed to the default uncaught exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void triggerLoadMoreIfNeeded(int position) {
        // Fails unless called on the main thread, which is where the list and state are read.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(position);
    }

    @Override
    protected void setState(WalletProvider.State state) {
        // State changes are allowed only on the main thread, so Changed is always posted from
        // there.
        BackgroundExecutor.checkUiThread();
        super.setState(state);
    }
}
