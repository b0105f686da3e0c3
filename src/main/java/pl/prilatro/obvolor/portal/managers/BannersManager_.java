/*
 * Subclass of BannersManager that builds it as a single instance on the application context, reads
 * the tablet flag from resources and fills its injected singletons. It routes work to threads:
 * loadInBkg runs on the background executor, error and update are posted back to the UI thread,
 * and notifyChanged is checked to run on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Banner;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class BannersManager_ extends BannersManager {
  private Context context_;
  private static BannersManager_ instance_;

  private BannersManager_(Context context) {
    context_ = context;
  }

  /**
   * Lazily creates the single instance. The view-change notifier is set to null while init_ runs
   * and restored afterwards.
   */
  public static BannersManager_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new BannersManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;

  }

  private void init_() {
    Resources resources_ = context_.getResources();
    // Read once here. update uses it to decide which banner URL must be present.
    isTablet = resources_.getBoolean(R.bool.md_is_tablet);
    client = RestClient_.getInstance_(context_);
    loginManager = MmLoginManager_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
  }

  @Override protected void error(final int requestId, final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override public void run() {
        BannersManager_.super.error(requestId, e);
      }
    }, 0);
  }

  /**
   * Posting to the UI thread means the banner list is only changed there, even though the
   * background load calls this.
   */
  @Override protected void update(final int requestId, final List<Banner> banners) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override public void run() {
        BannersManager_.super.update(requestId, banners);
      }
    }, 0);
  }

  @Override protected void loadInBkg(final int requestId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override public void execute() {
        try {
          BannersManager_.super.loadInBkg(requestId);
        }
        catch (Throwable e) { Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e); }
      }
    });
  }

  @Override protected void notifyChanged() {
    BackgroundExecutor.checkUiThread();
    super.notifyChanged();
  }
}
