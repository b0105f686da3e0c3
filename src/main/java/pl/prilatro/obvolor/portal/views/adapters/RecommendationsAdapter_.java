/*
 * Creates a RecommendationsAdapter for a Context and sets its activity field when that context is
 * an Activity. For any other context it only logs a warning, and the field keeps its previous
 * value, which is null on first creation. rebind repeats this step with a new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class RecommendationsAdapter_
    extends RecommendationsAdapter
{
    private Context context_;

    private RecommendationsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static RecommendationsAdapter_ getInstance_(Context context) {
        return new RecommendationsAdapter_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("RecommendationsAdapter_", (("Due to Context class " + (context_.getClass().getSimpleName())) + ", the @RootContext Activity won't be populated"));
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
