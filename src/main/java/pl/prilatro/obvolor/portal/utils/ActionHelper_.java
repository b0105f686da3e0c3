/*
 * Builds ActionHelper instances by wiring their collaborators by hand. getInstance_ creates a
 * fresh helper for a context. init_ fetches each bean from its own getInstance_, sets the activity
 * when the context is a MainActivity, and then calls setup. rebind swaps the context and repeats
 * the whole wiring.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider_;
import pl.prilatro.obvolor.portal.network.RestClient_;

public final class ActionHelper_
        extends ActionHelper
{

    private Context context_;

    private ActionHelper_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new helper; no state is shared between calls.
     */
    public static ActionHelper_ getInstance_(Context context) {
        return new ActionHelper_(context);
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        vodCategoryProvider = VodCategoryProvider_.getInstance_(context_);
        programDetailsManager = ProgramDetailsManager_.getInstance_(context_);
        liveCategoryProvider = LiveCategoryProvider_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        // For any other context the activity field keeps its previous value, which is null on the
        // first build, and only a warning is logged.
        if (context_ instanceof MainActivity) {
            activity = ((MainActivity) context_);
        } else {
            Log.w("ActionHelper_", ("Due to Context class "+ context_ .getClass(). getSimpleName()
                    + ", the @RootContext MainActivity won't be populated"));
        }
        // Runs after all fields are assigned.
        setup();
    }

    /**
     * Re-runs init_(), which also calls setup().
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
