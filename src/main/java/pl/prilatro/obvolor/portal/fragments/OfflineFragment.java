/*
 * Offline-mode prompt with yes and no buttons wired by @Click. Yes records that the user answered
 * (kept in saved instance state), switches AppStateController to offline and moves it to the
 * operational state. No turns offline off, resets the controller and finishes the activity. The
 * fragment is subscribed to the bus only between onResume and onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EFragment(R.layout.offline_splash)
public class OfflineFragment extends BaseFragment {

    @Bean
    protected EventBus bus;
    @Bean
    protected AppStateController appStateController;


    @InstanceState
    protected boolean alreadyAnswered;

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        bus.register(this);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Click
    protected void yes() {
        this.alreadyAnswered = true;
        appStateController.setOffline(true);
        appStateController.setStateToOperational();


    }

    @Click
    protected void no() {
        appStateController.setOffline(false);
        appStateController.reset();
        getActivity().finish();
    }

    @Subscribe
    public void onAppStateChanged(AppStateController.Changed e) {

    }

}
