/*
 * Singleton subclass of RecordingStatsManager that fills its injected fields and routes its calls
 * to the proper threads. getInstance_ creates the single instance from the application context on
 * the first call. startInBkg runs the fetch on BackgroundExecutor, onSuccess and onError are
 * posted to the UI thread, and notifyChanged checks that it is already on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.RecordingsStats;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class RecordingStatsManager_ extends RecordingStatsManager {
  private static RecordingStatsManager_ instance_;

  private Context context_;

  private RecordingStatsManager_(Context context) {
    context_ = context;
  }

  public static RecordingStatsManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // The notifier is set to null while the instance is built and then restored, so the caller's
      // notifier state is left as it was.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new RecordingStatsManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    bus = EventBus_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
  }

  @Override
  protected void onError(final ApiException e, final long requestId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingStatsManager_.super.onError(e, requestId);
      }
    }, 0L);
  }

  @Override
  protected void onSuccess(final RecordingsStats stats, final long requestId) {
    // Posting to the UI thread keeps the requestId comparison and the stats assignment on the same
    // thread as load().
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingStatsManager_.super.onSuccess(stats, requestId);
      }
    }, 0L);
  }

  @Override
  protected void startInBkg(final long requestId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          RecordingStatsManager_.super.startInBkg(requestId);
        } catch (Throwable e) {
          // Errors other than ApiException escape the inherited body and are passed to the default
          // uncaught-exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void notifyChanged() {
    // load() calls notifyChanged directly, so load() must itself be called on the UI thread or
    // this check fails.
    BackgroundExecutor.checkUiThread();
    super.notifyChanged();
  }
}
