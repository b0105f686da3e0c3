/*
 * Subclass of Stats that creates the single instance on the first request, sets its context to the
 * application context and then runs setup, which needs that context.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Stats_
    extends Stats {
  private Context context_;
  private static Stats_ instance_;

  private Stats_(Context context) {
    context_ = context;
  }

  public static Stats_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new Stats_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private void init_() {
    context = context_;
    // Must follow the context assignment, since setup passes the context to FirebaseAnalytics.
    setup();
  }

}
