/*
 * Builds RowSpace8dp decorations from a Context: construction and rebind load the inherited
 * spaceSize from the size_4dp dimension in pixels, which the base class doubles for the top
 * offset.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.content.res.Resources;

import pl.prilatro.obvolor.portal.R;

public final class RowSpace8dp_
    extends RowSpace8dp {

  private Context context_;

  private RowSpace8dp_(Context context) {
    context_ = context;
    init_();
  }

  public static RowSpace8dp_ getInstance_(Context context) {
    return new RowSpace8dp_(context);
  }

  private void init_() {
    Resources resources_ = context_.getResources();
    // Stores the 4dp size, not 8dp; at density 2 this gives 8 px, and getItemOffsets then sets a
    // top offset of 16 px.
    spaceSize = resources_.getDimensionPixelSize(R.dimen.size_4dp);
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
