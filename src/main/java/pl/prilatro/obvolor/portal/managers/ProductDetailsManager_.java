/*
 * Extends ProductDetailsManager as one shared instance that assigns its collaborators on first use
 * and puts each step on its thread. loadDetails must be called on the main thread, the fetch runs
 * on the background executor, and updateProduct and onLoadError are queued back to the main thread
 * before the parent code runs. That queuing keeps every change to the parent's map on the main
 * thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class ProductDetailsManager_
        extends ProductDetailsManager
{

    private Context context_;
    private static ProductDetailsManager_ instance_;

    private ProductDetailsManager_(Context context)
    {
        context_ = context;
    }

    public static ProductDetailsManager_ getInstance_(Context context)
    {
        if (instance_ == null)
        {
            // The view notifier is cleared while collaborators are built and restored afterwards,
            // so none of them attach to a view being set up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holding the application context keeps the shared instance from keeping an activity
            // alive.
            instance_ = new ProductDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_()
    {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        favoritesManager = FavoritesManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);

    }

    @Override
    void onLoadError(final int productId, final ApiException e)
    {
        // The handler is queued to the main thread rather than run inline, so the map changes on
        // the main thread even though the background task makes this call.
        UiThreadExecutor.runTask("", new Runnable()
        {

            @Override
            public void run()
            {
                ProductDetailsManager_.super.onLoadError(productId, e);
            }

        }, 0);
    }

    @Override
    protected void updateProduct(final int productId, final ProductDetails product)
    {
        UiThreadExecutor.runTask("", new Runnable()
        {

            @Override
            public void run()
            {
                ProductDetailsManager_.super.updateProduct(productId, product);
            }

        }, 0);
    }

    @Override
    void loadProductInBkg(final int productId)
    {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {

            public void execute()
            {
                try
                {
                    ProductDetailsManager_.super.loadProductInBkg(productId);
                }
                catch (Throwable e)
                {
                    // Any Throwable the parent does not catch, runtime errors included, goes to
                    // the default uncaught-exception handler instead of being lost in the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadDetails(int productId)
    {
        // Throws when called off the main thread, before any map entry is created.
        BackgroundExecutor.checkUiThread();
        super.loadDetails(productId);
    }

}
