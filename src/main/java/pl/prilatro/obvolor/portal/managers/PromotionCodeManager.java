/*
 * Tracks one promotion-code check and exposes its outcome as loading, error and success-text
 * state. checkCode sets loading and starts a background API call. The result returns on the UI
 * thread through onSuccess or onError, which update the fields and post Changed. A result that
 * arrives after reset has cleared loading is dropped.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.PromotionCheckResponse;
import pl.prilatro.obvolor.portal.models.PromotionCode;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean(scope = EBean.Scope.Singleton)
public class PromotionCodeManager {

    /**
     * Only one check runs at a time. This flag gates checkCode and both result handlers.
     */
    private boolean loading;
    private String error;
    private boolean success;
    private String successText;

    public boolean isLoading() {
        return loading;
    }

    @Bean
    protected RestClient client;

    @Bean
    protected Strings strings;

    @Bean
    protected EventBus bus;

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getSuccessText() {
        return successText;
    }

    /**
     * Must be called on the UI thread, because notifyStateChanged is checked there. A call made
     * while a check is already running is ignored.
     */
    public void checkCode(String code) {
        if (loading) {
            return;
        }

        loading = true;
        notifyStateChanged();

        loadInBkg(code);
    }

    @Background
    protected void loadInBkg(String code) {
        try {
            onSuccess(client.getApi().checkPromotionCode(new PromotionCode(code)));
        } catch (ApiException e) {
            onError(e);
        }
    }

    @UiThread
    protected void onError(ApiException e) {
        // Skips a result whose check was cancelled by reset.
        if (!loading) {
            return;
        }

        loading = false;
        success = false;
        // One known server error code is replaced with a fixed user-facing message, and any other
        // message is shown as it is. successText is left unchanged here.
        if ("promotion.code.not.found".equals(e.getMessage())) {
            error = "Podany kod jest nieprawidłowy";
        } else {
            error = e.getMessage();
        }

        notifyStateChanged();
    }

    public boolean hasError() {
        // Both null and the empty string count as no error.
        return !TextUtils.isEmpty(error);
    }

    @UiThread
    protected void onSuccess(PromotionCheckResponse response) {
        if (!loading) {
            return;
        }

        loading = false;
        success = true;
        error = null;
        // Built from the promotion name and its since and till dates, each formatted through
        // strings.
        successText = "Aktywowano promocję " + response.getName() + ". Promocja jest ważna od " +
                strings.formatFullDate(response.getSince()) + " do " + strings.formatFullDate(response.getTill());

        notifyStateChanged();
    }

    /**
     * Clears all state but posts no Changed event.
     */
    public void reset() {
        loading = false;
        success = false;
        error = null;
        successText = null;
    }

    @SupposeUiThread
    protected void notifyStateChanged() {
        bus.post(new PromotionCodeManager.Changed());
    }

    public class Changed {

    }
}
