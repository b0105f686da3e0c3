/*
 * Shows the user's payments from a PaymentsProvider in a list that reuses the fragment_devices
 * layout. The adapter pulls its count and items through this fragment, which also acts as its
 * ItemClickListener. A click hands the payment's product to ActionHelper. While resumed, provider
 * and login-status events refresh the list. The loadedOnce flag survives state saving and lets a
 * restored screen close itself after a logout.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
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
import pl.prilatro.obvolor.portal.managers.BasePaymentsProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.PaymentsProvider;
import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.PaymentsAdapter;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp;

@EFragment(R.layout.fragment_devices)
public class PaymentsFragment extends BaseFragment implements PaymentsAdapter.ItemClickListener {

    @Bean protected EventBus bus;
    @ViewById protected Toolbar toolbar;
    @Bean protected MmLoginManager loginManager;
    @Bean protected PaymentsProvider paymentsProvider;
    /**
     * Set on the first run; restored from saved state so a recreated screen knows the list was
     * loaded before.
     */
    @InstanceState protected boolean loadedOnce;
    @Bean protected RowSpace4dp rowSpace;
    @Bean protected ActionHelper actionHelper;
    @Bean protected PaymentsAdapter adapter;
    @ViewById protected View loading;
    @Bean protected ToastUtils toastUtils;
    @ViewById protected RecyclerView recyclerView;

    /**
     * Toggles the loading indicator from the provider state, then refreshes the adapter.
     */
    private void update() {
        loading.setVisibility(getPaymentsProvider().isLoading()?View.VISIBLE:View.GONE);
        adapter.update();
    }


    @Subscribe
    public void onPaymentsListChanged(PaymentsProvider.Changed event){
        update();
    }

    /**
     * Every provider access goes through here, so a subclass can override this method to supply a
     * different BasePaymentsProvider.
     */
    protected BasePaymentsProvider getPaymentsProvider() {
        return paymentsProvider;
    }


    @AfterViews
    protected void setup(){
        adapter.setItemClickListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        recyclerView.addItemDecoration(rowSpace);
        recyclerView.setAdapter(adapter);
        // The layout may lack a toolbar, in which case there is no title or back navigation.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
            toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
            toolbar.setTitle(R.string.payments);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        adapter.setItemClickListener(this);
        // First run: always reload. Later runs close the screen if the list was loaded but the
        // user has since logged out, and otherwise reload only if the provider deems it needed.
        if (isFirstRun()) {
            loadedOnce = true;
            getPaymentsProvider().reload();
        } else {
            if (loadedOnce && !loginManager.isLoggedIn()) {
                // logged out since the list was loaded: leave the screen
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onBackPressed();
                    }
                });
            } else {
                getPaymentsProvider().reloadIfNeeded();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void itemClicked(Payment payment) {
        // The click acts on the payment's product, not on the payment itself.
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
    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event){
        // A logout is not handled here; only a fresh login triggers a reload.
        if (loginManager.isLoggedIn()) {
            getPaymentsProvider().reload();
        }
    }

}
