/*
 * Singleton subclass that wires ActivePaymentsProvider's collaborators and moves its calls onto
 * the right threads. getInstance_ builds the instance lazily and runs init_, which assigns every
 * injected field and then calls setup(). load runs on a background executor, while update and
 * onLoadError, which carry its results, are posted back to the main thread.
 * triggerLoadMoreIfNeeded and setState only assert that they are already on the main thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ActivePaymentsProvider_ extends ActivePaymentsProvider {
  /**
   * Lazily created singleton; getInstance_ checks it for null without synchronization.
   */
  private static ActivePaymentsProvider_ instance_;
  private Context context_;

  private ActivePaymentsProvider_(Context context) {
    context_ = context;
  }

  private void init_() {
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    loginManager = MmLoginManager_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
    // setup() comes last, so it sees every collaborator already assigned.
    setup();
  }

  public static ActivePaymentsProvider_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Only the application context is stored, so the singleton does not hold on to the caller's
      // activity.
      instance_ = new ActivePaymentsProvider_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  @Override
  protected void onLoadError(final long requestId,
                             final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ActivePaymentsProvider_.super.onLoadError(requestId, e);
      }
    }, 0);
  }

  @Override
  protected void update(final long requestId,
                        final List<Payment> result) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ActivePaymentsProvider_.super.update(requestId, result);
      }
    }, 0);
  }

  @Override
  protected void load(final long requestId,
                      final int firstProduct) {
    // The same id and serial name put every load on one serial queue, so page loads run one after
    // another rather than concurrently.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("load_payments_task", 0, "load_payments_task") {
      @Override
      public void execute() {
        try {
          ActivePaymentsProvider_.super.load(requestId, firstProduct);
        } catch (Throwable e) {
          // Anything thrown by the load goes to the default uncaught-exception handler instead of
          // being lost on the executor thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  void triggerLoadMoreIfNeeded(int index) {
    // Throws IllegalStateException unless called on the main thread.
    BackgroundExecutor.checkUiThread();
    super.triggerLoadMoreIfNeeded(index);
  }

  @Override
  protected void setState(State state) {
    BackgroundExecutor.checkUiThread();
    super.setState(state);
  }
}
