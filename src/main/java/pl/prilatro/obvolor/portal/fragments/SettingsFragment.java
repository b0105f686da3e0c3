/*
 * Settings screen made of a single RecyclerView driven by SettingsAdapter, which calls back
 * through SettingsListener to read state and trigger actions such as opening devices, sign-in,
 * help, agreements, wallet and several configuration dialogs. Subscriber details are loaded when
 * logged in: from setup on first run, from onResume if none are held, and on a login status
 * change. The adult-lock state comes from subscriberDetailManager and adultActionManager, and bus
 * events from the login, subscriber and adult managers re-render the list through
 * adapter.update(). The instance is retained across configuration changes.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AdultActionManager;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.SettingsAdapter;

@EFragment(R.layout.fragment_recycler)
public class SettingsFragment
        extends BaseFragment
        implements SettingsAdapter.SettingsListener {

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected SettingsAdapter adapter;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected EventBus bus;

    @Bean
    protected ParentPinManager parentPinManager;

    @Bean
    protected SubscriberDetailManager subscriberDetailManager;

    @Bean
    protected AdultActionManager adultActionManager;

    /**
     * Saved to and restored from the instance state bundle under the key apiInfoEnabled.
     */
    @InstanceState
    protected boolean apiInfoEnabled;

    @Override
    public boolean isApiInfoEnabled() {
        return apiInfoEnabled;
    }

    private void update() {
        adapter.update();
    }

    private int counter = 1;

    @AfterViews
    protected void setup() {

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);

        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        adapter.setSettingsListener(this);

        // Details are requested here only when both isFirstRun() and the login check pass.
        if (isFirstRun() && loginManager.isLoggedIn()) {
            subscriberDetailManager.load();
        }
    }

    @Subscribe
    public void onEvent(MmLoginManager.StateChanged event) {
        update();
    }

    /**
     * A login status change triggers a details load only when the user is now logged in; nothing
     * is loaded on logout.
     */
    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        if (loginManager.isLoggedIn()) {
            subscriberDetailManager.load();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
        // onResume also fills in details that are still missing, such as after an earlier load did
        // not complete, while skipping the request when they are already held.
        if (loginManager.isLoggedIn() && !subscriberDetailManager.hasDetails()) {
            subscriberDetailManager.load();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance means its fields survive activity recreation; the view is still
        // rebuilt, so setup() runs again.
        setRetainInstance(true);
    }

    @Override
    public void openDevicesList() {
        getMainActivity().openDevicesList();
    }

    @Override
    public void openSignIn() {
        // Any pending parent-pin retry is cancelled before switching to the login screen.
        parentPinManager.cancelRetryAction();
        getMainActivity().showLogIn();
    }

    @Override
    public void appVersionClicked() {
    }

    @Override
    public void showChangeUriDialog() {
        new ChangeUriDialog().show(getActivity().getSupportFragmentManager(), "[ChangeUriDialog]");
    }

    @Override
    public void openPromoCodeDialog() {
        PromoCodeDialog_.builder().build().show(getActivity().getSupportFragmentManager(), "[PromoCodeDialog]");
    }

    @Subscribe
    public void onEvent(SubscriberDetailManager.Changed event) {
        update();
    }

    @Subscribe
    public void onEvent(AdultActionManager.Changed event) {
        update();
    }

    @Override
    public boolean isAdultLockBusy() {
        return subscriberDetailManager.isLoading() || adultActionManager.isLoading();
    }

    @Override
    public boolean isAdultLockActive() {
        // The lock counts as active when details exist and either adult content is not accepted or
        // the pin is not verified; with no details it reports inactive.
        if (subscriberDetailManager.hasDetails())
            return !subscriberDetailManager.getSubscriberDetail().isAdultAccepted() || !subscriberDetailManager.getSubscriberDetail().isPinVerified();
        return false;
    }

    @Override
    public void toggleAdultControl() {
        // Checks run in order: ignore taps while loading, request details if none are held,
        // otherwise act on the flags. Accepted false with pin verified shows the accept screen,
        // then reloads details; accepted false with pin unverified shows accept, then pin;
        // accepted true with pin unverified shows the pin screen; both true enables the lock.
        if (subscriberDetailManager.isLoading())
            return;

        if (!subscriberDetailManager.hasDetails()) {
            subscriberDetailManager.load();
            return;
        }

        if (!isAdultLockSet())
            return;

        if (isAdultLockActive()) {
            if (!subscriberDetailManager.getSubscriberDetail().isAdultAccepted()) {
                getMainActivity().showParentAccept(
                        subscriberDetailManager.getSubscriberDetail().isPinVerified() ?
                                ParentalControlFragment.PostAction.reloadSubscriberDetails :
                                ParentalControlFragment.PostAction.showPin);
            } else if (!subscriberDetailManager.getSubscriberDetail().isPinVerified()) {
                getMainActivity().showParentPin(ParentPinFragment.PostAction.reloadSubscriberDetails);
            }
        } else
            adultActionManager.enableAdultLock();
    }

    @Override
    public boolean isAdultLockSet() {
        // Considered set only once details are present and no details load is running.
        return !subscriberDetailManager.isLoading() &&
                subscriberDetailManager.hasDetails();
    }

    @Override
    public void openHelp() {
        getMainActivity().showHelp();
    }

    @Override
    public void showAgreements() {
        getMainActivity().showAgreements();
    }

    @Override
    public void showChangeSsoUrlDialog() {
        new ChangeSsoUrlDialog().show(getActivity().getSupportFragmentManager(), "[ChangeSsoUriDialog]");
    }

    @Override
    public void showChangeSsoClientIdDialog() {
        new ChangeSsoClientIdDialog().show(getActivity().getSupportFragmentManager(), "[ChangeSsoClientIdDialog]");
    }

    @Override
    public void openWallet() {
        getMainActivity().showWallet();
    }

}
