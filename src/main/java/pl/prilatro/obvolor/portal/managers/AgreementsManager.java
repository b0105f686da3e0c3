/*
 * Keeps the consents offered to the user and which of them are checked, and syncs both with the
 * server. loadAgreements fetches the list in the background, and the main-thread
 * updateAgreements(List) replaces the list and the id map and pre-checks items. check and uncheck
 * edit only the local set until updateAgreements() snapshots every item's state and sends it.
 * Results arrive as Changed events plus a read-once info message.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.CheckedAgreements;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

/**
 * Dostępne zgody.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AgreementsManager {

  final List<Agreement> agreements = Lists.newArrayList();
  /**
   * Id-to-agreement index, rebuilt together with the list on every successful load.
   */
  final Map<Integer, Agreement> agreementMap = Maps.newHashMap();
  /**
   * Holds ids only, so checking the same id twice or unchecking an absent id changes nothing.
   */
  private Set<Integer> checkedAgreements = Sets.newHashSet();

  @Bean
  protected RestClient client;
  @Bean
  protected ErrorManager errorManager;
  @Bean
  protected EventBus bus;
  @Bean
  protected Strings strings;

  protected boolean loading;
  private String info;

  public boolean isLoading() {
    return loading;
  }

  public int countAgreements() {
    return agreements.size();
  }

  public Agreement getAgreement(int index) {
    return agreements.get(index);
  }

  public boolean isChecked(int id) {
    return checkedAgreements.contains(id);
  }

  public void check(int id) {
    checkedAgreements.add(id);
  }

  public void uncheck(int id) {
    checkedAgreements.remove(id);
  }

  public void updateAgreements() {
    // A second send while busy throws, unlike loadAgreements, which silently returns.
    if (loading) throw new RuntimeException("already loading");
    loading = true;
    info = null;
    notifyChanged();
    // The snapshot is built on the caller's thread, so later check or uncheck calls do not change
    // what is sent.
    CheckedAgreements toSend = new CheckedAgreements();
    for (Agreement ag : agreements) {
      toSend.add(ag.getId(), isChecked(ag.getId()));
    }
    updateInBkg(toSend);
  }

  @Background
  protected void updateInBkg(CheckedAgreements toSend) {
    try {
      try {
        // The send waits 5000 ms first; an interrupt only prints the stack trace, and the request
        // still goes out.
        Thread.sleep(5000);

      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      log("sending: " + toSend.toString());
      client.getApi().updateAgreements(toSend);
      onUpdated();
    } catch (ApiException e) {
      onUpdateError(e);
    }
  }

  public boolean hasInfo() {
    return !TextUtils.isEmpty(info);
  }

  public String getInfo() {
    // The message is cleared when read, so a second call returns null until a new result sets it.
    String str = info;
    info = null;
    return str;
  }

  @UiThread
  protected void onUpdateError(ApiException e) {
    loading = false;
    // This server error code gets its own info text; because info is then set, the generic
    // errorManager report below is skipped.
    if ("can.not.change.obligatory.agreement".equals(e.getMessage())) {
      info = "Nie wszysktie wymagane zgody zostały zaznaczone";
    }
    notifyChanged();
    if (!hasInfo()) {
      errorManager.onError(this, e, "Nie udało się zapisać zgód", null);
    }
  }

  private void log(String msg) {
    Timber.i("AGRMAN " + msg);
  }

  @UiThread
  protected void onUpdated() {
    loading = false;
    info = "Zgody zostały zapisane";
    notifyChanged();
  }

  private void notifyChanged() {
    bus.post(new Changed());
  }

  public void loadAgreements() {
    if (loading) return;
    agreements.clear();
    loading = true;
    info = null;
    loadingAgreementsInBkg();
  }

  /**
   * An empty server list also counts as not loaded, so each call fetches again.
   */
  public void loadAgreementsIfNeeded() {
    if (agreements.size() != 0) return;
    loadAgreements();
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
    loading = false;
    notifyChanged();
    errorManager.onError(this, e, strings.get(R.string.cant_load_data),
        new ErrorManager.ErrorRetry() {
          @Override
          public void retry() {
            loadAgreements();
          }
        });
  }

  @UiThread
  protected void updateAgreements(List<Agreement> loadedAgreements) {
    agreements.clear();
    agreements.addAll(loadedAgreements);

    // Earlier user choices are discarded; checks restart from obligatory items and those whose
    // isValue is true.
    checkedAgreements.clear();
    agreementMap.clear();
    for (Agreement a : loadedAgreements) {
      agreementMap.put(a.getId(), a);
      if (a.isObligatory() || a.isValue()) {
        checkedAgreements.add(a.getId());
      }
    }

    loading = false;
    notifyChanged();

  }

  public class Changed {
  }

  public void reset() {
    // Only the list is cleared; the checked set and the id map keep their old entries until the
    // next load replaces them.
    agreements.clear();
  }
}
