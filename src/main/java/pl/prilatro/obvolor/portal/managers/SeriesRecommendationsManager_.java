/*
 * Subclass of SeriesRecommendationsManager that supplies its single instance and routes its
 * methods to threads. getInstance_ builds the instance on the first call from the application
 * context and injects the REST client and bus. loadProductInBkg is submitted to the background
 * executor, and the two result callbacks are posted to the UI thread. loadRecommendations refuses
 * calls from any other thread.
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

public final class SeriesRecommendationsManager_
    extends SeriesRecommendationsManager {
  private Context context_;
  private static SeriesRecommendationsManager_ instance_;

  private SeriesRecommendationsManager_(Context context) {
    context_ = context;
  }

  public static SeriesRecommendationsManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is cleared during construction and restored afterwards.
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new SeriesRecommendationsManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private void init_() {
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
  }

  @Override
  void onLoadError(final int productId, final ApiException e) {
    // Posts to the main thread so the map is changed there; the caller returns immediately.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SeriesRecommendationsManager_.super.onLoadError(productId, e);
      }
    }, 0L);
  }

  @Override
  void updateProduct(final int productId, final Recommendations productDetails) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SeriesRecommendationsManager_.super.updateProduct(productId, productDetails);
      }
    }, 0L);
  }

  @Override
  void loadProductInBkg(final int productId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          SeriesRecommendationsManager_.super.loadProductInBkg(productId);
        } catch (Throwable e) {
          // Failures the parent does not catch reach the default uncaught-exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  public void loadRecommendations(final int productId) {
    // Throws unless called on the UI thread, where the map and the placeholder are written.
    BackgroundExecutor.checkUiThread();
    super.loadRecommendations(productId);
  }

}
