/*
 * Concrete singleton of SearchVodManager that fills its dependencies and enforces its threading.
 * getInstance_ creates one instance on the application context, sets the resource flag, client,
 * bus and strings, then calls setup. load hands the base method to the AndroidAnnotations
 * background executor, and the two result callbacks are posted to the UI thread, so the network
 * call stays off the main thread while list and state updates stay on it. setState and
 * triggerLoadMoreIfNeeded check that they are called on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class SearchVodManager_
    extends SearchVodManager
{
    private static SearchVodManager_ instance_;
    private Context context_;

    private SearchVodManager_(Context context) {
        context_ = context;
    }

    /**
     * Builds the instance on the first call only and reuses it afterwards. The application context
     * is kept, and the view-change notifier is swapped out during construction and restored
     * afterwards.
     */
    public static SearchVodManager_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SearchVodManager_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The tablet flag is read before setup runs, because setup picks the page size from it.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        isTablet = resources_.getBoolean(R.bool.md_is_tablet);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        setup();
    }

    /**
     * Posts the base error handling to the UI thread with zero delay.
     */
    @Override
    void onLoadError(final long requestId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchVodManager_.super.onLoadError(requestId, e);
            }
        }, 0L);
    }

    /**
     * Posts the base update to the UI thread, where products, totalResults and state change.
     */
    @Override
    void updateProducts(final long requestId, final Result result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchVodManager_.super.updateProducts(requestId, result);
            }
        }, 0L);
    }

    /**
     * Runs the base load, which calls the API, on a worker thread; throwables other than
     * ApiException go to the default uncaught-exception handler.
     */
    @Override
    void load(final long requestId, final int firstProduct, final String query) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SearchVodManager_.super.load(requestId, firstProduct, query);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Throws if called off the UI thread, because this reads state and posts work to the UI
     * handler.
     */
    @Override
    void triggerLoadMoreIfNeeded(int position) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(position);
    }

    /**
     * Throws if called off the UI thread, since every state change notifies listeners.
     */
    @Override
    void setState(State state) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.setState(state);
    }
}
