/*
 * Keeps one server-side video session alive by pinging it on a Handler schedule, and closes it
 * when the session is replaced or stopped. startKeepingAlive closes any earlier session and posts
 * this Runnable. run() starts a background ping. A successful ping sets the next delay to half of
 * the remaining time. A failed ping retries every 10 s up to a limit, and a 403 posts
 * AccessDenied. currentVideoSessionId and failCounter are shared by these steps, and the
 * Handler-side callbacks change them.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.VideoSessionPingResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class VideoSessionKeeper implements Runnable {

    @Bean
    protected RestClient restClient;

    @Bean
    protected EventBus bus;

    /**
     * A Handler built with no Looper binds to the Looper of the thread that creates this instance,
     * and scheduled pings run there.
     */
    final Handler handler = new Handler();

    private String currentVideoSessionId;

    /**
     * Counts non-403 ping failures in a row. It is reset by a new session and by each successful
     * ping.
     */
    private int failCounter;

    public void startKeepingAlive(String videoSessionId, long pingInMills) {
        // Only one session is kept, so the old one is closed on the server before switching.
        if (hasVideoSession()) {
            closeCurrentVideoSession();
        }
        failCounter = 0;
        currentVideoSessionId = videoSessionId;
        scheduleSessionPing(pingInMills);
    }

    private void scheduleSessionPing(long delay) {
        // Removes any pending post of this Runnable, so at most one ping is ever scheduled.
        cancelPing();
        log("Schedule ping in " + delay);
        handler.postDelayed(this, delay);
    }

    private void cancelPing() {
        handler.removeCallbacks(this);
    }

    private void closeCurrentVideoSession() {
        cancelPing();
        if (!hasVideoSession()) {
            return;
        }
        // The id is passed before the field is cleared, so the background close targets the old
        // session.
        closeInBkg(currentVideoSessionId);
        currentVideoSessionId = null;
    }

    @Background
    public void closeInBkg(String sessionId) {
        try {
            restClient.getApi().removeVideoSession(sessionId);
            log("session closed: " + sessionId);
        } catch (ApiException e) {
            // Failure is only logged
            log("session close failed: " + sessionId);
        }
    }

    private void log(String msg) {
        Timber.i("VSKEEPER " + msg);
    }

    private boolean hasVideoSession() {
        // Treats both null and the empty string as having no session.
        return !TextUtils.isEmpty(currentVideoSessionId);
    }

    @Override
    public void run() {
        log("called to ping session " + currentVideoSessionId);
        // A local copy keeps the null check and the ping on the same id.
        String sessionId = currentVideoSessionId;
        if (sessionId != null) {
            pingSession(sessionId);
        }
    }

    @Background
    protected void pingSession(final String sessionId) {
        try {
            VideoSessionPingResponse videoSessionPing = restClient.getApi().pingVideoSession(sessionId, "");
            log("session pinged: " + videoSessionPing);
            // Example: till 100000 and now 40000 give a next ping in 30000, half of the 60000
            // left.
            onPingSuccess((videoSessionPing.getTill() - videoSessionPing.getNow()) / 2);
        } catch (final ApiException e) {
            log("session ping failed: " + currentVideoSessionId);
            // A failure is applied only if its session is still the current one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sessionId.equals(currentVideoSessionId)) {
                        onPingFailed(e);
                    }
                }
            });
        }
    }

    @UiThread
    protected void onPingFailed(ApiException e) {
        // A null code counts as an ordinary failure. A 403 stops pinging, but it does not close
        // the session or clear its id.
        if (e.getCode() != null && 403 == e.getCode().intValue()) {
            bus.post(new AccessDenied(currentVideoSessionId));
            cancelPing();
        } else {
            // Something wrong, try again
            failCounter++;
            // Try ping session 5 times then stop
            if (failCounter < 5) {
                // Failures 1 to 4 each schedule a retry in 10000 ms. The fifth leaves nothing
                // scheduled.
                scheduleSessionPing(10000);
            }
        }
    }

    @UiThread
    protected void onPingSuccess(long nextPingDelayMs) {
        // Resetting here means the limit counts only failures in a row.
        failCounter = 0;
        scheduleSessionPing(nextPingDelayMs);
    }

    public void stop() {
        log("stop called");
        // A ping already in flight may still reschedule, but run() then finds a null id and pings
        // nothing.
        closeCurrentVideoSession();
    }

    /**
     * Tells listeners which session the server refused.
     */
    public class AccessDenied {

        private String currentVideoSessionId;

        public AccessDenied(String currentVideoSessionId) {
            this.currentVideoSessionId = currentVideoSessionId;
        }

        public String getCurrentVideoSessionId() {
            return currentVideoSessionId;
        }
    }
}
