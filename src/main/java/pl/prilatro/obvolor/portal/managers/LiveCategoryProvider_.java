/*
 * Holds one application-wide instance of the live category provider, filling in its REST client,
 * event bus and strings beans from the application context. It wraps three inherited methods:
 * loadInBackground runs on BackgroundExecutor, while update and onLoadError are passed to the main
 * thread, so results from a background load reach the parent's code on the UI thread.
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

public final class LiveCategoryProvider_ extends LiveCategoryProvider {
    private Context context_;

    private LiveCategoryProvider_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unchecked")
    public static LiveCategoryProvider_ getInstance_(Context context) {
        // Built once on first use; later calls return the same instance whatever context they
        // pass.
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LiveCategoryProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Only assigns the three beans; no post-injection hook is called for this provider.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
    }

    private static LiveCategoryProvider_ instance_;

    @Override
    protected void onLoadError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LiveCategoryProvider_.super.onLoadError(e);
            }
        }, 0L);
    }

    /**
     * The list reference is captured as it is and handed to the parent's update on the main thread
     * with zero delay.
     */
    @Override
    protected void update(final List<Category> categories) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LiveCategoryProvider_.super.update(categories);
            }
        }, 0L);
    }

    /**
     * Throwables from the background load are forwarded to the default uncaught-exception handler.
     */
    @Override
    protected void loadInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    LiveCategoryProvider_.super.loadInBackground();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
