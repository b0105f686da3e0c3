/*
 * Singleton subclass that injects AdultActionManager's collaborators and routes its methods to
 * threads. The three InBkg methods run on a background executor, and all six result callbacks are
 * posted to the main thread. notifyChanged asserts the main thread. Because start, enableAdultLock
 * and loadAgreement call notifyChanged directly, those public methods must be called from the main
 * thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class AdultActionManager_ extends AdultActionManager {
  /**
   * Created lazily by getInstance_, whose null check is not synchronized.
   */
  private static AdultActionManager_ instance_;
  private Context context_;

  private AdultActionManager_(Context context) {
    context_ = context;
  }

  /**
   * Only field assignment happens here; no setup hook is called after injection.
   */
  private void init_() {
    bus = EventBus_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
    parentPinManager = ParentPinManager_.getInstance_(context_);
    subscriberDetailManager = SubscriberDetailManager_.getInstance_(context_);
  }

  public static AdultActionManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current view-change notifier is swapped out during construction and restored
      // afterwards, so building this bean is not attached to a view being laid out.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new AdultActionManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  @Override
  protected void onError(final ApiException e) {
    // Posted with zero delay rather than run inline, so the callback runs on a later main-loop
    // turn even when the caller is already on the main thread.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AdultActionManager_.super.onError(e);
      }
    }, 0);
  }

  @Override
  protected void onSuccess() {
    // Because of the post, a reset that runs before this task makes onSuccess see loading false
    // and do nothing.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AdultActionManager_.super.onSuccess();
      }
    }, 0);
  }

  @Override
  protected void onAdultLockEnableFailed(final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AdultActionManager_.super.onAdultLockEnableFailed(e);
      }
    }, 0);
  }

  @Override
  protected void onAdultLockEnabled() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AdultActionManager_.super.onAdultLockEnabled();
      }
    }, 0);
  }

  @Override
  protected void onAgreementLoadFailed(final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AdultActionManager_.super.onAgreementLoadFailed(e);
      }
    }, 0);
  }

  @Override
  protected void onAgreementLoaded(final Document result) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AdultActionManager_.super.onAgreementLoaded(result);
      }
    }, 0);
  }

  @Override
  protected void startInBkg() {
    // Empty id and serial strings give the task no cancel id and no serial queue, so several such
    // tasks may run at once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          AdultActionManager_.super.startInBkg();
        } catch (Throwable e) {
          // Throwables from the background body reach the default uncaught-exception handler; the
          // base method already catches ApiException.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void enableAdultLockInBkg() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          AdultActionManager_.super.enableAdultLockInBkg();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void loadAgreementInBkg() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          AdultActionManager_.super.loadAgreementInBkg();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void notifyChanged() {
    // Throws IllegalStateException off the main thread, which enforces the base method's
    // @SupposeUiThread contract.
    BackgroundExecutor.checkUiThread();
    super.notifyChanged();
  }
}
