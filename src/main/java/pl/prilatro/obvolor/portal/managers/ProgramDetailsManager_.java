/*
 * Singleton subclass that supplies the details manager's collaborators and runs its annotated
 * methods on the right threads. getInstance_ builds the one instance from the application context
 * on first use and wires the beans. The fetch runs on a serial background executor and its outcome
 * is posted back to the UI thread, while loadDetails and notifyChanged first verify that they are
 * running on the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class ProgramDetailsManager_ extends ProgramDetailsManager {
    private static ProgramDetailsManager_ instance_;
    private Context context_;

    private ProgramDetailsManager_(Context context) {
        context_ = context;
    }

    public static ProgramDetailsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Holding the application context keeps the long-lived singleton from retaining an
            // activity.
            instance_ = new ProgramDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    protected void onLoadError(final int productId, final ApiException e) {
        // Queued on the UI thread with zero delay, so the base handler runs there even when the
        // background task calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProgramDetailsManager_.super.onLoadError(productId, e);
            }
        }, 0);
    }

    protected void updateProduct(final EpgProgram productDetails) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ProgramDetailsManager_.super.updateProduct(productDetails);
            }
        }, 0);
    }

    protected void loadProductInBkg(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "program_details_task_sid") {
            @Override
            public void execute() {
                try {
                    ProgramDetailsManager_.super.loadProductInBkg(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadDetails(int productId) {
        // Fails unless the caller is on the UI thread, which enforces the annotation on the base
        // method.
        BackgroundExecutor.checkUiThread();
        super.loadDetails(productId);
    }

    @Override
    protected void notifyChanged(int productId) {
        BackgroundExecutor.checkUiThread();
        super.notifyChanged(productId);
    }
}
