/*
 * Singleton that runs three server actions: confirming adult access (start), enabling the adult
 * lock, and fetching the adult agreement document. Each public entry checks its busy flag, sets
 * it, posts Changed and starts a background call. The outcome comes back through a main-thread
 * callback that clears the flag, records the result and posts Changed again. Observers read the
 * state through the getters after each Changed event.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean(scope = EBean.Scope.Singleton)
public class AdultActionManager {

  @Bean
  protected EventBus bus;
  @Bean
  protected RestClient client;
  @Bean
  protected ParentPinManager parentPinManager;
  @Bean
  protected ErrorManager errorManager;
  @Bean
  protected SubscriberDetailManager subscriberDetailManager;

  /**
   * Shared by start and enableAdultLock, so either call is ignored while the other is still
   * running.
   */
  private boolean loading;
  private String error;
  private boolean success;

  private boolean loadingAgreement;
  private Document agreement;

  public boolean isLoading() {
    return loading;
  }

  public String getError() {
    return error;
  }

  public boolean isSuccess() {
    return success;
  }

  public boolean isLoadingAgreement() {
    return loadingAgreement;
  }

  public Document getAgreement() {
    return agreement;
  }

  /**
   * Clears the status without cancelling a running request; a later onSuccess then finds loading
   * false and does nothing.
   */
  public void reset() {
    this.error = null;
    this.loading = false;
    this.success = false;
    notifyChanged();
  }

  public void start() {
    if (loading) return;
    // The previous outcome is wiped so that getError and isSuccess describe only this attempt.
    success = false;
    error = null;
    loading = true;
    notifyChanged();
    startInBkg();
  }

  @Background
  protected void startInBkg() {
    String code = "";
    try {
      client.getApi().adultConfirmed(
          code);
      onSuccess();
    } catch (ApiException e) {
      onError(e);
    }
  }

  public boolean hasError() {
    return !TextUtils.isEmpty(error);
  }

  @UiThread
  protected void onError(ApiException e) {
    loading = false;
    success = false;
    // The literal is the fallback handed to getErrorText together with the exception; the result
    // is what hasError and getError report.
    error = errorManager.getErrorText(e, "Spróbuj jeszcze raz");
    notifyChanged();
  }

  @UiThread
  protected void onSuccess() {
    if (!loading) return;
    loading = false;
    error = null;
    success = true;
    notifyChanged();
    // The parent-PIN action is retried only on success, and only after the new state has been
    // published.
    parentPinManager.retryAction();
  }

  @SupposeUiThread
  protected void notifyChanged() {
    bus.post(new Changed());
  }

  public boolean hasAgreement() {
    return agreement != null;
  }

  public void enableAdultLock() {
    if (loading) return;
    loading = true;
    notifyChanged();
    enableAdultLockInBkg();
  }

  @Background
  protected void enableAdultLockInBkg() {
    String code = "";
    try {
      client.getApi().enableAdultLock(
          code);
      onAdultLockEnabled();
    } catch (ApiException e) {
      onAdultLockEnableFailed(e);
    }
  }

  @UiThread
  protected void onAdultLockEnableFailed(ApiException e) {
    // loading is cleared before delegating, so the retry's call to enableAdultLock is not rejected
    // by its own guard.
    loading = false;
    notifyChanged();
    errorManager.onError(this, e, "", new ErrorManager.ErrorRetry() {
      @Override
      public void retry() {
        enableAdultLock();
      }
    });
  }

  @UiThread
  protected void onAdultLockEnabled() {
    loading = false;
    notifyChanged();
    // Once the lock is on, subscriber details are reloaded and the parent-control change is
    // announced.
    subscriberDetailManager.load();
    parentPinManager.notifyParentCtrlStateChanged();
  }


  public class Changed {
  }

  public void loadAgreement() {
    if (loadingAgreement) return;
    // Clearing the document first makes hasAgreement false until the new load finishes.
    agreement = null;
    loadingAgreement = true;
    notifyChanged();
    loadAgreementInBkg();
  }

  @Background
  protected void loadAgreementInBkg() {
    try {
      onAgreementLoaded(client.getApi().getAdultAgreement());
    } catch (ApiException e) {
      onAgreementLoadFailed(e);
    }
  }


  @UiThread
  protected void onAgreementLoadFailed(ApiException e) {
    errorManager.onError(this, e, "Nie udało się pobrać danych", new ErrorManager.ErrorRetry() {
      @Override
      public void retry() {
        loadAgreement();
      }
    });
    agreement = null;
    loadingAgreement = false;
    notifyChanged();
  }

  @UiThread
  protected void onAgreementLoaded(Document result) {
    agreement = result;
    loadingAgreement = false;
    notifyChanged();
  }
}
