/*
 * Subclass of AppStateController that builds it as a single shared instance, fills its
 * dependencies and moves the annotated methods onto their threads. checkApiVersion runs on the
 * background executor, while onApiVersionCheckFailed and compareApiVersions are posted back to the
 * UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.ApiVersion;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class AppStateController_ extends AppStateController {
  private Context context_;
  private static AppStateController_ instance_;

  private AppStateController_(Context context) {
    context_ = context;
  }

  /**
   * Creates the instance on the first call using the application context, so the singleton does
   * not hold on to an Activity. The view-change notifier is set to null for the duration of init_
   * and restored afterwards.
   */
  public static AppStateController_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new AppStateController_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;

  }

  /**
   * getInstance_ runs this before returning the instance, so parent methods see every injected
   * field already assigned.
   */
  private void init_() {
    preferencesManager = new PreferencesManager_(context_);
    productsManager = ProductsManager_.getInstance_(context_);
    seriesManager = SeriesManager_.getInstance_(context_);
    devicesProvider = DevicesProvider_.getInstance_(context_);
    paymentsProvider = PaymentsProvider_.getInstance_(context_);
    sectionsProvider = SectionsProvider_.getInstance_(context_);
    vodCategoryProvider = VodCategoryProvider_.getInstance_(context_);
    liveCategoryProvider = LiveCategoryProvider_.getInstance_(context_);
    seriesCategoryProvider = SeriesCategoryProvider_.getInstance_(context_);
    epgManager = EpgManager_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
    loginManager = MmLoginManager_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    context = context_;
  }

  /**
   * Posted to the UI thread with no delay, because it is called from the background check but
   * touches UI-thread state and shows errors.
   */
  @Override protected void onApiVersionCheckFailed(final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AppStateController_.super.onApiVersionCheckFailed(e);
      }
    }, 0);
  }

  @Override protected void compareApiVersions(final ApiVersion version) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AppStateController_.super.compareApiVersions(version);
      }
    }, 0);

  }

  /**
   * Runs the parent check on a background thread. Any Throwable is handed to the default uncaught
   * exception handler rather than dropped inside the executor.
   */
  @Override protected void checkApiVersion() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AppStateController_.super.checkApiVersion();
        }
        catch (Throwable e) { Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e); }
      }
    });
  }

  /**
   * checkUiThread enforces the UI-thread precondition before the loading flag is read or set.
   */
  @Override public void initializeIfNeeded() {
    BackgroundExecutor.checkUiThread();
    super.initializeIfNeeded();
  }
}
