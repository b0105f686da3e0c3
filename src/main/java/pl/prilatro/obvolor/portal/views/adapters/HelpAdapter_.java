/*
 * Builds a HelpAdapter bound to a Context. init_ fills the bus, toast, strings and activity fields
 * from that Context and only then calls setup, so setup always sees them assigned. getInstance_
 * makes a new adapter on each call. rebind swaps the Context and repeats the same filling and
 * setup.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class HelpAdapter_
        extends HelpAdapter {
    private Context context_;

    private HelpAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static HelpAdapter_ getInstance_(Context context) {
        return new HelpAdapter_(context);
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // Only an Activity context fills activity. Any other Context leaves the field as it was
        // and logs a warning instead.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("HelpAdapter_", new StringBuilder().append("Due to Context class ").append(context_.getClass().getSimpleName()).append(", the @RootContext Activity won't be populated").toString());
        }
        setup();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
