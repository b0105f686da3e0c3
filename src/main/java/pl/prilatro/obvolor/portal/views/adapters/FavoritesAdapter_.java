/*
 * Builds a FavoritesAdapter for a given Context. getInstance_ creates it, and init_ fills the
 * injected fields with new bean instances, takes the Context as the root Activity when it is one
 * (logging a warning otherwise), and then calls setup so that the inner adapters are wired. rebind
 * repeats all of this with a new Context, which replaces the inner adapters and the wrappers.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class FavoritesAdapter_
        extends FavoritesAdapter {

    private Context context_;

    private FavoritesAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FavoritesAdapter_ getInstance_(Context context) {
        return new FavoritesAdapter_(context);
    }

    private void init_() {
        intVodAdapter = CatalogAdapter_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        intSeriesAdapter = CatalogAdapter_.getInstance_(context_);
        intChannelAdapter = ChannelGridAdapter_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            // In this branch activity stays null, and header binding and list layout managers in
            // FavoritesAdapter depend on it.
            Log.w(("FavoritesAdapter_"), (((("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Activity won't be populated"))));
        }
        setup();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
