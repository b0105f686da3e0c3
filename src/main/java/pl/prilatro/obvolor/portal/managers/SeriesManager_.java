/*
 * Subclass of SeriesManager that supplies its single instance, fills the injected fields and sends
 * annotated methods to their threads. getInstance_ creates the instance on the first call with the
 * application context, reads the tablet flag from resources, injects the collaborators and then
 * calls setup. loadImpl runs on the background executor under the load_series_task id and serial
 * key. The result and error callbacks are posted to the UI thread, and the two UI-only methods
 * check the calling thread first.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SeriesManager_ extends SeriesManager {
  private Context context_;
  private static SeriesManager_ instance_;

  private SeriesManager_(Context context) {
    context_ = context;
  }

  public static SeriesManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is cleared during construction and restored afterwards.
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new SeriesManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private void init_() {
    // Must be read before setup, which uses it to choose the page size.
    isTablet = context_.getResources().getBoolean(R.bool.md_is_tablet);
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    categoryProvider = SeriesCategoryProvider_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    parentPinManager = ParentPinManager_.getInstance_(context_);
    // Called last because it registers on the bus and reads isTablet, both set above.
    setup();
  }

  @Override
  protected void onLoadError(
    final long requestNumber,
    final ApiException e,
    final String category) {
    // Posts the parent's error handling to the main thread, where requestId and the state are
    // compared and changed.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SeriesManager_.super.onLoadError(requestNumber, e, category);
      }
    }, 0L);
  }

  @Override
  protected void updateProducts(
    final long requestNumber,
    final List<Product> products) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SeriesManager_.super.updateProducts(requestNumber, products);
      }
    }, 0L);
  }

  @Override
  protected void loadImpl(
    final long requestNumber,
    final int firstProduct,
    final String category) {
    // Uses the same id and serial key as LOAD_TASK_ID: tasks with that key run one at a time in
    // queue order and can be cancelled together.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("load_series_task", 0L, "load_series_task") {
      @Override
      public void execute() {
        try {
          SeriesManager_.super.loadImpl(requestNumber, firstProduct, category);
        } catch (Throwable e) {
          // Failures the parent does not catch go to the default uncaught-exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  protected void triggerLoadMoreIfNeeded(final int index) {
    // Throws when called off the UI thread. getProduct reaches this method, so list reads must
    // happen on the UI thread.
    BackgroundExecutor.checkUiThread();
    super.triggerLoadMoreIfNeeded(index);
  }

  @Override
  void setState(final State state) {
    // The same thread check: the state and the Changed event are changed only on the UI thread.
    BackgroundExecutor.checkUiThread();
    super.setState(state);
  }

}
