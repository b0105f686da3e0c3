/*
 * Builds DevicesAdapter instances for a Context through getInstance_. It injects the devices
 * provider and login manager from their factories; rebind swaps the Context and injects both
 * again.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.managers.DevicesProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;

public final class DevicesAdapter_ extends DevicesAdapter {
  private Context context_;

  private DevicesAdapter_(Context context) { context_ = context; init_(); }

  public static DevicesAdapter_ getInstance_(Context context) { return new DevicesAdapter_(context);
}

  private void init_() {
    devicesProvider = DevicesProvider_.getInstance_(context_);
    loginManager = MmLoginManager_.getInstance_(context_);
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
