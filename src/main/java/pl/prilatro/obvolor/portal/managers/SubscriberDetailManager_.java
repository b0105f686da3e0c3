/*
 * Adds the singleton and thread routing to SubscriberDetailManager. getInstance_ builds a single
 * instance tied to the application context and assigns its bus, client and error manager. The
 * overrides move startInBkg onto the background executor and onSuccess and onError onto the main
 * thread, then call the base logic. notifyChanged first checks that it is on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class SubscriberDetailManager_ extends SubscriberDetailManager {

    private Context context_;
    /**
     * Created lazily by the first getInstance_ call and reused by every later call.
     */
    private static SubscriberDetailManager_ instance_;

    private SubscriberDetailManager_(Context context) {
        context_ = context;
    }

    public static SubscriberDetailManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is swapped out while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the singleton keeps no reference to a
            // shorter-lived Activity context.
            instance_ = new SubscriberDetailManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
    }

    @Override
    protected void onError(final ApiException e) {
        // Queues the base onError on the main thread, where loading is written and Changed is
        // posted.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SubscriberDetailManager_.super.onError(e);
            }
        }, 0L);
    }

    @Override
    protected void onSuccess(final SubscriberDetail subscriberDetail) {
        // The API result is handed to the main thread before the cache and the flag are updated.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SubscriberDetailManager_.super.onSuccess(subscriberDetail);
            }
        }, 0L);
    }

    @Override
    protected void startInBkg() {
        // The API call runs on the executor, so the caller of load() returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SubscriberDetailManager_.super.startInBkg();
                } catch (Throwable e) {
                    // Throwables other than ApiException are passed to the default uncaught
                    // exception handler, so the executor does not swallow them.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void notifyChanged() {
        // Fails if called from any thread other than the main thread.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }

}
