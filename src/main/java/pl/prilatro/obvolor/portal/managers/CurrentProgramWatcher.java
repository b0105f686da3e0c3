/*
 * Tracks which programme is airing now on one live channel and keeps its display title up to date.
 * startWatching sets the channel, and updateCurrentProgram sends a background request for the
 * programme at server time plus any player offset. The reply comes back on the UI thread, where a
 * request counter and the channel id discard replies to stale requests. Each result, or each
 * error, posts Changed on the event bus and schedules the next lookup through the Handler. The
 * next lookup runs when the current programme ends, after a minute when nothing is airing, or
 * after five seconds on error.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.text.format.DateUtils;

import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class CurrentProgramWatcher
{

    @Bean protected RestClient client;
    @Bean protected Strings strings;
    @Bean protected CurrentTimeProvider currentTimeProvider;
    @Bean protected EventBus bus;
    /**
     * Null means nothing is being watched; updates and replies are ignored in that state.
     */
    private Integer liveId;

    private String title;
    private boolean loading;

    /**
     * Created when the singleton is constructed, so the reload Runnable runs on that thread's
     * looper.
     */
    final Handler handler = new Handler();
    /**
     * Incremented for every new request and on stop, so only the reply that carries the latest
     * value is applied.
     */
    private long requestId = 0L;
    /**
     * Offset in milliseconds between the player's position and the provider's current time; zero
     * means the live edge.
     */
    private long timeDeviation = 0L;

    final Runnable reloader = new Runnable() {
        @Override
        public void run() {
            updateCurrentProgram();
        }
    };

    public String getTitle() {
        return title;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Passing null returns the lookup to live time. Example: the player reports 12:00:05 while the
     * provider reads 12:00:00, so the deviation is +5000 and later lookups use a time 5 s ahead.
     */
    public void setCurrentTime(Long time) {
        if (liveId == null) {
            return;
        }
        log("set current time " + time);
        if (time == null) {
            timeDeviation = 0L;
        }
        else {
            log("player time = " + new Date(time));
            timeDeviation = time - currentTimeProvider.currentTimeMillis();
        }
        log("deviation = " + timeDeviation);
        updateCurrentProgram();
    }

    /**
     * Resets the offset and title and cancels any pending reload before the first lookup, so
     * nothing left over from the previous channel runs.
     */
    public void startWatching(int liveId) {
        timeDeviation = 0L;
        this.liveId = liveId;
        title = null;
        cancelReload();
        updateCurrentProgram();
    }

    private void updateCurrentProgram() {
        // The counter is raised even when no channel is set, which makes any reply still in flight
        // stale.
        requestId++;
        if (liveId != null) {
            loading = true;
            notifyChanged();
            updateCurrentProgramInBkg(currentTimeProvider.currentTimeMillis() + timeDeviation, liveId, requestId);
        }
    }

    public void stopWatching() {
        liveId = null;
        // Raising the counter here makes replies that arrive after stopping fail isCurrentRequest.
        ++requestId;
        cancelReload();
        loading = false;
        notifyChanged();
    }

    @Background
    protected void updateCurrentProgramInBkg(long startTime, int id, long requestId) {
        try {
            log("load for time " + new Date(startTime));
            // The same time is used as the start and end of the range, so the response holds the
            // programme covering that moment.
            Epgs epgs = client.getApi().getSingleEpg(startTime, startTime, id);
            onReqSuccess(epgs, id, requestId);
        }catch (ApiException e){
            onReqError(e, id, requestId);
        }
    }

    @UiThread
    protected void onReqError(ApiException e, int liveId, long requestId) {
        if (!isCurrentRequest(liveId, requestId)) {
            return;
        }
        loading = false;
        notifyChanged();
        // Errors retry after five seconds, for as long as the channel is still watched.
        scheduleReload(5000L);
    }

    private void scheduleReload(long delay) {
        log("reload in " + delay);
        // Only one reload is ever pending; a new schedule replaces the old one.
        cancelReload();
        handler.postDelayed(reloader, delay);
    }

    private void log(String s) {
        Timber.i("CPWatcher: " + s);
    }

    private void cancelReload() {
        handler.removeCallbacks(reloader);
    }

    @UiThread
    protected void onReqSuccess(Epgs epgs, int liveId, long requestId) {
        if (!isCurrentRequest(liveId, requestId)) {
            return;
        }
        EpgProgram currentProgram = null;
        // Only the first programme of the first channel in the response is used; an empty response
        // counts as no programme.
        if (!epgs.getLives().isEmpty() && epgs.getLives().get(0).countPrograms() > 0) {
            currentProgram = epgs.getLives().get(0).getEpgProgrammes().get(0);
        }
        if (currentProgram == null) {
            title = strings.get(R.string.no_program);
            scheduleReload(DateUtils.MINUTE_IN_MILLIS);
        }
        else {
            title = strings.timeRangeAndTitle(currentProgram);
            // Reloads when the programme ends. Example: it ends at 10:30:00 and the adjusted time
            // is 10:29:40, so the delay is 20000 ms.
            scheduleReload(currentProgram.getTill().getTime() - (currentTimeProvider.currentTimeMillis() + timeDeviation));
        }
        loading = false;
        notifyChanged();
        log("Title " + title);
    }

    /**
     * A reply counts only if a channel is still watched, it is the same channel, and no newer
     * request has been issued since.
     */
    private boolean isCurrentRequest(int liveId, long requestId) {
        if (this.liveId == null) {
            return false;
        }
        else if (liveId != this.liveId) {
            return false;
        }
        else {
            return requestId == this.requestId;
        }
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    public class Changed {
    }
}
