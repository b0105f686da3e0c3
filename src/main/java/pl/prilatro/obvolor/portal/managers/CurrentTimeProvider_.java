/*
 * Singleton subclass of CurrentTimeProvider that hands out one shared instance built from the
 * application context, so every caller reads the same stored server time.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CurrentTimeProvider_
    extends CurrentTimeProvider
{

    private static CurrentTimeProvider_ instance_;
    private Context context_;

    private CurrentTimeProvider_(Context context) {
        context_ = context;
    }

    /**
     * Lazily creates the instance without locking and returns it on every call, with the
     * view-change notifier cleared while it is built.
     */
    public static CurrentTimeProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CurrentTimeProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Nothing to wire, since the parent has no injected fields.
     */
    private void init_() {
    }

}
