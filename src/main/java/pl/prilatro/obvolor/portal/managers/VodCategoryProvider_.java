/*
 * Adds the singleton and thread routing to VodCategoryProvider. getInstance_ builds a single
 * instance on the application context and assigns the client, bus and strings that the base class
 * uses. loadInBackground is sent to the background executor. onLoadError and update are queued on
 * the main thread, so the category list and its events change only there. This gives a fixed
 * order: the fetch happens off the UI thread, and its outcome is applied back on it.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class VodCategoryProvider_ extends VodCategoryProvider {

    private Context context_;
    private static VodCategoryProvider_ instance_;

    private VodCategoryProvider_(Context context) {
        context_ = context;
    }

    public static VodCategoryProvider_ getInstance_(Context context) {
        // Built once by the first call and reused by every later call.
        if (instance_ == null) {
            // The current view notifier is set aside during construction and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new VodCategoryProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * These fields belong to the base provider, so they must be set before any load is started.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
    }

    @Override
    protected void onLoadError(final ApiException e) {
        // Errors are reported on the main thread, where the provider's state is changed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VodCategoryProvider_.super.onLoadError(e);
            }
        }, 0L);
    }

    @Override
    protected void update(final List<Category> categories) {
        // The loaded list is applied on the main thread, so listeners never see it change
        // mid-update.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VodCategoryProvider_.super.update(categories);
            }
        }, 0L);
    }

    @Override
    protected void loadInBackground() {
        // The category request runs on the executor, so the caller is never blocked on the
        // network.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    VodCategoryProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    // Throwables that the base class does not handle go to the default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
