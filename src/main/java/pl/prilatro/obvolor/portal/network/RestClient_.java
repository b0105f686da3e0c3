/*
 * Lazily creates the single RestClient bound to the application context. It sets the injected
 * fields, including the toast helper, before calling setup, and makes getApi check that it runs
 * off the main thread.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RestClient_ extends RestClient {
  private static RestClient_ instance_;
  private Context context_;

  private RestClient_(Context context) {
    context_ = context;
  }

  /**
   * Only the first call builds and initialises the instance; later calls return it and ignore the
   * context they pass. The view-change notifier is restored after construction.
   */
  public static RestClient_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new RestClient_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  /**
   * Every field must be set before setup, since createNewInstance reads preferences and strings,
   * and dropSession later needs toastUtils.
   */
  private void init_() {
    preferencesManager = new PreferencesManager_(context_);
    strings = Strings_.getInstance_(context_);
    loginManager = MmLoginManager_.getInstance_(context_);
    appStateController = AppStateController_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    context = context_;
    setup();
  }

  @Override
  public ApiConnector getApi() {
    // Checks that the caller is not on the main thread before handing out the blocking connector.
    BackgroundExecutor.checkBgThread();
    return super.getApi();
  }

}
