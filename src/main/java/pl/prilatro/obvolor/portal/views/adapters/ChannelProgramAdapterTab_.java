/*
 * Builds ChannelProgramAdapterTab instances for a Context through getInstance_. It injects the
 * time provider, program details manager and toast helper from their own getInstance_ factories,
 * then fills activity when the Context is an Activity.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ChannelProgramAdapterTab_ extends ChannelProgramAdapterTab {
  private Context context_;

  private ChannelProgramAdapterTab_(Context context) { context_ = context; init_(); }

  public static ChannelProgramAdapterTab_ getInstance_(Context context) { return new ChannelProgramAdapterTab_(context);
}

  private void init_() {
    timeProvider = CurrentTimeProvider_.getInstance_(context_);
    programDetailsManager = ProgramDetailsManager_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    // Otherwise only a warning is logged, and activity keeps its previous value.
    if (context_ instanceof Activity) {
      activity = ((Activity) context_);
 } else {
      Log.w("ChannelProgramAdapterTa", "Due to Context class "+context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
       }     }

  /**
   * Replaces the Context and reruns init_, so all three bean references are fetched again for the
   * new Context.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
