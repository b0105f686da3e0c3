/*
 * Holds one shared ToastUtils_, created on the first getInstance_ call with the application
 * context and returned on every later call.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ToastUtils_
    extends ToastUtils
{

    private Context context_;
    private static ToastUtils_ instance_;

    private ToastUtils_(Context context) {
        context_ = context;
    }

    public static ToastUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            // With no current notifier, building the bean registers nothing with the caller's
            // notifier. The previous one is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used, so toasts do not depend on the calling activity
            // staying alive.
            instance_ = new ToastUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // context is assigned before setup() runs, so setup can use it.
        context = context_;
        setup();
    }

}
