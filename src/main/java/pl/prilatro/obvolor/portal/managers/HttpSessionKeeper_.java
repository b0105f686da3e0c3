/*
 * Holds one application-wide instance of the session keeper and wires its dependencies, then calls
 * setup() so it registers on the event bus. It also moves methods onto the right threads:
 * pingSession runs on BackgroundExecutor, while onPingSuccess and onPingFailed are handed to the
 * main thread through UiThreadExecutor before the parent body runs.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class HttpSessionKeeper_ extends HttpSessionKeeper {
    private Context context_;

    private HttpSessionKeeper_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unchecked")
    public static HttpSessionKeeper_ getInstance_(Context context) {
        // The first call builds and initialises the instance; later calls return it and ignore
        // their context argument.
        if (instance_ == null) {
            // The current view-change notifier is taken out while the bean is built and put back
            // afterwards, so building it does not register with a notifier that happens to be
            // active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context, so the singleton does not hold on to an Activity.
            instance_ = new HttpSessionKeeper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        // Called only after all four beans are assigned, because setup registers on the bus and
        // the handlers it enables use loginManager.
        setup();
    }

    private static HttpSessionKeeper_ instance_;

    @Override
    protected void onPingFailed(final ApiException e) {
        // Hands the parent's handler to the main thread with zero delay, where the Handler and
        // counter state are touched.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                HttpSessionKeeper_.super.onPingFailed(e);
            }
        }, 0L);
    }

    @Override
    protected void onPingSuccess(final long now, final long till) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                HttpSessionKeeper_.super.onPingSuccess(now, till);
            }
        }, 0L);
    }

    @Override
    protected void pingSession() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    HttpSessionKeeper_.super.pingSession();
                } catch (Throwable throwable) {
                    // Throwables other than the ApiException already caught in the parent go to
                    // the default uncaught-exception handler instead of being lost in the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
