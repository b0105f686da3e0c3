/*
 * Subclass of CatalogAdapter, created through getInstance_, that stores the given Context and uses
 * it as the activity field when it is an Activity. With any other Context the field stays unset
 * and a warning is logged. rebind repeats this for a new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class CatalogAdapter_
    extends CatalogAdapter
{

    private Context context_;

    private CatalogAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static CatalogAdapter_ getInstance_(Context context) {
        return new CatalogAdapter_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("CatalogAdapter_", ("Due to Context class "+context_.getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
