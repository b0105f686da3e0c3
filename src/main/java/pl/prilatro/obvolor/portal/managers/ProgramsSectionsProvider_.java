/*
 * Singleton subclass that wires the section provider's dependencies and its thread dispatch. The
 * first getInstance_ call builds it from the application context, assigns the client, bus, error
 * manager, strings and context, and then runs setup. Background loading goes to the background
 * executor, and load errors and section results are posted back to the UI thread.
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

public final class ProgramsSectionsProvider_ extends ProgramsSectionsProvider {
    private static ProgramsSectionsProvider_ instance_;
    private Context context_;

    private ProgramsSectionsProvider_(Context context) {
        context_ = context;
    }

    public static ProgramsSectionsProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProgramsSectionsProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        context = context_;
        // setup runs only after every field above has been assigned, so it can use all of them.
        setup();
    }

    protected void onLoadError(final ApiException e) {
        // Posted to the UI executor with zero delay, so a caller on a background thread returns at
        // once.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProgramsSectionsProvider_.super.onLoadError(e);
            }
        }, 0);
    }

    protected void updateSections(final List<Section> sections) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProgramsSectionsProvider_.super.updateSections(sections);
            }
        }, 0);
    }

    protected void loadInBackground() {
        // The serial id is empty, so loads are not queued behind one another and may run in
        // parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ProgramsSectionsProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
