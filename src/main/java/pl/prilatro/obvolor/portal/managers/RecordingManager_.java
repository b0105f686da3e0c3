/*
 * Singleton subclass of RecordingManager that supplies its collaborators and moves each call onto
 * the thread it needs. getInstance_ builds the one instance on first use, fills the inherited
 * fields in init_ and then runs setup. The loadInBkg, removeInBkg and startRecordingInBkg
 * overrides run the inherited request bodies on BackgroundExecutor. The result callbacks, such as
 * updateDirectory, onLoadFailure and onRecordingStarted, post the inherited bodies to the UI
 * thread through UiThreadExecutor, so the base class changes its state from the main thread.
 * notifyStateChanged asserts that it is on the UI thread before delegating.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.models.RecordingDirectory;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RecordingManager_ extends RecordingManager {
  /**
   * Shared by all callers and created lazily on the first getInstance_ call; it is never reset, so
   * the Context from that first call is the one kept.
   */
  private static RecordingManager_ instance_;

  private Context context_;

  private RecordingManager_(Context context) {
    context_ = context;
  }

  public static RecordingManager_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current OnViewChangedNotifier is swapped for null while the bean is built and restored
      // right after, so construction runs with no notifier installed and the caller's notifier
      // comes back unchanged.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Only the application context is stored, so the singleton does not hold on to the Activity
      // or other short-lived context that was passed in.
      instance_ = new RecordingManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    errorManager = ErrorManager_.getInstance_(context_);
    strings = Strings_.getInstance_(context_);
    programDetailsManager = ProgramDetailsManager_.getInstance_(context_);
    loginManager = MmLoginManager_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    // setup() runs last, after every injected field above has been assigned, so it can already use
    // client, bus and the other managers.
    setup();
  }

  @Override
  protected void onLoadFailure(final long requestId, final ApiException error) {
    // The inherited failure handling is handed to the UI thread with no delay instead of running
    // on the background thread that produced the error.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingManager_.super.onLoadFailure(requestId, error);
      }
    }, 0L);
  }

  @Override
  protected void updateDirectory(final long requestId,
      final RecordingDirectory recordingsDirectory) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingManager_.super.updateDirectory(requestId, recordingsDirectory);
      }
    }, 0L);
  }

  @Override
  protected void onDeleteFailed(final int recordingId, final ApiException error) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingManager_.super.onDeleteFailed(recordingId, error);
      }
    }, 0L);
  }

  @Override
  protected void onRecordingDeleted(final int recordingId, final Integer programId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingManager_.super.onRecordingDeleted(recordingId, programId);
      }
    }, 0L);
  }

  @Override
  protected void onStartRecordFailed(final int epgProgrammeId, final ApiException error) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingManager_.super.onStartRecordFailed(epgProgrammeId, error);
      }
    }, 0L);
  }

  @Override
  protected void onRecordingStarted(final int epgProgrammeId, final Recording recording) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        RecordingManager_.super.onRecordingStarted(epgProgrammeId, recording);
      }
    }, 0L);
  }

  @Override
  protected void loadInBkg(final long requestId) {
    // The inherited load body runs off the UI thread; any Throwable it raises goes to the default
    // uncaught-exception handler instead of being lost inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          RecordingManager_.super.loadInBkg(requestId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void removeInBkg(final int recordingId, final Integer programId) {
    // The delete request runs in the background; its outcome comes back through onRecordingDeleted
    // or onDeleteFailed, which are posted to the UI thread above.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          RecordingManager_.super.removeInBkg(recordingId, programId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void startRecordingInBkg(final int epgProgrammeId) {
    // Starting a recording follows the same pattern: background request, then onRecordingStarted
    // or onStartRecordFailed on the UI thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          RecordingManager_.super.startRecordingInBkg(epgProgrammeId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void notifyStateChanged() {
    // checkUiThread fails when it is called from any other thread; the callbacks above reach the
    // base class on the UI thread, which satisfies this check.
    BackgroundExecutor.checkUiThread();
    super.notifyStateChanged();
  }
}
