/*
 * Keeps the app's mobile sign-in state. A device is paired once with a PIN, which stores a uid
 * pair and the device id in preferences; each later login proves that pairing through a challenge
 * exchange before opening a session on the main REST client. Public calls run on the UI thread,
 * while network steps run in background methods whose on* callbacks return to the UI thread to
 * update loading, loggedIn and error and post StateChanged or LoginStatusChanged on the bus. A
 * Handler renews the session before SESSION_TIMEOUT runs out, and callers hit by Unauthorized
 * errors can queue a RetryRunner that the next login outcome resumes or cancels.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.GenerateMobileCodeResponse;
import pl.prilatro.obvolor.portal.models.GenerateUidResponse;
import pl.prilatro.obvolor.portal.models.MmLoginRequest;
import pl.prilatro.obvolor.portal.models.MmLoginResponse;
import pl.prilatro.obvolor.portal.models.MobileAuthResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.MmRestClient;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

/**
 * Singleton scope: every caller gets the one instance from MmLoginManager_.getInstance_, so these
 * fields are app-wide state.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MmLoginManager {

    /**
     * Session lifetime counted from loggedInTime: 29 minutes, or 1,740,000 ms. Once it passes,
     * isLoggedIn is false, and the keep-alive timer is set to fire at that point.
     */
    private static final long SESSION_TIMEOUT = 29 * 60 * 1000;

    /**
     * Runs keepSessionRunnable; a Handler built with no arguments is bound to the looper of the
     * thread that constructs this singleton.
     */
    final Handler handler = new Handler();

    /**
     * Callers waiting on a login. On success each gets doRetry, on failure or lost pairing each
     * gets cancelRetry, and then the set is emptied. The same runner object is held only once.
     */
    private final Set<RetryRunner> retryRunners = Sets.newHashSet();

    /**
     * UI message from the last failed pair or login; null or empty means no error. reset clears
     * it.
     */
    private String error;
    /**
     * Cache for getDeviceId; null until first asked.
     */
    private String deviceId = null;
    private String login = "";
    private String email = "";
    /**
     * True while a pair or login request is out. pairDevice and login(boolean) fail an assertion
     * if it is set; the other entry points just return.
     */
    private boolean loading;
    /**
     * The flag from the last outcome only; isLoggedIn also needs pairing and unexpired time since
     * loggedInTime.
     */
    private boolean loggedIn = false;
    private long loggedInTime;

    @RootContext
    protected Context context;

    @SystemService
    protected TelephonyManager telephonyManager;
    @Bean
    protected RestClient restClient;
    @Bean
    protected MmRestClient mmRestClient;
    @Bean
    protected Strings strings;
    @Bean
    protected SubscriberDetailManager subscriberDetailManager;
    @Bean
    protected ParentPinManager parentPinManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected AppStateController appStateController;
    @Bean
    protected SeriesDetailsManager seriesDetailsManager;
    @Bean
    protected ProductDetailsManager productDetailsManager;
    @Bean
    ToastUtils toastUtils;
    @Pref
    protected PreferencesManager_ preferencesManager;

    /**
     * Product whose details are reloaded after a first or user-started login; null means none.
     * isProductToReloadMovie picks the movie or the series manager.
     */
    Integer productToReload;
    boolean isProductToReloadMovie;

    public String getError() {
        return error;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public boolean isLoading() {
        return loading;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Runs once the fields are set, so bus exists. Registering is what lets onEvent receive
     * SubscriberDetailManager.Changed.
     */
    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    /**
     * Work that failed as Unauthorized. tryRetry queues it through login(retry), and a later login
     * outcome calls one of its methods.
     */
    public interface RetryRunner {
        void doRetry();

        void cancelRetry();
    }

    /**
     * When subscriber details are present, their role names replace the stored roles that isTester
     * reads, and listeners get StateChanged. Events that come without details are ignored.
     */
    @Subscribe
    public void onEvent(SubscriberDetailManager.Changed event) {
        if (subscriberDetailManager.hasDetails()) {
            saveRoles(subscriberDetailManager.getSubscriberDetail().getRoleNames());
            notifyChanged();
        }
    }

    /**
     * True means the error was Unauthorized on a paired device and login(retry) now owns the
     * runner. False means the caller must handle the error itself. While offline, login(retry)
     * returns before storing the runner, so neither callback follows.
     */
    @SupposeUiThread
    public boolean tryRetry(ApiException e, RetryRunner retry) {
        if (e.getType() == ApiException.Type.Unauthorized && isPaired()) {
            login(retry);
            return true;
        }
        return false;
    }

    public void setProductToReload(int product, boolean isMovie) {
        productToReload = product;
        isProductToReloadMovie = isMovie;
    }

    public void clearProductToReload() {
        productToReload = null;
    }

    /**
     * Called only from onLoginSuccess. The product stays set until clearProductToReload, so every
     * later qualifying login reloads it again.
     */
    private void reloadLastProductIfNeeded() {
        if (productToReload == null) {
            return;
        }
        if (isProductToReloadMovie) {
            productDetailsManager.loadDetails(productToReload);
        } else {
            seriesDetailsManager.loadDetails(productToReload);
        }
    }

    /**
     * Posted whenever loading, error or the login data change.
     */
    public class StateChanged {

    }

    /**
     * Posted on logout, on a server-side rejection, and when a first or user-started login
     * succeeds.
     */
    public class LoginStatusChanged {

    }

    /**
     * Removes any pending post of the runnable; does nothing when none is pending.
     */
    public void stopKeepingSessionAlive() {
        log("stop keeping session alive");
        handler.removeCallbacks(keepSessionRunnable);
    }

    /**
     * Milliseconds left in the session. Example: a login 10 minutes ago gives 1,740,000 − 600,000
     * = 1,140,000. The result turns negative after expiry, and after a failed login reset
     * loggedInTime to 0 it is hugely negative.
     */
    private long getSessionLiveTime() {
        return SESSION_TIMEOUT - (System.currentTimeMillis() - loggedInTime);
    }

    /**
     * Clears any pending renewal first, so at most one is posted, then schedules
     * keepSessionRunnable for the moment of expiry. If the session has already expired,
     * renewSessionIfPossible tries a login at once, but it skips that while loading, while
     * unpaired or while still logged in.
     */
    public void startKeepingSessionAlive() {
        stopKeepingSessionAlive();

        long liveTime = getSessionLiveTime();
        log("Session live time " + liveTime);

        if (liveTime > 0) {
            log("Post renew session in " + liveTime / 1000 + "s");
            handler.postDelayed(keepSessionRunnable, liveTime);
        } else {
            log("Session inactive, cant post renew, renewing now");
            renewSessionIfPossible();
        }
    }

    /**
     * Ends the session locally without posting events. It asks the server to log out only if a
     * session is live, wipes the stored uids, roles and login so the device is no longer paired,
     * replaces the REST client instance and stops renewals. The stored deviceId and the loggedOut
     * flag are kept.
     */
    public void forceLogoutDontNotify() {
        if (isLoggedIn()) {
            logout(restClient);
        }
        clearSavedData();
        restClient.createNewInstance();
        stopKeepingSessionAlive();
        loggedIn = false;
        loading = false;
    }

    /**
     * Runs on a background thread. ApiException is swallowed, so a failed server logout still
     * leaves the local logout in place.
     */
    @Background
    protected void logout(RestClient restClient) {
        try {
            restClient.getApi().logout(0);
            log("logged out succ");
        } catch (ApiException e) {
        }
    }

    /**
     * Like logout() but the persisted loggedOut flag is not touched, so wasLoggedOut keeps its old
     * value.
     */
    public void forceLogout() {
        forceLogoutDontNotify();
        notifyChanged();
        notifyLoginStatusChanged();
    }

    /**
     * User logout: stores loggedOut for wasLoggedOut and then posts both events.
     */
    public void logout() {
        forceLogoutDontNotify();
        setLoggedOut(true);
        notifyChanged();
        notifyLoginStatusChanged();
    }

    /**
     * Null when no user id has been stored.
     */
    public Integer getUserId() {
        if (preferencesManager.userId().exists()) {
            return preferencesManager.userId().get();
        }

        return null;
    }

    /**
     * Does nothing while logged in or while a login is running. A paired device logs in silently;
     * an unpaired one asks MainActivity over the bus to show the login screen.
     */
    public void ensureLoggedIn() {
        if (isLoggedIn()) {
            return;
        }

        if (isLoading()) {
            return;
        }

        if (isPaired()) {
            login(false);
        } else {
            bus.post(new MainActivity.ShowLoginScreen());
        }
    }

    /**
     * Marks the session dead after the server rejected it but keeps the pairing, so isLoggedIn
     * turns false and the next ensureLoggedIn or tryRetry can log in again.
     */
    public void onUnauthorizedErrorReceived() {
        log("setting fake logout flag!");
        loggedIn = false;
        notifyLoginStatusChanged();
    }

    /**
     * Fires at expiry. renewSession starts a login, then startKeepingSessionAlive reschedules;
     * while that login is loading, the rescheduled renew does nothing, and onLoginSuccess later
     * resets loggedInTime and posts a fresh timer.
     */
    final Runnable keepSessionRunnable = new Runnable() {
        @Override
        public void run() {
            log("session is expiring, renew!");
            renewSession();
            startKeepingSessionAlive();
        }
    };

    /**
     * Both stored uids must be non-blank after trimming, and the device id saved at pairing must
     * match the current one. If the device id changes, the device counts as unpaired.
     */
    public boolean isPaired() {
        return !TextUtils.isEmpty(preferencesManager.bokUid().getOr("").trim())
                && !TextUtils.isEmpty(preferencesManager.bokUidPub().getOr("").trim())
                && getDeviceId().equals(preferencesManager.deviceId().get());
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes. %064x pads with leading zeros because BigInteger drops
     * leading zero bytes: a digest starting with byte 0x00 would otherwise give 62 characters
     * instead of 64.
     */
    private String getHash(String string) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            digest.update(string.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }

    private void log(String msg) {
        Timber.i("MMLM: " + msg);
    }

    /**
     * Must not be called while loading. Any old pairing is wiped first. pairDeviceInBkg returns at
     * once, so loading stays true until onPairSuccess or onPairFailed clears it.
     */
    @SupposeUiThread
    public void pairDevice(String pin) {

        if (loading) {
            Assert.fail("busy!");
        }

        if (isPaired()) {
            clearSavedData();
        }

        log("pair device");

        loading = true;
        error = null;

        notifyChanged();

        pairDeviceInBkg(pin, getDeviceId());
    }

    /**
     * After this isPaired is false; the deviceId and loggedOut preferences are not touched.
     */
    private void clearSavedData() {
        preferencesManager.bokUid().remove();
        preferencesManager.bokUidPub().remove();
        preferencesManager.role().remove();
        preferencesManager.login().remove();
    }

    /**
     * Each view is shown only when its text is non-empty; otherwise it is GONE, so it takes no
     * space.
     */
    public static void hideEmptyViews(TextView view, TextView otherView) {
        view.setVisibility(TextUtils.isEmpty(view.getText().toString()) ? View.GONE : View.VISIBLE);
        otherView.setVisibility(TextUtils.isEmpty(otherView.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Resolved once and then cached. The id stored at pairing wins; otherwise
     * AndroidUtils.getDeviceId is used. A value of fifteen zeros is also replaced by the
     * AndroidUtils id.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = preferencesManager.deviceId().getOr(null);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = AndroidUtils.getDeviceId(context);
                log("using android device id as deviceId: " + deviceId);
            } else {
                log("using imei as deviceId: " + deviceId);
            }

            if ("000000000000000".equals(deviceId)) {
                deviceId = AndroidUtils.getDeviceId(context);
            }

            log("final deviceId: " + deviceId);
        }
        return deviceId;
    }

    /**
     * Trades the PIN and device id for the uid pair. Any exception, not only ApiException, counts
     * as a failed pairing.
     */
    @Background
    protected void pairDeviceInBkg(String pin, String deviceId) {
        try {
            log("pair: deviceId=" + deviceId);
            GenerateUidResponse result = mmRestClient.getApi().generateUid(deviceId, pin);

            log("GenerateUidResponse received");

            onPairSuccess(result.getUid(), result.getUidPub(), deviceId);
        } catch (Exception e) {
            e.printStackTrace();
            onPairFailed();
        }
    }

    /**
     * Handshake: generateMobileCode gives a challenge and a commid for the public uid; SHA-256 of
     * challenge followed by the private uid is sent to mobileAuth; the returned pong goes with
     * device data to loginWithMmEbok on the main client. userRequest also serves as clearUids, so
     * a failed user-started login unpairs the device while a background renewal keeps the uids.
     */
    @Background
    protected void loginInBkg(String uid, String uidPub, String deviceId, boolean userRequest, String clientId, String appVersion) {
        GenerateMobileCodeResponse mobileCodeResponse = null;
        MobileAuthResponse authResponse;
        try {
            mobileCodeResponse = mmRestClient.getApi().generateMobileCode(uidPub, clientId);

            log("GenerateMobileCodeResponse: " + mobileCodeResponse.toString());
            log("getChallenge: " + mobileCodeResponse.getChallenge());

            String hashedUid = getHash(mobileCodeResponse.getChallenge() + uid);
            authResponse = mmRestClient.getApi().mobileAuth(mobileCodeResponse.getCommid(), hashedUid);

            log("authResponse: " + authResponse.getPong());

            // The capitalized manufacturer fills the maker field and is also used to format the
            // agent string.
            String maker = strings.toFirstLetterUpperCase(android.os.Build.MANUFACTURER);
            String agent = strings.formatModel(Build.MODEL, maker);

            // The request's uid field carries the device id, not the private uid passed in.
            MmLoginRequest request = MmLoginRequest.builder()
                    .pong(authResponse.getPong())
                    .agent(agent)
                    .os("Android")
                    .uid(getDeviceId())
                    .maker(maker)
                    .appVersion(appVersion)
                    .osVersion(android.os.Build.VERSION.RELEASE)
                    .build();

            log("logging in with pong...");

            MmLoginResponse loginResponse = restClient.getApi().loginWithMmEbok(request);

            onLoginSuccess(loginResponse, userRequest);

        } catch (ApiException e) {
            // API errors keep the exception so onLoginFailed can pick the session-limit message;
            // any other exception gets the generic message.
            onLoginFailed(e, userRequest);
        } catch (Exception e) {
            onLoginFailed(userRequest);
        }
    }

    /**
     * Resets the session state and unpairs if asked. The key http.session.limit.exceeded gets its
     * own message and anything else gets the generic one. Then it posts StateChanged and cancels
     * every queued runner.
     */
    @UiThread
    protected void onLoginFailed(ApiException e, boolean clearUids) {
        loading = false;
        loggedIn = false;
        loggedInTime = 0;

        if (clearUids) {
            log("Removing uids");
            clearSavedData();
        }
        if ("http.session.limit.exceeded".equals(e.getMessage())) {
            error = "Liczba równoległych sesji została przekroczona";
        } else {
            error = "Nie udało się zalogować";
        }
        log("logged failed: " + error);
        notifyChanged();
        cancelRetryRunners();
    }

    /**
     * Clears only the error and posts nothing, so listeners see the change on the next event.
     */
    public void reset() {
        error = null;
    }

    /**
     * Same steps as the ApiException variant, but it always uses the generic message.
     */
    @UiThread
    protected void onLoginFailed(boolean clearUids) {
        loading = false;
        loggedIn = false;
        loggedInTime = 0;

        if (clearUids) {
            log("Removing uids");
            clearSavedData();
        }
        error = "Nie udało się zalogować";
        log("logged failed: " + error);
        notifyChanged();
        cancelRetryRunners();
    }

    /**
     * relogin is read before loggedIn is set. Renewing a live session counts as a relogin and
     * stays quiet; a first login, one after login(retry) cleared the flag, or any user-started
     * login reloads the pending product and posts LoginStatusChanged. Runners are retried only
     * after the new state is in place, and the timer restarts from the fresh loggedInTime. A
     * user-started login also resumes ParentPinManager's pending action.
     */
    @UiThread
    protected void onLoginSuccess(MmLoginResponse loginResponse, boolean userRequest) {
        log("logged in!");
        boolean relogin = loggedIn;

        loading = false;
        loggedIn = true;
        loggedInTime = System.currentTimeMillis();

        login = loginResponse.getLogin();
        email = loginResponse.getEmail();

        saveRoles(loginResponse.getRoleNames());
        setLoggedOut(false);
        notifyChanged();

        retryRetryRunners();

        if (!relogin | userRequest) {
            reloadLastProductIfNeeded();
            notifyLoginStatusChanged();
        }
        startKeepingSessionAlive();

        if (userRequest) {
            parentPinManager.retryAction();
        }
    }

    private void notifyLoginStatusChanged() {
        bus.post(new LoginStatusChanged());
    }

    /**
     * Stored as a set, so duplicate role names collapse into one.
     */
    private void saveRoles(List<String> roleNames) {
        log("saving roles");
        preferencesManager.role().put(Sets.newHashSet(roleNames));
    }

    /**
     * Only ends loading and sets the PIN-check message; nothing is stored.
     */
    @UiThread
    protected void onPairFailed() {
        loading = false;
        error = "Nie udało się zalogować, sprawdź czy podany PIN jest poprawny";
        notifyChanged();
    }

    /**
     * Persists the uid pair and the device id used for pairing, so isPaired holds, then starts a
     * user-requested login. loading is cleared first because login(boolean) asserts that it is
     * false.
     */
    @UiThread
    protected void onPairSuccess(String uid, String uidPub, String deviceId) {
        loading = false;

        preferencesManager.bokUid().put(uid);
        preferencesManager.bokUidPub().put(uidPub);
        preferencesManager.deviceId().put(deviceId);

        notifyChanged();

        login(true);
    }

    /**
     * Login that resumes a RetryRunner. While offline it returns before storing the runner. A
     * runner added while a login is already loading shares that attempt's outcome. On an unpaired
     * device every queued runner is cancelled. Clearing loggedIn makes the success count as a
     * first login.
     */
    @SupposeUiThread
    public void login(RetryRunner retry) {
        Assert.assertNotNull(retry);

        if (appStateController.isOffline()) {
            return;
        }

        retryRunners.add(retry);

        if (loading) {
            return;
        }

        if (!isPaired()) {
            cancelRetryRunners();
            return;
        }

        log("login with retry ");

        loading = true;
        loggedIn = false;
        notifyChanged();
        loginInBkg(preferencesManager.bokUid().get(), preferencesManager.bokUidPub().get(), getDeviceId(), false, mmRestClient.getSsoClientId(), getAppVersion());
    }

    /**
     * Formats as name followed by the code in brackets, for example 2.1 (42); returns null if the
     * package lookup fails.
     */
    private String getAppVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return String.format("%s (%d)", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The set is emptied after all runners are notified, so none is called twice.
     */
    private void cancelRetryRunners() {
        for (RetryRunner rr : retryRunners) {
            rr.cancelRetry();
        }
        retryRunners.clear();
    }

    /**
     * Emptied after the loop, so a later failure cannot also cancel these runners.
     */
    private void retryRetryRunners() {
        for (RetryRunner rr : retryRunners) {
            rr.doRetry();
        }
        retryRunners.clear();
    }

    /**
     * Callers must make sure a login is not loading and the device is paired, or the assertions
     * throw. Unlike login(retry), loggedIn keeps its value, so a renewal of a live session counts
     * as a relogin.
     */
    @SupposeUiThread
    public void login(boolean userRequest) {
        if (loading) {
            Assert.fail("busy!");
        }

        if (!isPaired()) {
            Assert.fail("must pair device first");
        }

        log("login");

        loading = true;
        notifyChanged();
        loginInBkg(preferencesManager.bokUid().get(), preferencesManager.bokUidPub().get(), getDeviceId(), userRequest, mmRestClient.getSsoClientId(), getAppVersion());
    }

    /**
     * Logs in again only when idle, paired and no longer logged in; offline mode is not checked
     * here.
     */
    public void renewSessionIfPossible() {
        if (loading) {
            return;
        }
        if (!isPaired()) {
            return;
        }
        if (isLoggedIn()) {
            return;
        }

        login(false);
    }

    /**
     * Timer path: unlike renewSessionIfPossible, it logs in even while the session is still live,
     * but it skips the login when offline.
     */
    public void renewSession() {
        if (loading) {
            return;
        }
        if (!isPaired()) {
            return;
        }
        if (appStateController.isOffline()) {
            log("offline mode, no renew action");
            return;
        }

        login(false);
    }

    /**
     * All three must hold. loggedIn alone stays true after expiry until a failure or a logout
     * clears it.
     */
    public boolean isLoggedIn() {
        return isPaired() && loggedIn && getSessionLiveTime() > 0;
    }

    private void notifyChanged() {
        bus.post(new StateChanged());
    }

    /**
     * Needs a live session; with no stored roles, the empty default gives false.
     */
    public boolean isTester() {
        if (!isLoggedIn()) {
            return false;
        }
        return preferencesManager.role().getOr(Sets.<String>newHashSet()).contains("TESTER");
    }

    /**
     * The flag that logout() sets and each successful login clears.
     */
    public boolean wasLoggedOut() {
        return preferencesManager.loggedOut().get();
    }

    private void setLoggedOut(boolean loggedOut) {
        preferencesManager.loggedOut().put(loggedOut);
    }
}
