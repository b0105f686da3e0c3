/*
 * Extends MmLoginManager with its singleton lifecycle, dependency wiring and thread hopping.
 * getInstance_ builds one instance on the application context, and init_ fills the injected fields
 * before running setup. The on* handlers are re-posted to the main thread, the background methods
 * go to BackgroundExecutor, and the public UI-thread entry points check the calling thread first;
 * each override then calls the superclass body, so the login logic itself stays in MmLoginManager.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.MmLoginResponse;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.MmRestClient_;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class MmLoginManager_ extends MmLoginManager
{

    /**
     * The one shared instance, created on the first getInstance_ call.
     */
    private static MmLoginManager_ instance_;
    private Context context_;

    private MmLoginManager_(Context context) {
        context_ = context;
    }

    /**
     * Uses the application context, so the singleton holds no Activity. The current
     * OnViewChangedNotifier is swapped for null during construction and restored afterwards, so
     * nothing built here is reported to a notifier that is active at the time.
     */
    public static MmLoginManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MmLoginManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Every dependency is assigned before context and setup(). setup registers with bus, so bus
     * must already be set. Shared beans come from their own getInstance_, so all managers see the
     * same instances.
     */
    private void init_() {
        preferencesManager = new PreferencesManager_(context_);
        telephonyManager = ((TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE));
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(context_);
        productDetailsManager = ProductDetailsManager_.getInstance_(context_);
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(context_);
        mmRestClient = MmRestClient_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        parentPinManager = ParentPinManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        appStateController = AppStateController_.getInstance_(context_);
        context = context_;
        setup();
    }

    /**
     * Posts the superclass handler to the main thread with no delay and returns before it runs, so
     * the state changes from loginInBkg happen on the UI thread.
     */
    @Override
    protected void onLoginFailed(final ApiException e, final boolean clearUids) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MmLoginManager_.super.onLoginFailed(e, clearUids);
            }
        }, 0);
    }

    @Override
    protected void onLoginFailed(final boolean clearUids) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MmLoginManager_.super.onLoginFailed(clearUids);
            }
        }, 0);
    }

    /**
     * The background thread does not wait for the success handling to finish.
     */
    @Override
    protected void onLoginSuccess(final MmLoginResponse loginResponse, final boolean userRequest) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MmLoginManager_.super.onLoginSuccess(loginResponse, userRequest);
            }
        }, 0);
    }

    @Override
    protected void onPairFailed() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MmLoginManager_.super.onPairFailed();
            }
        }, 0);
    }

    /**
     * onPairSuccess then calls login(boolean), and its thread check passes because this runs on
     * the main thread.
     */
    @Override
    protected void onPairSuccess(final String uid, final String uidPub, final String deviceId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MmLoginManager_.super.onPairSuccess(uid, uidPub, deviceId);
            }
        }, 0);
    }

    /**
     * Queues the server logout and returns at once. Any Throwable goes to the default uncaught
     * exception handler instead of being lost.
     */
    @Override
    protected void logout(final RestClient restClient) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MmLoginManager_.super.logout(restClient);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Returns at once, so pairDevice's loading flag stays set until a posted callback clears it.
     */
    @Override
    protected void pairDeviceInBkg(final String pin, final String deviceId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MmLoginManager_.super.pairDeviceInBkg(pin, deviceId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The arguments are final so the task can capture them. Their values, including the app
     * version, are read on the calling thread before the task is queued.
     */
    @Override
    protected void loginInBkg(final String uid, final String uidPub, final String deviceId, final boolean userRequest,
    		final String clientId, final String appVersion) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MmLoginManager_.super.loginInBkg(uid, uidPub, deviceId, userRequest, clientId, appVersion);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * checkUiThread fails when called off the main thread, before the superclass changes any
     * state; the login and pairDevice overrides below do the same.
     */
    @Override
    public boolean tryRetry(ApiException e, RetryRunner retry) {
        BackgroundExecutor.checkUiThread();
        return super.tryRetry(e, retry);
    }

    @Override
    public void pairDevice(final String pin) {
        BackgroundExecutor.checkUiThread();
        super.pairDevice(pin);
    }

    @Override
    public void login(RetryRunner retry) {
        BackgroundExecutor.checkUiThread();
        super.login(retry);
    }

    @Override
    public void login(boolean userRequest) {
        BackgroundExecutor.checkUiThread();
        super.login(userRequest);
    }

}
