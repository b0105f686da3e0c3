/*
 * Singleton bean that gets a Firebase Analytics instance for its injected context once injection
 * has finished.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class Stats {

  @RootContext protected Context context;
  private FirebaseAnalytics firebaseAnalytics;

  public void dev(final String dev) {
  }

  /**
   * Needs the context, so it runs after injection rather than in a constructor.
   */
  @AfterInject protected void setup() {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }
}
