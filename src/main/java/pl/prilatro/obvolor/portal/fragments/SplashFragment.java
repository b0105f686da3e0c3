/*
 * Shows the splash layout and, while resumed, listens on the event bus for app-state changes. It
 * also schedules one call to AppStateController.initializeIfNeeded two seconds after each resume.
 * onResume registers on the bus and posts the delayed runnable. onPause unregisters and removes
 * that runnable, so initialization runs only if the fragment stays resumed for the full delay.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.LongClick;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EFragment(value = R.layout.splash)
public class SplashFragment extends BaseFragment {
    @Bean protected EventBus bus;
    @Bean protected RestClient client;
    @Bean protected AppStateController appStateController;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the delayed runnable runs
     * on that thread.
     */
    final Handler handler = new Handler();
    final Runnable updater = new Runnable() {
        @Override
        public void run() {
            appStateController.initializeIfNeeded();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
        handler.removeCallbacks(updater);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
        handler.postDelayed(updater, 2000L);
    }

    @Subscribe
    public void onAppStateChanged(AppStateController.Changed state) {
        update();
    }

    private void update() {

    }

    @Override
    @LongClick(R.id.logo)
    protected void logo() {
    }
}
