/*
 * Holds one application-wide instance of the local media manager. The first getInstance_ call
 * builds it from the application context, assigns the event bus, REST client and context, then
 * runs setup(), so the record manager is initialised once per process.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class LocalMediaManager_ extends LocalMediaManager {
    private Context context_;

    private LocalMediaManager_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unchecked")
    public static LocalMediaManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocalMediaManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        // The context must be set before setup(), because the storage directories and LrmOptions
        // are built from it.
        context = context_;
        setup();
    }

    private static LocalMediaManager_ instance_;
}
