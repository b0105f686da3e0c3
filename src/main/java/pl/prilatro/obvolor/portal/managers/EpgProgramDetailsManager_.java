/*
 * Singleton subclass of EpgProgramDetailsManager that assigns its collaborators and routes
 * thread-bound methods. getInstance_ creates the instance once with the application context.
 * onLoadError and updateProduct are posted to the main thread, loadProductInBkg runs on the
 * product_details_serial background queue, and loadDetails checks that it is on the UI thread
 * before delegating.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.EpgProgramDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class EpgProgramDetailsManager_
    extends EpgProgramDetailsManager
{

    private Context context;

    private static EpgProgramDetailsManager_ instance_;

    private EpgProgramDetailsManager_(Context context) {
        this.context = context;
    }

    public static EpgProgramDetailsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the bean is built and restored afterwards, leaving the
            // caller's notifier unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EpgProgramDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Assigns the three injected fields, each from its own singleton accessor.
        toastUtils = ToastUtils_.getInstance_(context);
        client = RestClient_.getInstance_(context);
        bus = EventBus_.getInstance_(context);
    }

    /**
     * No options specified.
     */
    @Override
    void onLoadError(final int productId, final ApiException e) {
        // Runs the toast and the map removal on the main thread, where products is changed.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EpgProgramDetailsManager_ .super.onLoadError(productId, e);
            }
        }, 0L);
    }

    /**
     * No options specified.
     */
    @Override
    void updateProduct(final EpgProgramDetails productDetails) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EpgProgramDetailsManager_ .super.updateProduct(productDetails);
            }
        }, 0L);
    }

    @Override
    void loadProductInBkg(final int productId) {
        // Tasks with the key product_details_serial run one at a time; throwables go to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "product_details_serial") {


            @Override
            public void execute() {
                try {
                    EpgProgramDetailsManager_ .super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadDetails(int productId, EpgProgramDetails productDetails) {
        // Throws when called off the UI thread, as @SupposeUiThread requires.
        BackgroundExecutor.checkUiThread();
        super.loadDetails(productId, productDetails);
    }
}
