/*
 * Shows the user's payments in a RecyclerView, with a loading indicator and a login cover. The
 * cover is visible only while the user is neither logged in nor logging in. Payment data comes
 * from whatever provider getPaymentsProvider returns, and the fragment answers the adapter's
 * listener calls for the count, each item and clicks. Bus events from the login manager and the
 * provider refresh the screen, but only between onResume and onPause, while the fragment is
 * registered. The provider is reloaded only when logged in, and after a login change only if
 * activate has already run.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ActivePaymentsProvider;
import pl.prilatro.obvolor.portal.managers.BasePaymentsProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.ActivePaymentsAdapter;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp;

@EFragment(R.layout.fragment_active_payments)
public class PaymentsPageFragment extends BaseFragment implements Activable, ActivePaymentsAdapter.ItemClickListener {

    @Bean protected ActivePaymentsProvider activePaymentsProvider;

    @Bean protected ToastUtils toastUtils;

    @Bean protected MmLoginManager loginManager;

    @ViewById protected RecyclerView recyclerView;

    @Bean protected ActivePaymentsAdapter adapter;
    @Bean protected ColSpace4dp colSpace;
    @Bean protected EventBus bus;
    @Bean protected ActionHelper actionHelper;

    private GridLayoutManager layoutManager;

    @DimensionRes(R.dimen.current_program_width) protected float productWidth;

    @ViewById protected View loading;

    private boolean wasActivated;

    @ViewById protected View loginCover;

    /**
     * Subclasses can override this to back the page with another provider, since every read and
     * reload in this class goes through it.
     */
    protected BasePaymentsProvider getPaymentsProvider() {
        return activePaymentsProvider;
    }

    @Click protected void loginButton(){
        getMainActivity().showLogIn();
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        updateLoginCover();
        // wasActivated stops a login change from fetching payments for a page that has never been
        // activated.
        if (loginManager.isLoggedIn() && wasActivated) {
            getPaymentsProvider().reload();
        }
    }

    @Subscribe
    public void onEvent(MmLoginManager.StateChanged event) {
        updateLoginCover();
    }

    private void updateLoginCover() {
        loginCover.setVisibility(loginManager.isLoggedIn() || loginManager.isLoading() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void activate() {
        // Set before the login check, so a LoginStatusChanged that arrives later can still reload
        // even if this call could not.
        wasActivated = true;

        if (loginManager.isLoggedIn()) {
            getPaymentsProvider().reload();
        }
        update();
    }

    @Subscribe
    public void onPaymentsListChanged(ActivePaymentsProvider.Changed event) {
        update();
    }

    private void update() {
        updateLoginCover();
        // The spinner stays up while either the payments or the login state is still loading.
        loading.setVisibility(getPaymentsProvider().isLoading() || loginManager.isLoading() ? View.VISIBLE : View.GONE);
        adapter.update();
    }

    @AfterViews
    protected void setup() {
        adapter.setItemClickListener(this);
        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setItemClickListener(this);

        if (isTablet()) {
            // column count depends on the measured width, so wait for layout
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run after the fragment has detached or its view has
                    // been destroyed, when recyclerView is nulled.
                    if (getActivity() == null || recyclerView == null) {
                        return;
                    }

                    // Truncating division, for example a width of 1000 with productWidth 300 gives
                    // 3 columns, and a width under productWidth gives 0, which is raised to 1.
                    int columnsCount = (int) (recyclerView.getWidth() / productWidth);
                    if (columnsCount < 1) {
                        columnsCount = 1;
                    }

                    if (columnsCount > 1) {
                        // Column spacing is added only for multi-column grids.
                        recyclerView.addItemDecoration(colSpace);
                    }

                    layoutManager.setSpanCount(columnsCount);
                    // The adapter is attached only after the span count is set, so the first
                    // layout already uses the final column count.
                    recyclerView.setAdapter(adapter);
                }
            });
        }
        else {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Unlike activate, this reloads without checking the login state.
     */
    protected void loadDataOnCreate() {
        getPaymentsProvider().reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Refreshes right after registering, because events posted while paused were not received.
        update();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaching unregisters the RecyclerView from the adapter, which is held in a field and
        // can outlive this view.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void itemClicked(Payment payment) {
        // A click acts on the payment's product, not on the payment itself.
        Product product = payment.getProduct();
        actionHelper.onClicked(product);
    }

    @Override
    public int countPayments() {
        return getPaymentsProvider().size();
    }

    @Override
    public Payment getPayment(int position) {
        return getPaymentsProvider().getPayment(position);
    }

}
