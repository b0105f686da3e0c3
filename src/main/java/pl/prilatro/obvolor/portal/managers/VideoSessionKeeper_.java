/*
 * Adds the singleton and thread routing to VideoSessionKeeper. getInstance_ builds a single
 * instance on the application context and assigns its REST client and bus. pingSession and
 * closeInBkg are sent to the background executor, so network calls leave the Handler's thread.
 * onPingSuccess and onPingFailed are queued on the main thread before the base logic reschedules
 * or stops the ping. This means the base class's network results always come back through the main
 * thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class VideoSessionKeeper_ extends VideoSessionKeeper {

    private Context context_;
    private static VideoSessionKeeper_ instance_;

    private VideoSessionKeeper_(Context context) {
        context_ = context;
    }

    public static VideoSessionKeeper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is swapped out while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so the long-lived singleton holds no Activity.
            instance_ = new VideoSessionKeeper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        restClient = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    @Override
    protected void onPingFailed(final ApiException e) {
        // The failure handling runs on the main thread, next to the other changes to failCounter
        // and the schedule.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VideoSessionKeeper_.super.onPingFailed(e);
            }
        }, 0L);
    }

    @Override
    protected void onPingSuccess(final long nextPingDelayMs) {
        // The delay is captured in the Runnable, so rescheduling happens on the main thread with
        // the value from the background ping.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VideoSessionKeeper_.super.onPingSuccess(nextPingDelayMs);
            }
        }, 0L);
    }

    @Override
    public void closeInBkg(final String sessionId) {
        // The close request runs off the caller's thread. The caller has already cleared the
        // session id before this returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    VideoSessionKeeper_.super.closeInBkg(sessionId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void pingSession(final String sessionId) {
        // Each ping is sent to the executor, so run() on the Handler never blocks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    VideoSessionKeeper_.super.pingSession(sessionId);
                } catch (Throwable e) {
                    // Unexpected throwables go to the default uncaught exception handler instead
                    // of being dropped by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
