/*
 * Builds ChannelProgramAdapter instances for a Context through getInstance_. It assigns the time
 * provider, program details manager, event bus, login manager, toast helper and REST client from
 * their getInstance_ factories, then sets activity when the Context is an Activity. Finally it
 * calls setup, so that method sees every field already assigned.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ChannelProgramAdapter_ extends ChannelProgramAdapter {
  private Context context_;

  private ChannelProgramAdapter_(Context context) { context_ = context; init_(); }

  public static ChannelProgramAdapter_ getInstance_(Context context) { return new ChannelProgramAdapter_(context);
}

  private void init_() {
    timeProvider = CurrentTimeProvider_.getInstance_(context_);
    programDetailsManager = ProgramDetailsManager_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    mmLoginManager = MmLoginManager_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    restClient = RestClient_.getInstance_(context_);
    // A non-Activity Context only logs a warning; activity is left as it was.
    if (context_ instanceof Activity) {
      activity = ((Activity) context_);
 } else {
      Log.w("ChannelProgramAdapter_", "Due to Context class "+context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
       }
    // Runs last in init_, so it also runs again on every rebind.
    setup();
  }

  /**
   * Replaces the Context and repeats all injection followed by setup.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
