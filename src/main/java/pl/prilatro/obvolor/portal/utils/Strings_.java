/*
 * Creates the single shared instance on the first request, bound to the application context. It
 * then fills in the strike-through color and the context before calling setup, because setup's
 * formatters and get depend on that order.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;

public final class Strings_
  extends Strings
{

  private Context context_;
  private static Strings_ instance_;

  private Strings_(Context context) {
    context_ = context;
  }

  public static Strings_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new Strings_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    strikethColor = ContextCompat.getColor(context_, R.color.odl_price);
    context = context_;
    setup();
  }

}
