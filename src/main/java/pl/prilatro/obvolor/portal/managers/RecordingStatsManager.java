/*
 * Fetches recording statistics and posts a Changed event on the event bus whenever the loading
 * flag or the stored stats change. load() bumps requestId and starts a background fetch tagged
 * with that id. The UI-thread callbacks drop any reply whose id is no longer current, so only the
 * newest request can update state.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.RecordingsStats;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean(scope = EBean.Scope.Singleton)
public class RecordingStatsManager {

  @Bean protected RestClient client;
  @Bean protected ErrorManager errorManager;
  @Bean protected EventBus bus;
  /**
   * Incremented on each load(). For example, two quick loads give ids 1 and 2, and a late reply
   * tagged 1 is then ignored.
   */
  private long requestId;
  private boolean loading;
  private RecordingsStats stats;

  public boolean isLoading() {
    return loading;
  }

  public RecordingsStats getStats() {
    return stats;
  }

  public void load() {
    ++requestId;
    loading = true;
    notifyChanged();
    startInBkg(requestId);
  }

  @Background
  protected void startInBkg(long requestId) {
    try {
      final RecordingsStats recordingsStats = client.getApi().getRecordingsStats();
      onSuccess(recordingsStats, requestId);
    } catch (ApiException e) {
      onError(e, requestId);
    }
  }

  @UiThread
  protected void onError(ApiException e, long callId) {
    // A failure keeps the previous stats and clears only the loading flag, so getStats may still
    // return older data.
    if (this.requestId != callId) return;
    loading = false;
    notifyChanged();
  }

  public boolean hasStats() {
    return stats != null;
  }

  @UiThread
  protected void onSuccess(RecordingsStats stats, long callId) {
    if (this.requestId != callId) return;
    // Applies a reply only while the request is still pending, so the same success cannot be
    // stored twice.
    if (!loading) return;
    loading = false;
    this.stats = stats;
    notifyChanged();
  }

  @SupposeUiThread
  protected void notifyChanged() {
    bus.post(new Changed());
  }

  public class Changed {
  }
}
