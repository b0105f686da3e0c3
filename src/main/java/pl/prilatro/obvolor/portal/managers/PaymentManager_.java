/*
 * Subclass that supplies the runtime behaviour behind PaymentManager's threading annotations and
 * its singleton scope. getInstance_ builds one shared instance on the application context, and
 * init_ wires its collaborators. Each @UiThread callback is overridden to post the parent method
 * to the main thread, and each @Background method is overridden to run the parent method on
 * BackgroundExecutor. The parent's code therefore runs on the intended thread whichever thread
 * calls the override. Methods marked @SupposeUiThread first assert through checkUiThread that the
 * caller is on the main thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.WalletAmount;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PaymentManager_
        extends PaymentManager {

    /**
     * Application context captured at construction; init_ copies it into the inherited context
     * field.
     */
    private Context context_;

    /**
     * Created lazily on the first getInstance_ call and returned for every later call.
     */
    private static PaymentManager_ instance_;

    private PaymentManager_(Context context) {
        context_ = context;
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static PaymentManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Detaches the current view-change notifier while the bean is built and restores it
            // afterwards, so construction and init_ run with no notifier installed.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Uses the application context rather than the caller's, so the long-lived singleton
            // does not keep the caller's context.
            instance_ = new PaymentManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        toastUtils = ToastUtils_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        context = context_;
    }

    /**
     * Posts the parent handler to the main thread with no delay, so onFundFailed changes error and
     * loading on the main thread even though fundWalletImpl calls it from a background thread. The
     * UI-thread overrides below follow the same pattern with their own arguments.
     */
    @Override
    protected void onFundFailed(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onFundFailed(e);
            }
        }, 0);
    }

    @Override
    protected void onFundSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onFundSuccess();
            }
        }, 0);
    }

    @Override
    void onPaymentFailed(final ApiException e, final PaymentManager.PaymentType type) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onPaymentFailed(e, type);
            }
        }, 0);
    }

    @Override
    void onPaymentSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onPaymentSuccess();
            }
        }, 0);
    }

    @Override
    protected void onLoadAgreementsError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onLoadAgreementsError(e);
            }
        }, 0);
    }

    @Override
    protected void updateAgreements(final List<Agreement> agreements) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.updateAgreements(agreements);
            }
        }, 0);
    }

    @Override
    protected void onGetWalletAmountError(final int requestId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onGetWalletAmountError(requestId, e);
            }
        }, 0);
    }

    @Override
    protected void onWalletAmmount(final int requestId, final WalletAmount walletAmount) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PaymentManager_.super.onWalletAmmount(requestId, walletAmount);
            }
        }, 0);
    }

    /**
     * Asserts that the caller is on the main thread, then queues the parent request on
     * BackgroundExecutor and returns at once. The parent method handles an ApiException itself;
     * any other Throwable goes to the default uncaught exception handler, and no failure callback
     * runs.
     */
    @Override
    protected void freePayImpl(final int productId, final int scheduleId, final Set<Integer> checkedAgreements, final PaymentManager.PaymentType type) {
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.freePayImpl(productId, scheduleId, checkedAgreements, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same main-thread check and background dispatch as freePayImpl.
     */
    @Override
    protected void testPayImpl(final int productId, final int scheduleId, final Set<Integer> checkedAgreements, final PaymentManager.PaymentType type) {
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.testPayImpl(productId, scheduleId, checkedAgreements, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern for a wallet top-up; the amount is captured as a final copy for the task.
     */
    @Override
    protected void fundWalletImpl(final int amount) {
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.fundWalletImpl(amount);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same main-thread check and background dispatch as freePayImpl.
     */
    @Override
    protected void walletPayImpl(final int productId, final int scheduleId, final Set<Integer> checkedAgreements, final PaymentManager.PaymentType type) {
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.walletPayImpl(productId, scheduleId, checkedAgreements, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same main-thread check and background dispatch as freePayImpl.
     */
    @Override
    protected void postpayPayImpl(final int productId, final int scheduleId, final Set<Integer> checkedAgreements, final PaymentManager.PaymentType type) {
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.postpayPayImpl(productId, scheduleId, checkedAgreements, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern; the SMS code is captured along with the other arguments.
     */
    @Override
    protected void smsPayImpl(final int productId, final int scheduleId, final Set<Integer> checkedAgreements, final String code, final PaymentManager.PaymentType type) {
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.smsPayImpl(productId, scheduleId, checkedAgreements, code, type);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Unlike the payment tasks, this has no main-thread check here; loadAgreements, its caller,
     * performs that check.
     */
    @Override
    protected void loadAgreementsInBkg() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.loadAgreementsInBkg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Dispatched without a main-thread check; the request id is captured so that onWalletAmmount
     * or onGetWalletAmountError can match the reply.
     */
    @Override
    protected void gettingWalletAmountBkg(final int requestId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PaymentManager_.super.gettingWalletAmountBkg(requestId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadAgreements() {
        BackgroundExecutor.checkUiThread();
        super.loadAgreements();
    }

}
