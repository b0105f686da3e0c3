/*
 * Builds a PacketAdapter bound to a Context by filling its packetsManager, strings and activity
 * fields in init_. getInstance_ makes a new adapter on each call. rebind swaps the Context and
 * fills the fields again.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.PacketsManager_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class PacketAdapter_
        extends PacketAdapter {
    private Context context_;

    private PacketAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PacketAdapter_ getInstance_(Context context) {
        return new PacketAdapter_(context);
    }

    private void init_() {
        packetsManager = PacketsManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // Only an Activity context fills activity. Any other Context leaves it unchanged and logs
        // a warning.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("PacketAdapter_", new StringBuilder().append("Due to Context class ").append(context_.getClass().getSimpleName()).append(", the @RootContext Activity won't be populated").toString());
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
