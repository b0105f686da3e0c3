/*
 * Singleton subclass of RecoverManager that injects its collaborators and root context, then
 * places its calls on threads. recoverImpl must start on the UI thread and runs the inherited
 * request on BackgroundExecutor. onRecovered and onRegisterFailed are posted back to the UI
 * thread, so the loading and error fields change only there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.RecoverRequest;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RecoverManager_ extends RecoverManager {
  private static RecoverManager_ instance_;

  private Context context_;

  private RecoverManager_(Context context) {
    context_ = context;
  }

  public static RecoverManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // Building the bean runs with a null view notifier, and the previous one is put back
      // afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new RecoverManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    toastUtils = ToastUtils_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    // The @RootContext field is given the stored application context, not the context the caller
    // passed to getInstance_.
    context = context_;
  }

  @Override
  void onRegisterFailed(final ApiException e) {
    // Failure handling is posted to the UI thread, where it clears loading and fills the error
    // fields.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecoverManager_.super.onRegisterFailed(e);
      }
    }, 0L);
  }

  @Override
  void onRecovered() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecoverManager_.super.onRecovered();
      }
    }, 0L);
  }

  @Override
  protected void recoverImpl(final RecoverRequest recoverRequest) {
    // recover() calls recoverImpl right after posting its change, so recover() has to run on the
    // UI thread or this check fails.
    BackgroundExecutor.checkUiThread();
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          RecoverManager_.super.recoverImpl(recoverRequest);
        } catch (Throwable e) {
          // Unexpected throwables from the request go to the default uncaught-exception handler,
          // and neither callback runs, so loading stays true.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
