/*
 * Subclass of SeriesDetailsManager that supplies its single instance, fills its injected fields
 * and sends the thread-annotated methods to the right thread. getInstance_ builds the instance on
 * the first call from the application context and injects the error manager, strings, REST client
 * and bus before returning it. The overrides wrap the parent methods in runnables posted to the UI
 * thread or in tasks on the background executor. Callers of loadProductInBkg, updateProduct and
 * onLoadError therefore return at once.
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

public final class SeriesDetailsManager_
    extends SeriesDetailsManager {
  private Context context_;
  private static SeriesDetailsManager_ instance_;

  private SeriesDetailsManager_(Context context) {
    context_ = context;
  }

  public static SeriesDetailsManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is cleared while the instance is built and restored afterwards,
      // so construction does not register with whatever notifier was active.
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      // Keeps the application context rather than the caller's, so the singleton does not hold on
      // to an activity.
      instance_ = new SeriesDetailsManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private void init_() {
    errorManager = ErrorManager_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
  }

  @Override
  protected void onLoadError(
    final int productId,
    final ApiException e) {
    // Posts the parent handler to the main thread with no delay, so the map is changed there.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SeriesDetailsManager_.super.onLoadError(productId, e);
      }
    }, 0L);
  }

  @Override
  protected void updateProduct(final ProductDetails productDetails) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SeriesDetailsManager_.super.updateProduct(productDetails);
      }
    }, 0L);
  }

  @Override
  protected void loadProductInBkg(final int productId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          SeriesDetailsManager_.super.loadProductInBkg(productId);
        } catch (Throwable e) {
          // Any throwable from the parent method, including unchecked ones it does not catch, goes
          // to the default uncaught-exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  public void loadDetails(final int productId) {
    // Throws when called off the UI thread, enforcing the parent's @SupposeUiThread contract
    // before loadDetails touches the map.
    BackgroundExecutor.checkUiThread();
    super.loadDetails(productId);
  }

}
