/*
 * Singleton subclass of RegulationsProvider built on the application context. It injects the
 * provider's beans once and runs loadProductInBkg on the background executor. It queues
 * onLoadError and updateDocument onto the UI thread and checks that load is called there. As a
 * result, every write to the provider's map and to lastAlias happens on the UI thread, while the
 * network fetch runs elsewhere.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.models.Regulation;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class RegulationsProvider_ extends RegulationsProvider {

    private Context context_;

    private RegulationsProvider_(Context context) {
        context_ = context;
    }

    public static RegulationsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-injection notifier is parked during construction and restored
            // afterwards, so this bean's setup does not attach to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RegulationsProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static RegulationsProvider_ instance_;

    /**
     * Runs once from getInstance_, before the instance is handed out, so the parent never sees
     * these fields unset.
     */
    private void init_() {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    protected void onLoadError(final String alias, final ApiException e) {
        // Queued onto the UI thread with no delay, so the parent's map update and bus post happen
        // there rather than on the background worker that caught the error.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegulationsProvider_.super.onLoadError(alias, e);
            }

        }, 0L);
    }

    protected void updateDocument(final String alias, final List<Regulation> regulations, final Document style) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegulationsProvider_.super.updateDocument(alias, regulations, style);
            }

        }, 0L);
    }

    protected void loadProductInBkg(final String alias) {
        // The parent's fetch runs off the UI thread. A thrown error goes to the default
        // uncaught-exception handler instead of being swallowed by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute() {
                try {
                    RegulationsProvider_.super.loadProductInBkg(alias);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void load(String alias) {
        // load writes the map and lastAlias, so it is checked to run on the UI thread.
        BackgroundExecutor.checkUiThread();
        super.load(alias);
    }

}
