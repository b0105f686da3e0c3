/*
 * Singleton subclass of PaymentDetailsManager that assigns its collaborators and puts each of its
 * methods on the right thread. loadDetails must be called on the UI thread, loadProductInBkg runs
 * on a background executor, and the results (updateProduct, onLoadError) are posted back to the UI
 * thread. This keeps each change to the products map on the UI thread. The first getInstance_ call
 * creates the single instance with the application context.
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
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PaymentDetailsManager_ extends PaymentDetailsManager
{
    private static PaymentDetailsManager_ instance_;
    private Context context_;

    private PaymentDetailsManager_(Context context)
    {
        context_ = context;
    }

    public static PaymentDetailsManager_ getInstance_(Context context)
    {
        if (instance_ == null) {
            // The notifier is detached while the instance is constructed and initialised, and the
            // previous one is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PaymentDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Each collaborator field is assigned here, before getInstance_ hands the instance out.
     */
    private void init_()
    {
        toastUtils = ToastUtils_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    void onLoadError(final int productId, final ApiException e)
    {
        // Runs on the UI thread, so the products map changes on the same thread as in loadDetails.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaymentDetailsManager_.super.onLoadError(productId, e);
            }
        }
        , 0);
    }

    void updateProduct(final ProductDetails product)
    {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaymentDetailsManager_.super.updateProduct(product);
            }
        }
        , 0);
    }

    void loadProductInBkg(final int productId)
    {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "")
        {


            @Override
            public void execute() {
                try {
                    // ApiException is handled inside the parent method; any other Throwable goes
                    // to the default handler, and the entry then stays Loading, so isLoading
                    // blocks further loadDetails calls for that id.
                    PaymentDetailsManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void loadDetails(int productId)
    {
        // Enforces the UI-thread rule for loadDetails, which writes the products map directly.
        BackgroundExecutor.checkUiThread();
        super.loadDetails(productId);
    }

}
