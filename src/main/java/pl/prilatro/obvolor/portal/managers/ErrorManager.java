/*
 * Turns an ApiException into user-facing handling. getErrorText maps the exception type to a
 * string resource and falls back to the caller's operation text. onError first checks four fixed
 * message codes; each of these becomes a holder with a fixed Polish message and no retry, and it
 * is posted after a short delay. For other errors, Unauthorized goes to the login manager and
 * ParentProtection goes to the parent PIN manager together with the retry. Every remaining type is
 * dispatched at once with its retry. One external ErrorDispatcher can be registered at a time, and
 * otherwise the default dispatcher only logs.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.text.TextUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ErrorManager {

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object; postDispatchError uses it for delayed dispatch.
     */
    final Handler handler = new Handler();
    /**
     * This is kept only for callers through its setter and getter; onError never reads it.
     */
    private ErrorHolder errorToRetry;
    /**
     * register compares against this exact instance to tell whether an external dispatcher is
     * installed.
     */
    final ErrorDispatcher defaultErrorDispatcher = new ErrorDispatcher() {
        @Override
        public void dispatchError(ErrorHolder holder) {
            Timber.e("DEF error dispatcher: " + holder.errorMessage);
        }
    };

    private ErrorDispatcher errorDispatcher = defaultErrorDispatcher;
    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected MmLoginManager loginManager;
    @Bean
    protected ParentPinManager parentPinManager;

    @Bean
    protected Strings strings;

    public ErrorManager() {
    }

    public void setErrorToRetry(ErrorHolder errorToRetry) {
        this.errorToRetry = errorToRetry;
    }

    public ErrorHolder getErrorToRetry() {
        return errorToRetry;
    }

    public String getErrorText(ApiException e) {
        return getErrorText(e, null);
    }

    public String getErrorText(ApiException e, String operation) {
        // A Server error uses its own text only when the message is exactly
        // "backoffice.unavailable". Any other Server message, and any type not listed here, falls
        // through to the default text.
        switch (e.getType()) {
            case Unauthorized:
                return strings.get(R.string.unauthorized);
            case Network:
                return strings.get(R.string.network_error);
            case NoNetwork:
                return strings.get(R.string.no_network_error);
            case Server:
                String backofficeMsg = e.getMessage();
                if ("backoffice.unavailable".equals(backofficeMsg))
                    return strings.get(R.string.server_unavailable);
        }
        return getDefaultErrorText(operation);
    }

    private String getDefaultErrorText(String operation) {
        // The operation text is the fallback message, and the generic unknown-error string is used
        // when it is null or empty. Example: FavoritesManager passes cant_load_data, so a Network
        // error shows the network text while an unlisted type shows cant_load_data.
        return TextUtils.isEmpty(operation) ? strings.get(R.string.unknown_error) : operation;
    }

    @SupposeUiThread
    public void onError(Object sender, ApiException e, String operation, ErrorRetry retry) {
        String message = getErrorText(e, operation);

        // The message codes are checked before the type, so a matching code skips login and PIN
        // handling and drops the caller's retry.
        if (e != null && e.getMessage() != null) {
            if ("geoip.filter.failed".equals(e.getMessage())) {
                // underConstruction comes from the exception type; idVerification is false for the
                // three geo codes.
                ErrorHolder errorHolder = new ErrorHolder("Brak możliwości zakupu materiału ze względu na ograniczenia terytorialne", null,
                        e.getType() == ApiException.Type.UnderConstruction, false, e);
                postDispatchError(errorHolder);
                return;
            } else if ("geoip.not.in.eea".equals(e.getMessage())) {
                ErrorHolder errorHolder = new ErrorHolder("Materiał niedostępny poza obszarem UE", null,
                        e.getType() == ApiException.Type.UnderConstruction, false, e);
                postDispatchError(errorHolder);
                return;
            } else if ("geoip.not.in.poland".equals(e.getMessage())) {
                ErrorHolder errorHolder = new ErrorHolder("Materiał dostępny w granicach UE po uprzednim jego zakupieniu z terytorium RP", null,
                        e.getType() == ApiException.Type.UnderConstruction, false, e);
                postDispatchError(errorHolder);
                return;
            } else if ("subscriber.identity.not.verified".equals(e.getMessage())) {
                // This is the only branch that sets idVerification to true.
                ErrorHolder errorHolder = new ErrorHolder("Transgraniczne świadczenie usług niedostępne w tej konfiguracji - brak możliwości weryfikacji rzeczywistego i stałego miejsca zamieszkania abonenta", null,
                        e.getType() == ApiException.Type.UnderConstruction, true, e);
                postDispatchError(errorHolder);
                return;
            }
        }

        // Unauthorized errors are not dispatched to the UI; the login manager is told about the
        // error and asked to ensure a login.
        if (e.getType() == ApiException.Type.Unauthorized) {
            loginManager.onUnauthorizedErrorReceived();
            loginManager.ensureLoggedIn();
        } else if (e.getType() == ApiException.Type.ParentProtection) {
            // The exception's code and the caller's retry are passed on, so the PIN flow can rerun
            // the operation after unlocking.
            parentPinManager.unlock(e.getCode(), retry);
        } else {
            ErrorHolder errorHolder = new ErrorHolder(message, retry, e.getType() == ApiException.Type.UnderConstruction, false, e);
            errorDispatcher.dispatchError(errorHolder);
        }

    }

    private void postDispatchError(final ErrorHolder errorHolder) {
        // Pending posts are dropped first, so when several coded errors arrive within 333 ms only
        // the last one is shown. Example: two errors 100 ms apart lead to a single dispatch 333 ms
        // after the second.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorDispatcher.dispatchError(errorHolder);
            }
        }, 333);
    }

    public void onError(Object sender, ApiException e) {
        onError(sender, e, null, null);
    }

    public void register(ErrorDispatcher errorDispatcher) {
        // Only one external dispatcher is allowed; a second register throws until unregister
        // restores the default.
        if (this.errorDispatcher != defaultErrorDispatcher)
            throw new IllegalStateException("External error dispatcher already registered");

        this.errorDispatcher = errorDispatcher;
    }

    public void unregister(ErrorDispatcher errorDispatcher) {
        // The argument is not checked, so any call restores the logging default.
        this.errorDispatcher = defaultErrorDispatcher;
    }

    public void maybeMockGeoError(int i) {
    }

    public static interface ErrorDispatcher {
        public void dispatchError(ErrorHolder errorHolder);
    }

    public static abstract class ErrorRetry {
        public abstract void retry();
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its ErrorManager; only onError
     * creates holders.
     */
    public class ErrorHolder {
        final ErrorRetry errorRetry;
        protected ApiException exception;
        final String errorMessage;
        final boolean underConstruction;
        final boolean idVerification;

        public ErrorHolder(String errorMessage, ErrorRetry errorRetry, boolean underConstruction, boolean idVerification, ApiException exception) {
            this.errorMessage = errorMessage;
            this.errorRetry = errorRetry;
            this.underConstruction = underConstruction;
            this.idVerification = idVerification;
            this.exception = exception;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isUnderConstruction() {
            return underConstruction;
        }

        public boolean isIdVerification() {

            return idVerification;
        }

        public ApiException getException() {
            return exception;
        }

        public void retry() {
            // errorRetry is null for the coded geo and identity errors and for callers that pass
            // no retry, so call canRetry first or this throws.
            errorRetry.retry();
        }

        @Override
        public String toString() {
            return "api error: \"" + errorMessage + "\"";
        }

        public boolean canRetry() {
            return this.errorRetry != null;
        }
    }
}
