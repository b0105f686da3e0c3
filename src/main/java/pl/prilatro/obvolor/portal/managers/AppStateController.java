/*
 * Tracks whether the app is still on its splash screen or operational and drives the move between
 * them. initializeIfNeeded starts an API version check on a background thread, and its result
 * comes back on the UI thread. A supported version switches to Operational once SPLASH_TIMEOUT ms
 * have passed since the start. A failure either shows a retryable error or, with no network and no
 * earlier logout, goes straight to Operational. Each change is announced by posting Changed on the
 * bus, and reset returns to Splash and clears the injected providers.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.os.Handler;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.contract.Protocol;
import pl.prilatro.obvolor.portal.models.ApiVersion;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class AppStateController {
  private long createdAt;

  public class OfflineModeChanged {
    final boolean offline;

    public OfflineModeChanged(boolean offline) {
      this.offline = offline;
    }

    public boolean isOffline() {
      return offline;
    }
  }

  public class CloseActivity {

  }

  public class Changed {

  }

  enum State {
    Splash, Operational
  }

  @Bean protected LiveCategoryProvider liveCategoryProvider;
  @Bean protected VodCategoryProvider vodCategoryProvider;
  @Bean protected DevicesProvider devicesProvider;
  @Bean protected SectionsProvider sectionsProvider;
  @Bean protected SeriesManager seriesManager;
  @Bean protected PaymentsProvider paymentsProvider;
  @Bean protected ProductsManager productsManager;
  @Bean protected SeriesCategoryProvider seriesCategoryProvider;
  @Bean protected EpgManager epgManager;
  @Bean protected Strings strings;
  @RootContext protected Context context;
  @Bean protected ErrorManager errorManager;
  @Bean protected MmLoginManager loginManager;
  @Bean protected EventBus bus;
  @Bean protected RestClient client;


  @Pref protected PreferencesManager_ preferencesManager;

  /**
   * Only setStateToOperational moves this forward, and only the task posted by reset moves it
   * back.
   */
  private State state = State.Splash;
  /**
   * Guards initializeIfNeeded against starting a second version check while one is in flight.
   * Every outcome of the check clears it.
   */
  private boolean loading;

  protected boolean offlineAccepted;

  public boolean isOfflineAccepted() {
    return offlineAccepted;
  }

  public void setOfflineAccepted(boolean offlineAccepted) {
    this.offlineAccepted = offlineAccepted;
  }

  public void reset() {
    log("POST RESET");
    offlineAccepted = false;

    // new Handler() binds to the calling thread's Looper, so reset must be called on a thread that
    // has one. The provider resets run on a later pass of that loop, while offlineAccepted is
    // cleared at once.
    new Handler()
        .post(new Runnable() {
          @Override public void run() {
            try {
              log("POST RESET - EXE");
              state = State.Splash;
              productsManager.reset();
              seriesManager.reset();
              devicesProvider.reset();
              paymentsProvider.reset();
              sectionsProvider.reset();
              vodCategoryProvider.reset();
              liveCategoryProvider.reset();
              seriesCategoryProvider.reset();
              epgManager.resetEpgs();
              epgManager.reset();
            }
            catch (RuntimeException e) {
              // ignore
            }
          }
        });
  }

  private void log(String msg) {
    Timber.i("APPSTC: " + msg);
  }

  public boolean isSplash() {
    return state == State.Splash;
  }

  public boolean isOperational() {
    return state == State.Operational;
  }

  /**
   * The flag lives in preferences, so it persists across restarts; setOffline writes it before
   * notifying subscribers.
   */
  public boolean isOffline() {
    return preferencesManager.offline().get();
  }

  public void setOffline(boolean offline) {
    preferencesManager.offline().put(offline);
    bus.post(new OfflineModeChanged(offline));
  }

  @SupposeUiThread public void initializeIfNeeded() {
    // Acts only while on the splash and not already checking, so repeated calls from UI code start
    // at most one check. createdAt is the start time that postChangeToOperational measures from.
    if (isSplash() && !loading) {
      loading = true;
      createdAt = System.currentTimeMillis();
      checkApiVersion();
    }
  }

  @Background protected void checkApiVersion() {
    try {
      ApiVersion version = client.getApi().getApiVersion();
      compareApiVersions(version);
    }
    catch (ApiException e) {
      onApiVersionCheckFailed(e);
    }
  }

  @UiThread protected void onApiVersionCheckFailed(ApiException e) {
    loading = false;
    String errorMsg;
    // An unauthorized response is rewrapped as an Unknown-type exception carrying "401" before it
    // reaches the error manager.
    if (e.getType() == ApiException.Type.Unauthorized) {
      errorMsg = "Błąd 401";
      e = new ApiException(ApiException.Type.Unknown, e, "401");
    }
    else if (e.getCause() != null
        && e.getCause().getLocalizedMessage() != null
        && e.getCause().getLocalizedMessage().toLowerCase().contains("could not validate certificate")) {

      e.setType(ApiException.Type.Unknown);
      errorMsg = strings.get(R.string.invalid_cert);
    }
    else {
      errorMsg = strings.get(R.string.server_unavailable);
    }

    // The retry calls initializeIfNeeded again, and that works because loading was cleared above
    // and the state is still Splash. The else branch leaves the splash without any check.
    if (AndroidUtils.isNetworkAvailable(context) || loginManager.wasLoggedOut()) {
        errorManager.onError(this, e, errorMsg, new ErrorManager.ErrorRetry() {
        @Override public void retry() {
          initializeIfNeeded();
        }
      });
    }
    else {
      setStateToOperational();
    }

    notifyChanged();
  }

  @UiThread protected void compareApiVersions(ApiVersion version) {
    // Any major version up to the supported one is accepted. A newer major shows an error with no
    // retry and leaves the state on Splash.
    if (version.getMajor() <= Protocol.SupportedApiVersionMajor) {
      postChangeToOperational();
    }
    else {
      loading = false;
      notifyChanged();
      errorManager.onError(this,
              new ApiException(ApiException.Type.Server, new Exception()),
              strings.get(R.string.unsupported_app_version),
              null);
    }

  }

  private void postChangeToOperational() {
    // Keeps the splash visible for at least SPLASH_TIMEOUT. If the check returned 400 ms after
    // createdAt, timeToWait is 1500 - 400 = 1100 ms of delay. At 1500 ms or later the state
    // switches immediately.
    long timeToWait = SPLASH_TIMEOUT - (System.currentTimeMillis() - createdAt);
    if (timeToWait > 0) {
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          setStateToOperational();
        }
      }, timeToWait);
    }
    else {
      setStateToOperational();
    }
  }

  public void setStateToOperational() {
    loading = false;
    state = State.Operational;
    notifyChanged();
  }

  private static final long SPLASH_TIMEOUT = 1500;

  public void restartActivity() {
  }

  private void notifyChanged() {
    bus.post(new Changed());
  }

}
