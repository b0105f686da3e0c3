/*
 * Keeps the server HTTP session alive while the user is logged in by pinging it on a main-thread
 * Handler timer. start() and stop() switch the keeper on and off, and login changes from the event
 * bus reschedule or cancel the ping. Each ping runs on a background thread. The success or failure
 * handler then runs on the UI thread: it stores the server's session expiry, syncs the clock and
 * schedules the next ping at half the remaining time. Non-auth failures retry after 2 seconds up
 * to a limit, while an Unauthorized error forces a logout.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class HttpSessionKeeper implements Runnable {
    private static final long MINUTES_5 = 5 * 60 * 1000L;

    /**
     * Created on construction, so it is bound to the looper of the constructing thread. Because
     * this class is itself the posted Runnable, removeCallbacks(this) drops whatever ping is
     * pending.
     */
    final Handler handler = new Handler();

    @Bean
    protected MmLoginManager loginManager;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    protected RestClient client;

    @Bean
    protected EventBus bus;

    /**
     * Counts failed pings in a row that were not Unauthorized; only a successful ping resets it,
     * stop() and start() do not.
     */
    private int failCounter;
    /**
     * Set by start() and stop(); checked before any reschedule after a login event or a background
     * result, so a stopped keeper stays idle.
     */
    private boolean isActive;
    /**
     * Server-reported expiry on the same millisecond scale as currentTimeProvider; 0 means
     * unknown, which makes the time left negative.
     */
    long sessionValidTill = 0L;

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        log("login status changed to: " + loginManager.isLoggedIn());
        if (!isActive) {
            log("not active, no action after background op");
            return;
        }
        if (loginManager.isLoggedIn()) {
            // Forgetting the old expiry makes the time left negative, so the next ping fires after
            // the 2-second fallback and fetches the new session's expiry.
            sessionValidTill = 0L;
            scheduleNextPing(getSessionTimeLeft());
        } else {
            cancelPing();
        }
    }

    /**
     * Negative once the session has expired or its expiry is unknown.
     */
    private long getSessionTimeLeft() {
        return sessionValidTill - (currentTimeProvider.currentTimeMillis());
    }

    public void start() {
        // Marked active even when logged out, so a later login event can still schedule the first
        // ping.
        isActive = true;
        if (!loginManager.isLoggedIn()) {
            log("not logged in, quit");
            return;
        }
        log("time left: " + getSessionTimeLeft());
        scheduleNextPing();
    }

    private void scheduleNextPing() {
        long realTimeLeft = getSessionTimeLeft();
        scheduleNextPing(realTimeLeft);
    }

    private void scheduleNextPing(long realTimeLeft) {
        log("real time left: " + realTimeLeft);
        // Pings at the midpoint of the remaining time: 600000 ms left gives a 300000 ms delay, and
        // the next success halves the fresh value again. Zero left gives zero delay, so the ping
        // fires at once.
        long pingDelay = realTimeLeft / 2L;
        log("dest time left: " + pingDelay);
        if (pingDelay < 0L) {
            pingDelay = 2000L;
        }
        // Cancelling first keeps at most one ping queued on the handler.
        cancelPing();
        log("schedule in " + pingDelay);
        handler.postDelayed(this, pingDelay);
    }

    private void cancelPing() {
        log("cancel ping");
        handler.removeCallbacks(this);
    }

    private void log(String message) {
        Timber.i("HTTPSESKEEP " + message);
    }

    public void stop() {
        log("stop called");
        isActive = false;
        cancelPing();
    }

    @Override
    public void run() {
        // Runs on the handler's thread; the subclass override of pingSession moves the network
        // call to a background thread.
        pingSession();
    }

    @Background
    protected void pingSession() {
        try {
            // Blocking network call. An ApiException goes to onPingFailed; any other throwable
            // leaves this method.
            HttpSessionPingResponse response = client.getApi().pingHttpSession("");
            log("session pinged: " + response);
            onPingSuccess(response.getNow(), response.getTill());

        } catch (ApiException e) {
            onPingFailed(e);
        }
    }

    @UiThread
    protected void onPingFailed(ApiException e) {
        log("session ping failed " + e.getType());
        if (e.getType() == ApiException.Type.Unauthorized) {
            log("unauth, cancel ops");
            // No reschedule here; the keeper stays quiet until login state or start() changes it.
            loginManager.forceLogout();
        } else {
            failCounter++;
            // Retries every 2 seconds while the count is 1, 2 or 3, so the fourth failure in a row
            // stops pinging until a success resets the count.
            if (failCounter < 4 && isActive) {
                scheduleNextPing(2000L);
            }
        }
    }

    @UiThread
    protected void onPingSuccess(long now, long sessionValidTill) {
        this.sessionValidTill = sessionValidTill;
        // The server's own "now" corrects the local clock used for later time-left calculations.
        currentTimeProvider.updateServerTime(new Date(now));
        failCounter = 0;
        if (isActive) {
            scheduleNextPing();
        }
    }
}
