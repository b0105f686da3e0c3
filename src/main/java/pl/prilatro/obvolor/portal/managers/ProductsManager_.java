/*
 * Subclass through which ProductsManager is used. It keeps one shared instance, fills the injected
 * fields from the application context, and calls setup(). load is sent to BackgroundExecutor, the
 * reply methods are reposted to the UI thread, and the main-thread methods check their thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ProductsManager_ extends ProductsManager {

    private static ProductsManager_ instance_;
    private Context context_;

    private ProductsManager_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance only on the first call, using the application context. The current
     * OnViewChangedNotifier is set to null during construction and restored afterwards.
     */
    public static ProductsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    /**
     * The bus and the tablet flag must be set before setup(), which registers on the bus and
     * chooses the page size.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        isTablet = resources_.getBoolean(R.bool.md_is_tablet);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        categoryProvider = VodCategoryProvider_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        setup();
    }

    @Override
    void onLoadError(final long expectedRequestId, final ApiException e, final String category) {
        // Reposts to the UI thread with no delay, so state and list changes happen only there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProductsManager_.super.onLoadError(expectedRequestId, e, category);

            }
        }, 0L);
    }

    @Override
    void updateProducts(final long requestId, final List<Product> items) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProductsManager_.super.updateProducts(requestId, items);
            }
        }, 0L);
    }

    @Override
    void load(final long requestId, final int from, final String category, final List<String> filters, final SortOptions sort) {
        // The load id is both id and serial, so loads run one after another. A Throwable that
        // escapes the parent's load goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("load_products_task", 0L, "load_products_task") {
            @Override
            public void execute() {
                try {
                    ProductsManager_.super.load( requestId,  from,  category,  filters,  sort);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
    @Override
    void triggerLoadMoreIfNeeded(int  index) {
        // Fails when called off the main thread.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(index);
    }

    @Override
    void setState(final State  state) {
        BackgroundExecutor.checkUiThread();
        super.setState(state);
    }
}
