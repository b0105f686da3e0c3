/*
 * Holds the parent-PIN lock state (loading, unlocked, last error) and talks to other screens only
 * through the event bus. Requests for a PIN post RequirePin events. When a PIN is entered,
 * unlock(String, LockType) marks the manager as loading and sends the PIN to the server off the UI
 * thread. The outcome arrives on the UI thread in onSuccess or onError; each updates the fields
 * and posts StateChanged. A retry action stored by unlock(Integer, ErrorRetry) is replayed once,
 * after a successful unlock.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.ParentPin;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ParentPinManager
{
    @Bean
    protected RestClient client;
    @Bean
    protected ProductsManager productsManager;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected ProductsForKidsManager productsForKidsManager;
    @Bean
    protected EventBus bus;

    private boolean loading;
    private boolean unlocked;
    private String error;

    public boolean isLoading()
    {
        return loading;
    }

    public String getError()
    {
        return error;
    }

    public boolean isUnlocked()
    {
        return unlocked;
    }


    /**
     * Each getPinFor method only posts a RequirePin with its lock type and the caller's code; none
     * of them calls the server.
     */
    public void getPinForMovies(String branchName, int code) {
        bus.post(new RequirePin(LockType.Movies, code));
    }
    public void getPinForKids(int code) {
        bus.post(new RequirePin(LockType.ForKids, code));
    }
    public void getPinForSeries(String seriesUrl, int code) {
        bus.post(new RequirePin(LockType.Series, code));
    }
    /**
     * Pending action to rerun once the PIN is accepted; only one is kept, and a later unlock call
     * replaces it.
     */
    private ErrorManager.ErrorRetry retry;
    public void cancelRetryAction()
    {
        retry = null;
    }
    /**
     * The action is cleared after it runs, so a second call does nothing.
     */
    public void retryAction() {
        if(retry == null)
            return;
        retry.retry();
        retry = null;
    }
    /**
     * Asks for the Movies lock whatever action is being retried; the stored retry runs from
     * onSuccess.
     */
    public void unlock(Integer code, ErrorManager.ErrorRetry retry)
    {
        this.retry = retry;
        bus.post(new RequirePin(LockType.Movies, code));
    }

    public void unlock(String pin, LockType lockType)
    {
        // A second submit while a request is in flight is dropped, not queued.
        if (isLoading()) {
            return;
        }
        loading = true;
        error = null;
        // Posted before the request starts, so listeners can show progress right away.
        notifyChanged();
        unlockInBkg(pin,lockType);
    }

    @Background
    protected void unlockInBkg(String pin, LockType lockType) {
        try {
            client.getApi().unlockParentControl(new ParentPin(pin));
            onSuccess(lockType);
        }
        catch (ApiException e) {
            // Only ApiException is caught here; anything else thrown leaves the method.
            onError(e);
        }
    }

    public boolean hasError()
    {
        // True only for a non-null, non-empty message.
        return !TextUtils.isEmpty(error);
    }

    @UiThread
    protected void onError(ApiException e) {
        loading = false;
        unlocked = false;
        // The server's PIN-rejection message is replaced with a fixed user-facing text.
        if ("unable.to.verify.pin".equals(e.getMessage())) {
            error = "Podany kod PIN jest nieprawidłowy";
        }
        else if (e.getType() == ApiException.Type.Unauthorized) {
            // An unauthorized reply sends the user to the login screen and leaves error null,
            // because unlock cleared it, so hasError stays false.
            bus.post(new MainActivity.ShowLoginScreen());
        }
        else {
            error = errorManager.getErrorText(e);
        }
        notifyChanged();
    }


    @UiThread
    protected void onSuccess(LockType lockType) {
        loading = false;
        unlocked = true;
        // The pending retry is replayed before listeners hear about the change.
        retryAction();
        log("parent lock unlocked");
        notifyParentCtrlStateChanged();

        notifyChanged();
    }

    private void log(String m) {
        Timber.i("PAPIMA " + m);
    }

    public void notifyParentCtrlStateChanged() {
        bus.post(new ParentCtrlStateChanged());
    }


    @SupposeUiThread
    protected void notifyChanged()
    {
        bus.post(new StateChanged());
    }
    /**
     * Leaves loading and any stored retry as they are.
     */
    public void reset() {
        unlocked = false;
        error = null;
    }

    public enum LockType
    {
        Movies,
        Series,
        ForKids
    }

    public static class RequirePin {
        /**
         * Constants for the code field; the methods here pass the caller's code through unchanged.
         */
        public final static int PIN_REQUIRED = 1;
        public final static int ADULT_REQUIRED = 2;
        public final static int LOGIN_REQUIRED = 3;
        final LockType lockType;
        final int code;


        @Override
        public String toString()
        {
            return "ParentPinManager.RequirePin(lockType=" + getLockType() + ", code=" + getCode() + ")";
        }

        public RequirePin(LockType lockType,int code)
        {
            this.lockType = lockType;
            this.code = code;
        }

        public LockType getLockType()
        {
            return this.lockType;
        }

        public int getCode()
        {
            return this.code;

        }
    }

    /**
     * Inner (non-static) event classes, so each instance belongs to a manager instance.
     */
    public class ParentCtrlStateChanged
    {}

    public class StateChanged
    {}
}
