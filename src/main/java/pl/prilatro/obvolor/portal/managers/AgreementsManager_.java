/*
 * Singleton subclass that injects AgreementsManager's collaborators and routes its methods to
 * threads. updateInBkg and loadingAgreementsInBkg run on a background executor, while onUpdated,
 * onUpdateError, loadAgreementsFailed and updateAgreements(List) are posted to the main thread. As
 * a result, the changes those callbacks make to the list, the set and the flag happen on the main
 * thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.CheckedAgreements;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class AgreementsManager_ extends AgreementsManager {
  private Context context_;
  /**
   * Created lazily by getInstance_ without synchronization.
   */
  private static AgreementsManager_ instance_;

  private AgreementsManager_(Context context) {
    context_ = context;
  }

  private void init_() {
    bus = EventBus_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
  }

  public static AgreementsManager_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Holds the application context, not the caller's.
      instance_ = new AgreementsManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  @Override
  protected void onUpdateError(final ApiException e) {
    // Posted with zero delay, so the base callback runs on a later main-loop turn.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AgreementsManager_.super.onUpdateError(e);
      }
    }, 0);
  }

  @Override
  protected void onUpdated() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AgreementsManager_.super.onUpdated();
      }
    }, 0);
  }

  @Override
  protected void loadAgreementsFailed(final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AgreementsManager_.super.loadAgreementsFailed(e);
      }
    }, 0);
  }

  @Override
  protected void updateAgreements(final List<Agreement> loadedAgreements) {
    // Only the no-argument updateAgreements sends data; this List overload receives the load
    // result and is routed to the main thread here.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        AgreementsManager_.super.updateAgreements(loadedAgreements);
      }
    }, 0);
  }

  @Override
  protected void updateInBkg(final CheckedAgreements toSend) {
    // Empty id and serial give the task no cancel id and no serial queue; the 5000 ms wait inside
    // it occupies a background thread, not the main thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          AgreementsManager_.super.updateInBkg(toSend);
        } catch (Throwable e) {
          // Throwables other than the ApiException caught inside reach the default
          // uncaught-exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });

  }

  @Override
  protected void loadingAgreementsInBkg() {
    // The list fetch uses the same kind of unnamed, unqueued background task.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          AgreementsManager_.super.loadingAgreementsInBkg();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
