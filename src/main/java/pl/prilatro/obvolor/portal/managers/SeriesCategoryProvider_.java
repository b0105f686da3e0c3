/*
 * Concrete singleton of SeriesCategoryProvider that fills its dependencies and runs loading on the
 * right threads. getInstance_ creates one instance on the application context and sets client, bus
 * and strings. loadInBackground runs the base method on the AndroidAnnotations background
 * executor, and update and onLoadError are posted back to the UI thread, so results reach the base
 * class only there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class SeriesCategoryProvider_
    extends SeriesCategoryProvider
{
    private static SeriesCategoryProvider_ instance_;
    private Context context_;

    private SeriesCategoryProvider_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance on the first call and reuses it afterwards, keeping only the
     * application context.
     */
    public static SeriesCategoryProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SeriesCategoryProvider_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Unlike the other providers here, this init sets only client, bus and strings and calls no
     * setup method.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
    }

    /**
     * Posts the base error handling to the UI thread with no delay.
     */
    @Override
    protected void onLoadError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SeriesCategoryProvider_.super.onLoadError(e);
            }
        }, 0L);
    }

    /**
     * Hands the loaded categories to the base update on the UI thread.
     */
    @Override
    protected void update(final List<Category> categories) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SeriesCategoryProvider_.super.update(categories);
            }
        }, 0L);
    }

    /**
     * Runs the base load on a worker thread; any throwable it raises is passed to the default
     * uncaught-exception handler.
     */
    @Override
    protected void loadInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SeriesCategoryProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }
}
