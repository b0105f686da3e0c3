/*
 * Subclass through which ProductsForKidsManager is used. It holds the single shared instance,
 * fills the injected fields from the application context, and then runs setup(). load is sent to
 * BackgroundExecutor, the two reply methods are reposted to the UI thread, and setState and
 * triggerLoadMoreIfNeeded check that they are called on it.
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

public final class ProductsForKidsManager_ extends ProductsForKidsManager {

    private static ProductsForKidsManager_ instance_;
    private Context context_;

    private ProductsForKidsManager_(Context context) {
        context_ = context;
    }

    /**
     * Builds the instance on the first call only; later calls return it whatever context they
     * pass. It keeps the application context, not the caller's. The current OnViewChangedNotifier
     * is set to null while the instance is built and restored afterwards.
     */
    public static ProductsForKidsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsForKidsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    /**
     * All fields are filled before setup(), which reads isTablet to choose the page size.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        isTablet = resources_.getBoolean(R.bool.md_is_tablet);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        parentPinManager = ParentPinManager_.getInstance_(context_);
        categoryProvider = VodCategoryProvider_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        setup();
    }

    @Override
    void onLoadError(final long expectedRequestId, final ApiException e) {
        // Runs the parent's handler on the UI thread with no delay, so the counters, state and
        // list are changed only there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProductsForKidsManager_.super.onLoadError(expectedRequestId, e);

            }
        }, 0L);
    }

    @Override
    void updateProducts(final long requestId, final List<Product> items) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProductsForKidsManager_.super.updateProducts(requestId, items);
            }
        }, 0L);
    }

    @Override
    void load(final long requestId, final int from, final String category, final SortOptions sort) {
        // The task uses the load id as both id and serial with no delay, so loads wait for one
        // another. Any Throwable that escapes the parent's load goes to the thread's default
        // uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("load_products4kids_task", 0L, "load_products4kids_task") {
            @Override
            public void execute() {
                try {
                    ProductsForKidsManager_.super.load( requestId,  from,  category,  sort);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
    @Override
    void triggerLoadMoreIfNeeded(int  index) {
        // Fails when called from any thread but the main one.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(index);
    }

    @Override
    void setState(final State  state) {
        BackgroundExecutor.checkUiThread();
        super.setState(state);
    }
}
