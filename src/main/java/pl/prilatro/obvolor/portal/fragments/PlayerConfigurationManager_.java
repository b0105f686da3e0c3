/*
 * Provides the single instance of PlayerConfigurationManager and its threading. getInstance_
 * builds the instance once on the application context and injects its client, bus and error
 * manager. update and onError are rerouted to the UI thread, and loadInBkg to a background
 * executor, each calling the superclass body there.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class PlayerConfigurationManager_
    extends PlayerConfigurationManager
{

    private Context context_;
    private static PlayerConfigurationManager_ instance_;

    private PlayerConfigurationManager_(Context context) {
        context_ = context;
    }

    public static PlayerConfigurationManager_ getInstance_(Context context) {
        // Created on the first call; later calls return the same instance whatever context they
        // pass.
        if (instance_ == null) {
            // No notifier is current while the bean is constructed, so nothing registers as a view
            // listener.
            OnViewChangedNotifier onViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context rather than the caller's.
            instance_ = new PlayerConfigurationManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        // setup registers on the bus, so it must run after bus is assigned.
        setup();
    }

    @Override
    protected void update(final int id, final PlayerConfiguration playerConfiguration) {
        // Posts to the UI thread with no delay, so state changes happen on that thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayerConfigurationManager_.super.update(id, playerConfiguration);
            }
        }, 0L);
    }

    @Override
    protected void onError(final int id, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayerConfigurationManager_.super.onError(id, e);
            }
        }, 0L);
    }

    @Override
    protected void loadInBkg(final int id, final String type) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // ApiException is handled in the superclass body; any other Throwable goes to
                    // the thread's default uncaught-exception handler.
                    PlayerConfigurationManager_.super.loadInBkg(id, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
