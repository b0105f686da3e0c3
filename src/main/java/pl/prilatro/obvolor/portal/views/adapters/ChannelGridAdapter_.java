/*
 * Builds ChannelGridAdapter instances for a given Context, which is the only way to obtain one
 * since the constructor is private. It fills the activity field from that Context when the Context
 * is an Activity.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class ChannelGridAdapter_ extends ChannelGridAdapter {
  private Context context_;

  private ChannelGridAdapter_(Context context) { context_ = context; init_(); }

  public static ChannelGridAdapter_ getInstance_(Context context) { return new ChannelGridAdapter_(context);
}

  private void init_() {
    // For any other Context only a warning is logged, and activity keeps whatever value it had.
    if (context_ instanceof Activity) {
      activity = ((Activity) context_);
 } else {
      Log.w("ChannelGridAdapter_", "Due to Context class "+context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
       }     }

  /**
   * Swaps the Context and repeats the injection.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
