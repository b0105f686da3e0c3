/*
 * Shows an agreement screen for adult content and, on confirmation, starts the action handled by
 * AdultActionManager, then applies follow-ups chosen by lockType and postAction. The manager posts
 * Changed events on the bus, which this fragment listens to only between onResume and onPause.
 * update() redraws the loading indicator, agreement text and title from the manager. When the
 * action has succeeded, it reloads the matching content and removes the parental control screens.
 * The agreement is fetched in setup() when isFirstRun() reports true.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AdultActionManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.ProductsManager;
import pl.prilatro.obvolor.portal.managers.SeriesManager;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.parent_control_screen)
public class ParentalControlFragment extends BaseFragment {

    @FragmentArg
    protected PostAction postAction;

    @FragmentArg
    protected ParentPinManager.LockType lockType;

    @ViewById
    protected TextView text;

    @ViewById
    protected View loading;

    @ViewById
    protected View body;

    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected EventBus bus;

    @Bean
    protected SubscriberDetailManager subscriberDetailManager;

    @Bean
    protected AdultActionManager adultActionManager;

    @Bean
    protected SeriesManager seriesManager;

    @Bean
    protected ToastUtils toastUtils;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @AfterViews
    protected void setup() {
        // The title starts empty and is replaced by the agreement title once the agreement has
        // loaded.
        toolbar.setTitle("");
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The reset and agreement load happen only when isFirstRun() reports true, so a recreated
        // view keeps the loaded agreement and any action state.
        if (isFirstRun()) {
            adultActionManager.reset();
            adultActionManager.loadAgreement();
        }
    }

    @Click
    protected void confirm() {
        adultActionManager.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Changes made while the fragment was paused were not delivered, so the state is redrawn
        // on resume.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onEvent(AdultActionManager.Changed e) {
        update();
    }

    private void update() {
        // The view fields are null before binding and after the view is destroyed, so an event
        // arriving at those times is ignored.
        if (loading == null) {
            return;
        }
        // The spinner shows while either the confirmation action or the agreement request is
        // running.
        loading.setVisibility(adultActionManager.isLoading() || adultActionManager.isLoadingAgreement() ? View.VISIBLE : View.GONE);
        if (adultActionManager.hasAgreement()) {
            body.setVisibility(View.VISIBLE);
            // The agreement content is rendered as HTML into the text view.
            text.setText(Html.fromHtml(adultActionManager.getAgreement().getContent()));
            toolbar.setTitle(adultActionManager.getAgreement().getTitle());
        } else {
            body.setVisibility(View.GONE);
        }
        // Success and error are checked only once the action is no longer loading.
        if (adultActionManager.isLoading()) {
            return;
        }
        if (adultActionManager.isSuccess()) {
            if (lockType != null) {
                switch (lockType) {
                    case Movies:
                        productsManager.reload();
                        break;
                    case Series:
                        seriesManager.reload();
                        break;
                }
            }
            if (postAction != null) {
                switch (postAction) {
                    case reloadSubscriberDetails:
                        subscriberDetailManager.load();
                        break;
                    // Besides reloading subscriber details, this opens the parent PIN screen,
                    // which reloads them again after its own unlock.
                    case showPin:
                        subscriberDetailManager.load();
                        getMainActivity().showParentPin(ParentPinFragment.PostAction.reloadSubscriberDetails);
                        break;
                }
            }
            if (getMainActivity() != null) {
                // Closes the parental control screens once success has been handled.
                getMainActivity().removeParentalControlFragments();
            }
        } else if (adultActionManager.hasError()) {
            toastUtils.displayLong(adultActionManager.getError());
        }
    }


    public static enum PostAction {
        showPin,
        reloadSubscriberDetails
    }
}
