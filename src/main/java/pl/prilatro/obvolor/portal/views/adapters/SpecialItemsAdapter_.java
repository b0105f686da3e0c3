/*
 * Creates SpecialItemsAdapter instances for a Context. It fills activity when that context is an
 * Activity and otherwise logs a warning. rebind repeats this for a new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class SpecialItemsAdapter_
    extends SpecialItemsAdapter
{

    private Context context_;

    private SpecialItemsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SpecialItemsAdapter_ getInstance_(Context context) {
        return new SpecialItemsAdapter_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("SpecialItemsAdapter_", (("Due to Context class "+ context_.getClass().getSimpleName())+", the @RootContext Activity won't be populated"));
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
