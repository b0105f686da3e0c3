/*
 * Runs the account-recovery request for a login string and shows its progress and error text to
 * the UI through Changed events on the event bus. recover() validates the login, sets loading and
 * hands a RecoverRequest to recoverImpl. recoverImpl calls the API off the UI thread and reports
 * back through onRecovered or onRegisterFailed on the UI thread. Only one request may run at a
 * time. Errors are split into a general error and a login-field error, which getError merges.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.RecoverRequest;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class RecoverManager {

  @Bean EventBus bus;
  @Bean RestClient client;
  @Bean Strings strings;
  @Bean ToastUtils toastUtils;

  @RootContext Context context;
  boolean loading;
  boolean recovered;
  private String error;
  private String loginError;

  public boolean isRecovered() {
    return recovered;
  }

  public boolean isLoading() {
    return loading;
  }

  private void notifyChanged() {
    bus.post(new Changed());
  }

  public void recover(final String login) {
    // A second call while a request is running throws instead of queueing, so callers need to
    // check isLoading first.
    if (isLoading()) {
      throw new RuntimeException("request already in progress");
    }

    // Old results are cleared before validation, so a failed validation shows only the new error.
    recovered = false;
    clearErrorsNoUpdate();

    // An empty login sets loginError and posts an update, and no request is sent; loading stays
    // false.
    if (!validateEmail(login)) {
      notifyChanged();
      return;
    }

    loading = true;
    notifyChanged();

    recoverImpl(new RecoverRequest(login));
  }

  /**
   * Only checks for an empty string. The address format is judged by the server and handled in the
   * email branch of onRegisterFailed.
   */
  private boolean validateEmail(String login) {
    boolean valid = true;
    if (TextUtils.isEmpty(login)) {
      loginError = strings.get(R.string.login_is_required);
      valid = false;
    }
    return valid;
  }

  @Background
  @SupposeUiThread
  protected void recoverImpl(RecoverRequest recoverRequest) {
    try {
      client.getApi().recover(recoverRequest);
      onRecovered();
    } catch (ApiException e) {
      Timber.i("ERROR\n" + e.toString());
      onRegisterFailed(e);
    }
  }

  @UiThread
  void onRegisterFailed(ApiException e) {
    loading = false;
    // Server replies are matched first by their message key, then by field errors on email;
    // anything else falls back to the type-based text from getErrorText.
    if (e.getType() == ApiException.Type.Server) {
      if ("subscriber.with.email.exists".equals(e.getMessage())) {
        loginError = "Użytkownik o podanym adresie e-mail już istnieje w systemie";
      } else if ("not.found.subscriber.for.email".equals(e.getMessage())) {
        loginError = "Użytkownik o podanym adresie e-mail nie istnieje w systemie";
      } else if (e.hasErrors()) {
        if (e.hasErrorsFor("email") && e.getErrorsFor("email").contains("not a well-formed email address")) {
          loginError = "Adres e-mail jest nieprawidłowy";
        } else {
          error = getErrorText(e);
        }
      } else {
        Timber.i("no errors in resp");
        error = getErrorText(e);
      }
    } else {
      error = getErrorText(e);
    }
    notifyChanged();
  }

  @UiThread
  void onRecovered() {
    Timber.i("paid!");
    loading = false;
    recovered = true;
    notifyChanged();    
  }

  /**
   * Prefers the general error. If error is empty and loginError is set, loginError is returned; if
   * both are null, the result is null.
   */
  public String getError() {
    if (TextUtils.isEmpty(error)) {
      return loginError;
    }
    return error;
  }

  public boolean hasError() {
    return !TextUtils.isEmpty(error) || !TextUtils.isEmpty(loginError);
  }

  public void clear() {
    recovered = false;
    clearErrorsNoUpdate();
    notifyChanged();
  }

  private void clearErrorsNoUpdate() {
    error = null;
    loginError = null;
  }

  /**
   * Unauthorized and Network each have their own message, and every other type, including Server,
   * gets the unknown-error text.
   */
  private String getErrorText(ApiException e) {
    switch (e.getType()) {
      case Unauthorized:
        return strings.get(R.string.unauthorized);
      case Network:
        return strings.get(R.string.network_error);
      default:
        return strings.get(R.string.unknown_error);
    }
  }

  public class Changed {
  }
}
