/*
 * Holds one shared EventBus_, created on the first getInstance_ call and returned unchanged on
 * every later call.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EventBus_
    extends EventBus
{

    private Context context_;
    /**
     * Static, so every caller shares the instance for the life of the process.
     */
    private static EventBus_ instance_;

    private EventBus_(Context context) {
        context_ = context;
    }

    public static EventBus_ getInstance_(Context context) {
        if (instance_ == null) {
            // No notifier is current while the bean is built, so it cannot register with a calling
            // fragment's notifier. The previous one is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, not the caller's, so the shared instance does not
            // hold on to an activity.
            instance_ = new EventBus_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
