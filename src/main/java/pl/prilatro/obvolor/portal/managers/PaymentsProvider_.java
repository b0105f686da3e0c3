/*
 * Extends PaymentsProvider as one shared instance per process: getInstance_ builds it once on the
 * application context, assigns its collaborators and then calls setup(), and the overrides put
 * each call on its thread. Loading runs on a background executor. Results and errors are queued
 * back to the main thread before the parent's handlers run, and setState and
 * triggerLoadMoreIfNeeded must already be called on the main thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PaymentsProvider_
    extends PaymentsProvider
{

    private Context context_;
    /**
     * Created on the first getInstance_ call and returned to every later caller for the life of
     * the process.
     */
    private static PaymentsProvider_ instance_;

    private PaymentsProvider_(Context context) {
        context_ = context;
    }

    public static PaymentsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside while collaborators are built, so none of
            // them register with a view being set up, and it is restored right after.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, not the caller's, so the shared instance does not
            // hold on to an activity.
            instance_ = new PaymentsProvider_(context.getApplicationContext());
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
        // setup() runs last because it may use any of the fields assigned above.
        setup();
    }

    protected void onLoadError(final long requestId, final ApiException e) {
        // Queued to the main thread with no delay, so the parent's handler runs there even when
        // the background load task calls it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaymentsProvider_.super.onLoadError(requestId, e);
            }

        }
        , 0);
    }

    protected void update(final long requestId, final List<Payment> products) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaymentsProvider_.super.update(requestId, products);
            }

        }
        , 0);
    }

    protected void load(final long requestId, final int firstProduct) {
        // Tasks sharing the serial "load_payments_task" run one after another, so a second page
        // request waits for the first instead of running alongside it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("load_payments_task", 0L, "load_payments_task") {


            public void execute() {
                try {
                    PaymentsProvider_.super.load(requestId, firstProduct);
                } catch (Throwable e) {
                    // A failure escaping the parent's load goes to the default uncaught-exception
                    // handler, which can end the process, instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    void triggerLoadMoreIfNeeded(int firstVisibleProduct) {
        // Throws when called off the main thread, before the parent code touches any state.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(firstVisibleProduct);
    }

    protected void setState(final State state) {
        BackgroundExecutor.checkUiThread();
        super.setState(state);
    }

}
