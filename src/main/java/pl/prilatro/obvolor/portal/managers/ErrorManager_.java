/*
 * Singleton subclass that wires ErrorManager's dependencies from the application context, and
 * makes onError check that it runs on the UI thread before delegating. getInstance_ creates the
 * single instance on the first call; later calls return that instance whatever context they pass.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ErrorManager_
    extends ErrorManager
{

    private Context context_;
    private static ErrorManager_ instance_;

    private ErrorManager_(Context context) {
        context_ = context;
    }

    public static ErrorManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active notifier is set to null while the instance is built and restored
            // afterwards, so building the beans reports no view changes to it.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored rather than the caller's context, so the singleton
            // does not hold on to an activity.
            instance_ = new ErrorManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        strings = Strings_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        parentPinManager = ParentPinManager_.getInstance_(context_);
    }

    @Override
    public void onError(final Object sender, final ApiException e, final String operation, final ErrorRetry retry) {
        // checkUiThread throws an IllegalStateException when called off the main thread, so
        // onError must be called from the UI.
        BackgroundExecutor.checkUiThread();
        super.onError(sender, e, operation, retry);
    }

}
