/*
 * Builds a GalleryAdapter for a given Context. init_ reads both thumbnail dimensions from the
 * Context's resources as pixels and takes the Context as the root Activity when it is one, logging
 * a warning otherwise. rebind repeats this with a new Context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import pl.prilatro.obvolor.portal.R;

public final class GalleryAdapter_
    extends GalleryAdapter {
  
  private Context context_;
  
  private GalleryAdapter_(Context context) {
    context_ = context;
    init_();
  }

  public static GalleryAdapter_ getInstance_(Context context) {
    return new GalleryAdapter_(context);
  }

  private void init_() {
    Resources resources_ = context_.getResources();
    itemSize = resources_.getDimension(R.dimen.gallery_thumbnail_container_size);
    imageSize = resources_.getDimension(R.dimen.gallery_thumbnail_size);
    if (context_ instanceof Activity) {
      activity = ((Activity) context_);
    } else {
      Log.w(("GalleryAdapter_"), (((("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Activity won't be populated"))));
    }
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
