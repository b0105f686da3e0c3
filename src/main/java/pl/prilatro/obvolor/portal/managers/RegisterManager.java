/*
 * Runs account registration and loads the agreements the sign-up form shows, keeping field errors,
 * per-agreement errors and loading flags that the UI reads after each Changed event on the event
 * bus. register() validates input against the loaded agreements, then sends a RegisterRequest from
 * a background thread, and onRegistered or onRegisterFailed updates state on the UI thread.
 * loadAgreements() fetches in the background and ends in updateAgreements or loadAgreementsFailed.
 * The obligatory-agreement check uses only agreements already loaded, so loading them comes before
 * register().
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.RegisterRequest;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class RegisterManager {

  @Bean EventBus bus;
  @Bean RestClient client;
  @Bean Strings strings;
  @Bean ToastUtils toastUtils;

  @RootContext Context context;
  boolean registered;
  boolean loading;
  boolean loadingAgreements;
  String agreementsError;
  private String error;
  private String loginError;
  private String passwordError;

  /**
   * Keyed by agreement id. validate fills it and clearErrorsNoUpdate empties it.
   */
  final Map<Integer,String> agreementsErrors = Maps.newHashMap();

  public boolean isRegistered() {
    return registered;
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean isLoadingAgreements() {
    return loadingAgreements;
  }

  public String getAgreementsError() {
    return agreementsError;
  }

  public String getError() {
    return error;
  }

  public String getLoginError() {
    return loginError;
  }

  public String getPasswordError() {
    return passwordError;
  }

  /**
   * Kept in the order the server returned; agreementMap holds the same entries keyed by id.
   */
  final List<Agreement> agreements = Lists.newArrayList();

  public int countAgreements() {
    return agreements.size();
  }

  public Agreement getAgreement(int index) {
    return agreements.get(index);
  }

  public boolean hasAgreementsErrors() {
    return !agreementsErrors.isEmpty();
  }

  public boolean hasAgreementError(int agreementId) {
    return agreementsErrors.containsKey(agreementId);
  }

  public String getAgreementErrorText(int agreementId) {
    return agreementsErrors.get(agreementId);
  }

  private void notifyChanged() {
    bus.post(new Changed());
  }

  public void register(final String email, final String password, final Set<Integer> agreementIds) {
    // Only one registration may be in flight; a second call throws instead of queueing.
    if (isLoading()) {
      throw new RuntimeException("request already in progress");
    }

    registered = false;
    clearErrorsNoUpdate();

    // When validation fails, every error found is shown together, no request is sent and loading
    // stays false.
    if (!validate(email, password, agreementIds)) {
      notifyChanged();
      return;
    }

    loading = true;
    notifyChanged();

    // Every id in the given set is sent, whether or not it matches a loaded agreement.
    List<RegisterRequest.Agreement> agreements = Lists.newArrayList();
    for (Integer agreementId : agreementIds) {
      agreements.add(new RegisterRequest.Agreement(agreementId));
    }

    registerImpl(RegisterRequest.builder()
        .email(email)
        .password(password)
        .agreements(agreements)
        .build());
  }

  /**
   * Checks every rule without stopping at the first failure; for example, an empty email and an
   * empty password set both loginError and passwordError. If no agreements are loaded, the
   * obligatory check finds nothing to flag.
   */
  private boolean validate(String email, String password, Set<Integer> agreementIds) {
    boolean valid = true;
    if (TextUtils.isEmpty(email)) {
      loginError = strings.get(R.string.login_is_required);
      valid = false;
    }

    if (TextUtils.isEmpty(password)) {
      passwordError = strings.get(R.string.password_is_required);
      valid = false;
    }

    for (Agreement agreement : agreements) {
      // An agreement marked obligatory but missing from the chosen ids gets its own error under
      // its id, so the form can mark that one item.
      if (agreement.isObligatory() && !agreementIds.contains(agreement.getId())) {
        agreementsErrors.put(agreement.getId(), strings.get(R.string.agreement_is_obligatory));
        valid = false;
      }
    }

    return valid;
  }

  @Background
  @SupposeUiThread
  protected void registerImpl(RegisterRequest registerRequest) {
    try {
      client.getApi().register(registerRequest);
      onRegistered();
    } catch (ApiException e) {
      Timber.i("ERROR\n" + e.toString());
      onRegisterFailed(e);
    }
  }

  public void loadAgreements() {
    // A call while a load is running is ignored; the running load still delivers its result.
    if (loadingAgreements) return;
    loadingAgreements = true;
    agreementsError = null;
    loadingAgreementsInBkg();
  }

  public void loadAgreementsIfNeeded() {
    // Only the list size is checked, so after a failed load the list is still empty and the next
    // call tries again.
    if (agreements.size() == 0) {
      loadAgreements();
    }
  }

  public boolean hasAgreementsError() {
    return !TextUtils.isEmpty(agreementsError);
  }

  @Background
  protected void loadingAgreementsInBkg() {
    try {
      updateAgreements(client.getApi().loadAgreements());
    } catch (ApiException e) {
      loadAgreementsFailed(e);
    }
  }

  @UiThread
  protected void loadAgreementsFailed(ApiException e) {
    loadingAgreements = false;
    agreementsError = getErrorText(e);
    notifyChanged();
  }

  @UiThread
  protected void updateAgreements(List<Agreement> agreements) {
    // The list and the map are rebuilt from the same input so that getAgreement and
    // getAgreementById stay consistent.
    this.agreements.clear();
    this.agreements.addAll(agreements);

    agreementMap.clear();
    for (Agreement agreement : agreements) {
      agreementMap.put(agreement.getId(), agreement);
    }

    loadingAgreements = false;
    notifyChanged();
  }

  final Map<Integer,Agreement> agreementMap = Maps.newHashMap();

  public Agreement getAgreementById(int agreementId) {
    return agreementMap.get(agreementId);
  }

  @UiThread
  void onRegisterFailed(ApiException e) {
    loading = false;
    if (e.getType() == ApiException.Type.Server) {
      // This check is chained to the ones below, so an existing-email reply sets only the
      // login error.
      if ("subscriber.with.email.exists".equals(e.getMessage())) {
        loginError = strings.get(R.string.subscriber_already_exists);
      } else if ("not.all.obligatory.agreements.accepted".equals(e.getMessage())) {
        error = strings.get(R.string.agreements_not_accepted);
      } else if (e.hasErrors()) {
        // Password and email field errors are checked independently, so one reply can set both.
        if (e.hasErrorsFor("password") && e.getErrorsFor("password").contains("{invalid.password.message}")) {
          passwordError = strings.get(R.string.bad_password);
        }
        if (e.hasErrorsFor("email") && e.getErrorsFor("email").contains("not a well-formed email address")) {
          loginError = strings.get(R.string.not_well_formed_email);
        }
        // The general error is used only when neither field-level match applied, so the reply is
        // never shown twice.
        if (!hasPasswordError() && !hasLoginError()) {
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
  void onRegistered() {
    Timber.i("registered!");
    loading = false;
    registered = true;
    notifyChanged();
  }

  /**
   * Covers only the general error; login and password errors have their own checks.
   */
  public boolean hasError() {
    return !TextUtils.isEmpty(error);
  }

  public boolean hasPasswordError() {
    return !TextUtils.isEmpty(passwordError);
  }

  public boolean hasLoginError() {
    return !TextUtils.isEmpty(loginError);
  }

  public void clear() {
    registered = false;
    clearErrorsNoUpdate();
    notifyChanged();
  }

  public void reset() {
    // Emptying the list makes the next loadAgreementsIfNeeded call fetch again.
    agreements.clear();
    clear();
  }

  public void clearErrorsNoUpdate() {
    error = null;
    loginError = null;
    passwordError = null;
    agreementsErrors.clear();
  }

  /**
   * Unauthorized and Network each get their own message, and every other type, including Server,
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
