/*
 * Builds TvSearchResultsAdapter instances bound to a Context, and fills the inherited activity
 * field only when that context is an Activity.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class TvSearchResultsAdapter_
    extends TvSearchResultsAdapter {

  private Context context_;

  private TvSearchResultsAdapter_(Context context) {
    context_ = context;
    init_();
  }

  public static TvSearchResultsAdapter_ getInstance_(Context context) {
    return new TvSearchResultsAdapter_(context);
  }

  private void init_() {
    // Each call to init_ repeats this check, so rebind with an Activity replaces activity.
    if (context_ instanceof Activity) {
      activity = ((Activity) context_);
    } else {
      // A non-Activity context leaves activity unchanged, so after such a rebind it still holds
      // any earlier Activity, and only a warning is logged.
      Log.w("TvSearchResultsAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
    }
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
