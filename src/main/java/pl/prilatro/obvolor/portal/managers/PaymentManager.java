/*
 * Singleton state holder that loads payment agreements, checks that every obligatory one is
 * ticked, and runs one payment or wallet top-up at a time against the REST API. Each public pay*
 * call or fundWallet call validates input and sets loading on the UI thread. It then hands the
 * request to a *Impl method that runs in the background, and the result returns through a
 * @UiThread callback that updates paid, error or the agreement lists. Every state change posts a
 * Changed event on the bus, so views re-read the getters. The wallet balance is fetched separately
 * and tagged with a request counter so that only the latest reply is kept.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.IdObject;
import pl.prilatro.obvolor.portal.models.SmsPaymentRequest;
import pl.prilatro.obvolor.portal.models.WalletAmount;
import pl.prilatro.obvolor.portal.models.WalletFundRequest;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class PaymentManager {

    /**
     * Ids of the agreements the user has ticked; updateAgreements seeds it with the agreements
     * whose isValue is true, and loadAgreements empties it.
     */
    protected final Set<Integer> checkedAgreement = Sets.newHashSet();
    final List<Agreement> agreements = Lists.newArrayList();
    /**
     * Maps an agreement id to the message shown under that agreement; it is filled only by the
     * recording path of areAllRequiredAgreementsChecked and cleared only by loadAgreements, so
     * marks stay across repeated checks until a reload.
     */
    private final Map<Integer, String> agreementsErrors = Maps.newHashMap();
    @Bean
    EventBus bus;
    @Bean
    RestClient client;
    @Bean
    ErrorManager errorManager;
    @Bean
    Strings strings;
    @Bean
    protected ToastUtils toastUtils;
    @RootContext
    Context context;
    /**
     * Set by onPaymentSuccess; reset at the start of each pay* call and by clear(), but not by
     * fundWallet.
     */
    private boolean paid;
    private String error;
    private boolean loadingAgreements;
    private boolean gettingWalletAmount;

    public Set<Integer> getCheckedAgreement() {
        return checkedAgreement;
    }

    String loadAgreementsError;
    /**
     * Busy flag shared by every pay* call and fundWallet; while it is true each of them throws,
     * and only the success or failure callbacks reset it.
     */
    boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public String getLoadAgreementsError() {
        return loadAgreementsError;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getError() {
        return error;
    }

    public boolean isLoadingAgreements() {
        return loadingAgreements;
    }

    public boolean isGettingWalletAmount() {
        return gettingWalletAmount;
    }

    public boolean hasAgreementsErrors() {
        return !agreementsErrors.isEmpty();
    }

    public boolean hasAgreementError(int agreementId) {
        return agreementsErrors.containsKey(agreementId);
    }

    public String getAgreementErrorText(int agreementId) {
        return agreementsErrors.get(agreementId);
    }

    /**
     * Scans the loaded agreements rather than the passed set, so ids in the set that match no
     * loaded agreement are ignored and an empty list always passes. Example: agreement 3
     * obligatory, agreement 5 optional, checked {5}: the loop records an error for 3 when
     * setErrors is true and returns false; checked {3} returns true. Scanning continues after the
     * first miss so every missing agreement gets its own error.
     */
    private boolean areAllRequiredAgreementsChecked(Set<Integer> checkedAgreements, boolean setErrors) {
        boolean allChecked = true;
        for (Agreement agreement : agreements) {
            if (agreement.isObligatory()) {
                if (!checkedAgreements.contains(agreement.getId())) {
                    if (setErrors) {
                        agreementsErrors.put(agreement.getId(), strings.get(R.string.agreement_is_obligatory));
                    }
                    allChecked = false;
                }
            }
        }
        return allChecked;
    }

    /**
     * Carries no data; listeners re-read the getters when it arrives.
     */
    public class Changed {
    }

    /**
     * Passed to onPaymentFailed so the message can depend on the payment route; only Sms changes
     * the mapping there.
     */
    enum PaymentType {
        Sms,
        Wallet,
        Postpaid,
        Free,
        Test,
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    /**
     * Recording variant for the pay button; it posts Changed even when the check passes, so views
     * redraw the error marks.
     */
    public boolean canDoPayment(Set<Integer> checkedAgreements) {
        boolean areAllRequiredAgreementsChecked = areAllRequiredAgreementsChecked(checkedAgreements, true);
        notifyChanged();
        return areAllRequiredAgreementsChecked;
    }

    public void clearCheckedAgreement() {
        checkedAgreement.clear();
        notifyChanged();
    }

    public boolean areAllRequiredAgreementsChecked(Set<Integer> checkedAgreements) {
        return areAllRequiredAgreementsChecked(checkedAgreements, false);
    }

    /**
     * The busy check runs first, so a second call while a payment is running throws before any
     * agreement check. On missing agreements it only posts Changed and records no per-agreement
     * errors, because the non-recording variant is used.
     */
    public void payTest(int productId, int scheduleId, Set<Integer> checkedAgreements) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }

        if (!areAllRequiredAgreementsChecked(checkedAgreements)) {
            notifyChanged();
            return;
        }

        log("load details for " + productId + "/" + scheduleId);
        // Resets the previous result before dispatch so observers see a fresh in-progress state.
        paid = false;
        error = null;
        loading = true;
        notifyChanged();

        // Must be called on the UI thread; it returns at once, and the outcome arrives through
        // onPaymentSuccess or onPaymentFailed.
        testPayImpl(productId, scheduleId, checkedAgreements, PaymentType.Test);
    }

    public void payWallet(int productId, int scheduleId, Set<Integer> checkedAgreements) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }

        if (!areAllRequiredAgreementsChecked(checkedAgreements)) {
            notifyChanged();
            return;
        }

        log("load details for " + productId + "/" + scheduleId);
        paid = false;
        error = null;
        loading = true;
        notifyChanged();

        walletPayImpl(productId, scheduleId, checkedAgreements, PaymentType.Wallet);
    }

    public void payPostpaid(int productId, int scheduleId, Set<Integer> checkedAgreements) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }

        if (!areAllRequiredAgreementsChecked(checkedAgreements)) {
            notifyChanged();
            return;
        }

        log("pay for " + productId + "/" + scheduleId);
        paid = false;
        error = null;
        loading = true;
        notifyChanged();

        postpayPayImpl(productId, scheduleId, checkedAgreements, PaymentType.Postpaid);

    }

    /**
     * Runs on a background thread and wraps each ticked id as an IdObject for the request body;
     * only an ApiException becomes a failure callback.
     */
    @Background
    @SupposeUiThread
    protected void postpayPayImpl(int productId, int scheduleId, Set<Integer> checkedAgreements, PaymentType type) {
        try {
            List<IdObject> agreements = Lists.newArrayList();
            for (Integer id : checkedAgreements) {
                agreements.add(new IdObject(id));
            }
            client.getApi().postpaidPayment(productId, scheduleId, agreements);
            onPaymentSuccess();
        } catch (ApiException e) {
            log("ERROR\n" + e.toString());
            onPaymentFailed(e, type);
        }
    }

    public void payFree(int productId, int scheduleId, Set<Integer> checkedAgreements) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }

        if (!areAllRequiredAgreementsChecked(checkedAgreements)) {
            notifyChanged();
            return;
        }

        log("load details for " + productId + "/" + scheduleId);
        paid = false;
        error = null;
        loading = true;
        notifyChanged();

        freePayImpl(productId, scheduleId, checkedAgreements, PaymentType.Free);

    }

    @Background
    @SupposeUiThread
    protected void freePayImpl(int productId, int scheduleId, Set<Integer> checkedAgreements, PaymentType type) {
        try {
            List<IdObject> agreements = Lists.newArrayList();
            for (Integer id : checkedAgreements) {
                agreements.add(new IdObject(id));
            }
            client.getApi().freePayment(productId, scheduleId, agreements);
            onPaymentSuccess();
        } catch (ApiException e) {
            log("ERROR\n" + e.toString());
            onPaymentFailed(e, type);
        }
    }

    /**
     * Unlike the pay* methods, it checks no agreements and leaves paid untouched, but it uses the
     * same loading flag.
     */
    public void fundWallet(int amount) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }
        error = null;
        loading = true;
        notifyChanged();

        fundWalletImpl(amount);
    }

    @Background
    @SupposeUiThread
    protected void testPayImpl(int productId, int scheduleId, Set<Integer> checkedAgreements, PaymentType type) {
        try {
            List<IdObject> agreements = Lists.newArrayList();
            for (Integer id : checkedAgreements) {
                agreements.add(new IdObject(id));
            }
            client.getApi().testPayment(productId, scheduleId, agreements);
            onPaymentSuccess();
        } catch (ApiException e) {
            log("ERROR\n" + e.toString());
            onPaymentFailed(e, type);
        }
    }

    @Background
    @SupposeUiThread
    protected void fundWalletImpl(int amount) {
        try {
            client.getApi().fundWallet(new WalletFundRequest(amount));
            onFundSuccess();
        } catch (ApiException e) {
            log("ERROR\n" + e.toString());
            onFundFailed(e);
        }
    }

    /**
     * Maps the exception through errorManager, then replaces the text with a fixed literal when
     * the server reports payment.already.exists.
     */
    @UiThread
    protected void onFundFailed(ApiException e) {
        loading = false;
        error = errorManager.getErrorText(e);
        if (e.getType() == ApiException.Type.Server && "payment.already.exists".equals(e.getMessage())) {
            error = "Nieprawidłowa wartość";
        }
        notifyChanged();
    }

    @UiThread
    protected void onFundSuccess() {
        loading = false;
        notifyChanged();
        toastUtils.displayShort("Doładowano!");
    }

    @Background
    @SupposeUiThread
    protected void walletPayImpl(int productId, int scheduleId, Set<Integer> checkedAgreements, PaymentType type) {
        try {
            List<IdObject> agreements = Lists.newArrayList();
            for (Integer id : checkedAgreements) {
                agreements.add(new IdObject(id));
            }
            client.getApi().walletPayment(productId, scheduleId, agreements);
            onPaymentSuccess();
        } catch (ApiException e) {
            log("ERROR\n" + e.toString());
            onPaymentFailed(e, type);
        }
    }

    /**
     * Same flow as the other pay* methods, except that the user-entered SMS code travels with the
     * agreement ids in an SmsPaymentRequest.
     */
    public void paySms(int productId, int scheduleId, Set<Integer> checkedAgreements, String code) {
        if (isLoading()) {
            throw new RuntimeException("request already in progress");
        }

        if (!areAllRequiredAgreementsChecked(checkedAgreements)) {
            notifyChanged();
            return;
        }

        log("load details for " + productId + "/" + scheduleId);
        paid = false;
        error = null;
        loading = true;
        notifyChanged();

        smsPayImpl(productId, scheduleId, checkedAgreements, code, PaymentType.Sms);
    }

    @Background
    @SupposeUiThread
    protected void smsPayImpl(int productId, int scheduleId, Set<Integer> checkedAgreements, String code, PaymentType type) {
        try {
            List<IdObject> agreements = Lists.newArrayList();
            for (Integer id : checkedAgreements) {
                agreements.add(new IdObject(id));
            }
            client.getApi().smsPayment(productId, scheduleId, new SmsPaymentRequest(agreements, code));
            onPaymentSuccess();
        } catch (ApiException e) {
            log("ERROR\n" + e.toString());
            onPaymentFailed(e, type);
        }
    }

    private void log(String message) {
        Timber.i("pay: " + message);
    }

    /**
     * For Server errors the known codes map to string resources, but for an Sms payment any Server
     * error is then overwritten with a fixed literal. Example: insufficient.funds.in.wallet gives
     * the insufficient-funds string for Wallet, but the literal for Sms. Unauthorized errors
     * recognise only postpaid.limit.exceeded.
     */
    @UiThread
    void onPaymentFailed(ApiException e, PaymentType type) {
        log("payment error " + e);
        loading = false;
        error = null;
        if (e.getType() == ApiException.Type.Server) {
            if ("payment.already.exists".equals(e.getMessage())) {
                error = strings.get(R.string.already_paid);
            } else if ("not.all.agreements.accepted".equals(e.getMessage())) {
                error = strings.get(R.string.agreements_not_accepted);
            } else if ("insufficient.funds.in.wallet".equals(e.getMessage())) {
                error = strings.get(R.string.insufficient_funds_in_wallet);
            } else if ("postpaid.limit.exceeded".equals(e.getMessage())) {
                error = strings.get(R.string.postpaid_limit_exceeded);
            }

            if (type == PaymentType.Sms) {
                error = "Niepoprawny kod SMS";
            }
        } else if (e.getType() == ApiException.Type.Unauthorized) {
            if ("postpaid.limit.exceeded".equals(e.getMessage())) {
                error = strings.get(R.string.postpaid_limit_exceeded);
            }
        }
        // When no code matched, error is still null, so the exception goes to errorManager.onError
        // with no message and hasError() stays false.
        if (error == null) {
            errorManager.onError(this, e, error, null);
        }
        notifyChanged();
    }

    @UiThread
    void onPaymentSuccess() {
        log("payment success");
        loading = false;
        paid = true;
        notifyChanged();
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public void clear() {
        log("payment clear");
        paid = false;
        error = null;
        notifyChanged();
    }

    /**
     * Does nothing while a load is running. Ticks and per-agreement errors are cleared before the
     * request, so a reload starts from the server's defaults.
     */
    @SupposeUiThread
    public void loadAgreements() {
        if (isLoadingAgreements()) {
            return;
        }
        loadingAgreements = true;
        loadAgreementsError = null;
        agreementsErrors.clear();
        // clearCheckedAgreement already posts Changed, so two events go out here.
        clearCheckedAgreement();
        notifyChanged();

        loadAgreementsInBkg();
    }

    public boolean hasLoadingAgreementsError() {
        return !TextUtils.isEmpty(loadAgreementsError);
    }

    @Background
    protected void loadAgreementsInBkg() {
        try {
            updateAgreements(client.getApi().loadPaymentAgreements());
        } catch (ApiException e) {
            onLoadAgreementsError(e);
        }

    }

    /**
     * Emptying the list leaves areAllRequiredAgreementsChecked nothing to check until a later load
     * succeeds; the registered retry calls loadAgreements again.
     */
    @UiThread
    protected void onLoadAgreementsError(ApiException e) {
        loadingAgreements = false;
        agreements.clear();
        loadAgreementsError = strings.get(R.string.cant_load_data);
        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                loadAgreements();
            }
        });
        notifyChanged();
    }

    /**
     * Replaces both the list and the ticked set with the server reply and pre-ticks the agreements
     * whose isValue is true.
     */
    @UiThread
    protected void updateAgreements(List<Agreement> agreements) {
        this.agreements.clear();
        this.agreements.addAll(agreements);
        checkedAgreement.clear();
        for (Agreement agreement : agreements) {
            if (agreement.isValue()) {
                checkedAgreement.add(agreement.getId());
            }
        }
        loadingAgreements = false;
        notifyChanged();
    }

    public int countAgreements() {
        return agreements.size();
    }

    public Agreement getAgreement(int pos) {
        return agreements.get(pos);
    }

    /**
     * Last fetched balance; null before the first fetch, while a fetch is running, and after a
     * failure.
     */
    @Nullable
    private Integer walletAmount;

    public boolean hasWalletAmount() {
        return walletAmount != null;
    }

    @Nullable
    public Integer getWalletAmount() {
        return walletAmount;
    }

    private int walletAmountRequestId;

    /**
     * There is no busy check, so each call starts a new fetch. Example: two calls in a row send
     * ids 1 and 2; if reply 1 arrives after the second call, its id no longer matches and it is
     * dropped, so only reply 2 sets walletAmount.
     */
    public void loadWalletAmount() {
        gettingWalletAmount = true;
        ++walletAmountRequestId;
        walletAmount = null;
        notifyChanged();

        gettingWalletAmountBkg(walletAmountRequestId);
    }

    @Background
    protected void gettingWalletAmountBkg(int requestId) {
        try {
            onWalletAmmount(requestId, client.getApi().getWalletAmount());
        } catch (ApiException e) {
            onGetWalletAmountError(requestId, e);
        }
    }

    /**
     * Stores no error text, so a failure shows only as hasWalletAmount() being false once
     * gettingWalletAmount turns false.
     */
    @UiThread
    protected void onGetWalletAmountError(int requestId, ApiException e) {
        if (walletAmountRequestId != requestId) {
            return;
        }
        gettingWalletAmount = false;
        walletAmount = null;
        notifyChanged();
    }

    @UiThread
    protected void onWalletAmmount(int requestId, WalletAmount walletAmount) {
        if (walletAmountRequestId != requestId) {
            return;
        }
        this.walletAmount = walletAmount.getAmount();
        gettingWalletAmount = false;
        notifyChanged();
    }
}
