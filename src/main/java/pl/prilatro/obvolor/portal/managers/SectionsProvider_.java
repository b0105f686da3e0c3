/*
 * Concrete singleton of SectionsProvider that fills its dependencies and runs loading on the right
 * threads. getInstance_ creates one instance on the application context and calls init_, which
 * sets client, bus, error manager, strings and context and then calls setup. loadInBackground runs
 * the base method on the AndroidAnnotations background executor, while updateSections and
 * onLoadError post the base methods to the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import pl.prilatro.obvolor.portal.models.Section;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class SectionsProvider_
    extends SectionsProvider
{
    private static SectionsProvider_ instance_;
    private Context context_;

    private SectionsProvider_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards, keeping only the
     * application context.
     */
    public static SectionsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SectionsProvider_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Every field, including errorManager and context, is set before setup runs, so setup can use
     * them.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = pl.prilatro.obvolor.portal.utils.EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        context = context_;
        setup();
    }

    /**
     * Posts the base error handling to the UI thread with no delay.
     */
    @Override
    protected void onLoadError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SectionsProvider_.super.onLoadError(e);
            }
        }, 0L);
    }

    /**
     * Delivers the loaded sections to the base method on the UI thread.
     */
    @Override
    protected void updateSections(final List<Section> sections) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SectionsProvider_.super.updateSections(sections);
            }
        }, 0L);
    }

    /**
     * Runs the base load on a worker thread; any throwable it raises goes to the default
     * uncaught-exception handler.
     */
    @Override
    protected void loadInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SectionsProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }
}
