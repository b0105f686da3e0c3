/*
 * Singleton subclass that fills FavoritesManager's dependencies and moves its annotated methods
 * onto the right threads. The three InBkg methods are queued on BackgroundExecutor, and the six
 * result callbacks are posted to the main thread through UiThreadExecutor. As a result, a
 * background method that calls a callback returns at once, and all state changes happen on the
 * main thread. getInstance_ builds the single instance on the first call, from the application
 * context.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Bookmarks;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class FavoritesManager_
        extends FavoritesManager {

    private Context context_;
    private static FavoritesManager_ instance_;

    private FavoritesManager_(Context context) {
        context_ = context;
    }

    public static FavoritesManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // While the instance is built, the notifier is set to null and then restored, so
            // wiring the beans reports nothing to the active notifier.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FavoritesManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        // setup registers with the bus, so it runs only after bus has been assigned above.
        setup();
    }

    @Override
    protected void onLoadFailed(final ApiException e) {
        // The superclass method runs later on the main thread, not inside the calling background
        // task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onLoadFailed(e);
            }
        }, 0L);
    }

    @Override
    protected void onFavoriteFailed(final int productId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onFavoriteFailed(productId, e);
            }
        }, 0L);
    }

    @Override
    protected void onFavorited(final int productId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onFavorited(productId);
            }
        }, 0L);
    }

    @Override
    protected void onUnfavoriteFailed(final int productId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onUnfavoriteFailed(productId, e);
            }
        }, 0L);
    }

    @Override
    protected void onUnfavorited(final int productId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onUnfavorited(productId);
            }
        }, 0L);
    }

    @Override
    protected void onLoadSuccess(final Bookmarks favorites) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FavoritesManager_.super.onLoadSuccess(favorites);
            }
        }, 0L);
    }

    @Override
    protected void loadInBkg() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesManager_.super.loadInBkg();
                } catch (Throwable e) {
                    // ApiException is already caught inside the superclass method; any other
                    // Throwable is passed to the thread's default uncaught-exception handler
                    // rather than being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void favoriteInBkg(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesManager_.super.favoriteInBkg(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void unfavoriteInBkg(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FavoritesManager_.super.unfavoriteInBkg(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
