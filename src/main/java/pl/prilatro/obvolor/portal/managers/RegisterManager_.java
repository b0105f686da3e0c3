/*
 * Singleton subclass of RegisterManager built on the application context. It injects the manager's
 * helper beans once, then moves work between threads: registration and agreement loading run on
 * the background executor, and their success and failure callbacks are queued onto the UI thread.
 * Callers reach it through getInstance_, which fills the injected fields before returning the
 * instance.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.RegisterRequest;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RegisterManager_ extends RegisterManager {

    /**
     * Context captured at construction; init_ uses it to look up the other singletons.
     */
    private Context context_;

    private RegisterManager_(Context context) {
        context_ = context;
    }

    public static RegisterManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Any view-injection notifier currently installed is parked during construction and
            // restored afterwards, so building this bean does not attach to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Storing the application context rather than the caller's keeps this long-lived
            // singleton from holding on to a short-lived activity.
            instance_ = new RegisterManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static RegisterManager_ instance_;

    /**
     * Runs once, right after construction, and assigns every field the parent expects to be
     * injected.
     */
    private void init_() {
        toastUtils = ToastUtils_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        context = context_;
    }

    protected void loadAgreementsFailed(final ApiException e) {
        // Queued onto the UI thread with no delay, so the parent's handler runs there whichever
        // thread reported the failure; the other three callbacks below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegisterManager_.super.loadAgreementsFailed(e);
            }

        }, 0L);
    }

    protected void updateAgreements(final List<Agreement> agreements) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegisterManager_.super.updateAgreements(agreements);
            }

        }, 0L);
    }

    void onRegisterFailed(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegisterManager_.super.onRegisterFailed(e);
            }

        }, 0L);
    }

    void onRegistered() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegisterManager_.super.onRegistered();
            }

        }, 0L);
    }

    protected void registerImpl(final RegisterRequest registerRequest) {
        // Fails at once unless called from the UI thread, before any task is queued.
        BackgroundExecutor.checkUiThread();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute() {
                try {
                    RegisterManager_.super.registerImpl(registerRequest);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void loadingAgreementsInBkg() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute() {
                try {
                    RegisterManager_.super.loadingAgreementsInBkg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
