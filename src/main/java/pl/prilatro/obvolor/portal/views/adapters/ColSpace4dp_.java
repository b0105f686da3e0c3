/*
 * Builds a ColSpace4dp whose spacing is read from R.dimen.size_4dp in the given context's
 * resources.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.content.res.Resources;

import pl.prilatro.obvolor.portal.R;

public final class ColSpace4dp_
    extends ColSpace4dp {

  private Context context_;

  private ColSpace4dp_(Context context) {
    context_ = context;
    init_();
  }

  public static ColSpace4dp_ getInstance_(Context context) {
    // Each call makes a new decoration, so no instance is shared.
    return new ColSpace4dp_(context);
  }

  private void init_() {
    Resources resources_ = context_.getResources();
    // getDimensionPixelSize rounds to whole pixels, as the left offset of outRect needs.
    spaceSize = resources_.getDimensionPixelSize(R.dimen.size_4dp);
  }

  /**
   * Reads the spacing again from the new context, for example after its display metrics change.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
