/*
 * Singleton subclass of DevicesProvider that wires its beans and context and moves calls onto the
 * right threads. getInstance_ builds the instance once from the application context and assigns
 * the fields in init_. loadInBackground is handed to the background executor, while onLoadError
 * and updateDevices are posted to the UI thread, so the list and the loading flag are changed only
 * on the main thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class DevicesProvider_
    extends DevicesProvider
{

    private static DevicesProvider_ instance_;
    private Context context_;

    private DevicesProvider_(Context context) {
        context_ = context;
    }

    /**
     * Lazily creates the instance without locking; the notifier is cleared during construction so
     * building it is not tied to any view being inflated.
     */
    public static DevicesProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DevicesProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fields are assigned straight from other singletons, so the order of these lines does not
     * affect the result.
     */
    private void init_() {
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        mmLoginManager = MmLoginManager_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        // The parent's root context becomes the application context, not the context of whoever
        // first called getInstance_.
        context = context_;
    }

    /**
     * The parent's retry decision and error report run on the UI thread after this call returns.
     */
    void onLoadError(final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                DevicesProvider_.super.onLoadError(e);
            }
        }
        , 0);
    }

    /**
     * The list is handed over as is and replaced on the UI thread, where readers of size and
     * getDevice run.
     */
    void updateDevices(final List<Device> devices) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                DevicesProvider_.super.updateDevices(devices);
            }
        }
        , 0);
    }

    /**
     * The fetch runs off the main thread; an unexpected failure is passed to the default
     * uncaught-exception handler.
     */
    void loadInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    DevicesProvider_.super.loadInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
