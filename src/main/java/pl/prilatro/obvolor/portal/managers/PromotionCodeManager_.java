/*
 * Singleton subclass that supplies the promotion manager's client, strings and bus, and handles
 * its threading. getInstance_ creates the single instance from the application context on first
 * use. loadInBkg runs on the background executor, onError and onSuccess are posted back to the UI
 * thread, and notifyStateChanged first checks that it is on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.PromotionCheckResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class PromotionCodeManager_ extends PromotionCodeManager {
    private static PromotionCodeManager_ instance_;
    private Context context_;

    private PromotionCodeManager_(Context context) {
        context_ = context;
    }

    public static PromotionCodeManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PromotionCodeManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    protected void onError(final ApiException e) {
        // Posted with zero delay, so the handler body runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PromotionCodeManager_.super.onError(e);
            }
        }, 0);
    }

    protected void onSuccess(final PromotionCheckResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PromotionCodeManager_.super.onSuccess(response);
            }
        }, 0);
    }

    protected void loadInBkg(final String code) {
        // No serial id is given, so tasks are not queued one after another. Only the loading flag
        // in checkCode keeps a single check in flight.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PromotionCodeManager_.super.loadInBkg(code);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void notifyStateChanged() {
        // Fails unless called on the UI thread, so checkCode must also be called from there.
        BackgroundExecutor.checkUiThread();
        super.notifyStateChanged();
    }
}
