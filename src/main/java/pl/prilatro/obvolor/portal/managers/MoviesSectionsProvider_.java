/*
 * Gives MoviesSectionsProvider its shared instance, its injected fields and its threading. The
 * load runs on BackgroundExecutor, while results and errors are posted back to the main thread,
 * where the superclass handlers run.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Section;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class MoviesSectionsProvider_ extends MoviesSectionsProvider
{

    private static MoviesSectionsProvider_ instance_;
    private Context context_;

    private MoviesSectionsProvider_(Context context) {
        context_ = context;
    }

    /**
     * Built once on the application context. The view notifier is suspended during construction,
     * as for the other singleton beans.
     */
    public static MoviesSectionsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MoviesSectionsProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The client, bus, error manager and strings inherited from BaseSectionsProvider are filled
     * before setup() runs, so setup can use them.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        context = context_;
        setup();
    }

    /**
     * Posted with no delay, so error handling happens on the main thread after the background task
     * has moved on.
     */
    @Override
    protected void onLoadError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MoviesSectionsProvider_.super.onLoadError(e);
            }
        }, 0);
    }

    /**
     * The new list is handed to the superclass on the main thread, so the sections change and any
     * notifyChanged post happen there.
     */
    @Override
    protected void updateSections(final List<Section> newSections) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MoviesSectionsProvider_.super.updateSections(newSections);
            }
        }, 0);
    }

    /**
     * Returns at once. Any Throwable from the load reaches the default uncaught exception handler.
     */
    @Override
    protected void loadInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MoviesSectionsProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
