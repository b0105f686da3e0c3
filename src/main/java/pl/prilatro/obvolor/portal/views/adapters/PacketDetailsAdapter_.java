/*
 * Builds a PacketDetailsAdapter for a given Context. The constructor and rebind both run init_,
 * which fetches the four child adapters from their getInstance_ factories and sets activity only
 * when the context is an Activity. Otherwise it logs a warning and leaves activity unset. It then
 * calls setup, so setup sees the child adapters already assigned.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class PacketDetailsAdapter_
    extends PacketDetailsAdapter
{

    private Context context_;

    private PacketDetailsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PacketDetailsAdapter_ getInstance_(Context context) {
        return new PacketDetailsAdapter_(context);
    }

    private void init_() {
        vodAdapter = CatalogAdapter_.getInstance_(context_);
        specialAdapter = SpecialItemsAdapter_.getInstance_(context_);
        liveAdapter = ChannelGridAdapter_.getInstance_(context_);
        // vodAdapter and seriesAdapter each come from a separate CatalogAdapter_.getInstance_
        // call.
        seriesAdapter = CatalogAdapter_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("PacketDetailsAdapter_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
        setup();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
