/*
 * Lazily creates the one MmRestClient for the process, bound to the application context. It fills
 * the injected fields by hand, then calls setup, and guards getApi so it is not used on the main
 * thread.
 */
package pl.prilatro.obvolor.portal.network;

import pl.prilatro.obvolor.portal.managers.PreferencesManager_;

public final class MmRestClient_ extends pl.prilatro.obvolor.portal.network.MmRestClient {
  private static MmRestClient_ instance_;
  private android.content.Context context_;

  private MmRestClient_(android.content.Context context) {
    context_ = context;
  }

  /**
   * The first call creates and initialises the instance; later calls return it and ignore the
   * context passed. The view-change notifier is swapped out during construction and restored
   * afterward.
   */
  public static MmRestClient_ getInstance_(android.content.Context context) {
    if (instance_ == null) {
      org.androidannotations.api.view.OnViewChangedNotifier previousNotifier_ = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new MmRestClient_(context.getApplicationContext());
      instance_.init_();
      org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  /**
   * Every field must be set before setup, because createNewInstance reads preferences and strings
   * to build the client.
   */
  private void init_() {
    preferencesManager = new PreferencesManager_(context_);
    strings = pl.prilatro.obvolor.portal.utils.Strings_.getInstance_(context_);
    loginManager = pl.prilatro.obvolor.portal.managers.MmLoginManager_.getInstance_(context_);
    appStateController = pl.prilatro.obvolor.portal.managers.AppStateController_.getInstance_(context_);
    context = context_;
    setup();
  }
  
  @Override
  public pl.prilatro.obvolor.portal.network.MmApiConnector getApi() {
    org.androidannotations.api.BackgroundExecutor.checkBgThread();
    return super.getApi();
  }

}
