/*
 * Extends ProductRecommendationsManager as one shared instance that sets up the REST client and
 * bus on first use and puts each step on its thread. loadRecommendations must be called on the
 * main thread and the fetch runs on the background executor. The result and error handlers are
 * queued back to the main thread, so the parent's map only changes there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Recommendations;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class ProductRecommendationsManager_
    extends ProductRecommendationsManager
{

    private Context context_;
    private static ProductRecommendationsManager_ instance_;

    private ProductRecommendationsManager_(Context context) {
        context_ = context;
    }

    public static ProductRecommendationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside during construction and restored after, so
            // the new collaborators do not hook into a view.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Uses the application context so the shared instance does not keep an activity alive.
            instance_ = new ProductRecommendationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    void onLoadError(final int productId, final ApiException e) {
        // Queued to the main thread, not run inline, even when the caller is the background fetch.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProductRecommendationsManager_.super.onLoadError(productId, e);
            }

        }
        , 0);
    }

    void updateProduct(final int productId, final Recommendations product) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProductRecommendationsManager_.super.updateProduct(productId, product);
            }

        }
        , 0);
    }

    void loadProductInBkg(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ProductRecommendationsManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    // Errors escaping the fetch go to the default uncaught-exception handler
                    // instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void loadRecommendations(int productId) {
        // Throws when called off the main thread, before any entry is written.
        BackgroundExecutor.checkUiThread();
        super.loadRecommendations(productId);
    }

}
