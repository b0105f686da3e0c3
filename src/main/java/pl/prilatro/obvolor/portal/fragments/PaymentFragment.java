/*
 * Drives the payment screen for one product, chosen by the productType and productId fragment
 * arguments. While the fragment is resumed, PaymentManager and PaymentDetailsManager change events
 * each run update(). update() reads the managers' current state to show progress, leave the
 * screen, show a blocking dialog, or finish after a payment. The fragment also serves as the
 * PaymentAdapter listener: the adapter pulls agreements and product details through it and calls
 * the start*Payment methods. Those methods pass productId, the schedule id and the checked
 * agreements to PaymentManager, whose result comes back as another Changed event.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.PacketDetailsManager;
import pl.prilatro.obvolor.portal.managers.PacketsManager;
import pl.prilatro.obvolor.portal.managers.PaymentDetailsManager;
import pl.prilatro.obvolor.portal.managers.PaymentManager;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.PaymentAdapter;

@EFragment(R.layout.fragment_payment)
public class PaymentFragment extends BaseFragment implements PaymentAdapter.Listener {


    /**
     * The type picks which manager reloads details after a successful payment; None makes
     * getProductDetails, hasProductDetails and reloadProductDetails throw a RuntimeException.
     */
    public enum ProductType{Vod, Serial, Live, Packet, None}
    @Bean protected EventBus bus;
    @ViewById protected Toolbar toolbar;
    @ViewById protected View loading;
    @ViewById protected RecyclerView recyclerView;
    @Bean protected PaymentAdapter adapter;
    /**
     * Stays None unless the argument bundle carries a product type.
     */
    @FragmentArg
    protected ProductType productType=ProductType.None;

    /**
     * Key for every per-product lookup in the managers; it stays null if the argument is absent.
     */
    @FragmentArg
    protected Integer productId;

    @Bean protected PaymentManager paymentManager;
    @Bean protected PacketsManager packetsManager;
    @Bean protected PacketDetailsManager packetDetailsManager;
    @Bean protected CurrentEpgProvider currentEpgProvider;
    @Bean protected EpgManager epgManager;
    @Bean protected ProductDetailsManager productDetailsManager;
    @Bean protected SeriesDetailsManager seriesDetailsManager;
    @Bean protected PaymentDetailsManager paymentDetailsManager;
    @Bean EpgProgramDetailsManager epgProgramDetailsManager;
    @Bean protected ToastUtils toastUtils;

    /**
     * Created the first time update() sees a payment in progress, then reused; onDestroyView
     * dismisses it and drops the reference.
     */
    protected MaterialDialog pleaseWaitDialog;




    /**
     * Redraws only from manager state, never from event contents, so it can run any number of
     * times. Three cases: details neither loaded nor loading pops the screen; details still
     * loading leaves only the loading indicator; loaded details refresh the list and title and
     * then handle the payment state.
     */
    private void update() {
        loading.setVisibility(paymentManager.isLoadingAgreements()?View.VISIBLE:View.GONE);
        if (!hasProductDetails() && !paymentDetailsManager.isLoading(productId)) {
            // details neither loaded nor loading: leave the screen
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else if (!hasProductDetails()) {
        } else {
            adapter.update();
            toolbar.setTitle(getProductDetails().getTitle());
            // A running payment gets a modal dialog that cannot be cancelled and shows an
            // indeterminate spinner.
            if (paymentManager.isLoading()) {
                if (pleaseWaitDialog == null) {
                    pleaseWaitDialog = new MaterialDialog.Builder(getActivity())
                            .content(R.string.please_wait)
                            .cancelable(false).autoDismiss(false).progress(true, 0).build();
                }
                pleaseWaitDialog.show();
            } else {
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.dismiss();
                }
                // On success the manager state is cleared and the product details are reloaded.
                // For Live and Packet the EPG data is reloaded as well, and then the screen is
                // closed.
                if (paymentManager.isPaid()) {
                    paymentManager.clear();
                    reloadProductDetails();
                    // if it is live or packet to reload all lists
                    if (productType == ProductType.Live || productType == ProductType.Packet) {
                        reloadAllTvData();
                    }
                    getActivity().onBackPressed();
                } else if (paymentManager.hasError()) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.payment)
                            .content(paymentManager.getError())
                            .positiveText("ok").show();
                    paymentManager.clear();
                }
            }
        }
    }

    /**
     * Resets cached EPGs and reloads the current-EPG provider, so the TV lists reflect the new
     * purchase.
     */
    private void reloadAllTvData() {
        // called when payment for live or packet is made
        epgManager.resetEpgs();
        currentEpgProvider.reload();
    }

    /**
     * Vod reloads through productDetailsManager, Serial through seriesDetailsManager, and Live
     * through paymentDetailsManager. Packet reloads both the packets list and the packet's
     * details.
     */
    private void reloadProductDetails() {
        // called when payment for anything is made
        // reload product details
        switch (productType) {
            case Vod:
                productDetailsManager.loadDetails(productId);
                break;
            case Serial:
                seriesDetailsManager.loadDetails(productId);
                break;
            case Live:
                paymentDetailsManager.loadDetails(productId);
                break;
            case Packet:
                packetsManager.reload();
                packetDetailsManager.loadDetails(productId);
                break;
            default:
                // should not happen
                throw new RuntimeException("unsupported product type "+productType);
        }

    }

    /**
     * Runs once the views are bound. On a first run it starts loading agreements, wallet amount
     * and payment details; otherwise it reloads details only when none are cached for productId.
     */
    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
        toolbar.setTitle("");
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The listener is set before the adapter is attached, so the adapter's first queries
        // already reach this fragment.
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        if (isFirstRun()) {
            paymentManager.loadAgreements();
            paymentManager.loadWalletAmount();
            paymentDetailsManager.loadDetails(productId);
        } else {
            if (!paymentDetailsManager.isLoaded(productId)) {
                paymentDetailsManager.loadDetails(productId);
            }
        }
    }

    @Override
    public Set<Integer> getCheckedAgreements() {
        return paymentManager.getCheckedAgreement();
    }

    @Override
    public void startPostpaidPayment() {
        // Every pay* method uses the same arguments: productId, the schedule id from the loaded
        // details, and the checked agreements. The outcome arrives later through
        // PaymentManager.Changed.
        paymentManager.payPostpaid(productId, getProductDetails().getScheduleId(), getCheckedAgreements());
    }

    @Override
    public void startFreePayment() {
        paymentManager.payFree(productId, getProductDetails().getScheduleId(), getCheckedAgreements());
    }

    @Override
    public int getAvailPeriod() {
        // Reads the first schedule's payment duration, so it depends on details being loaded.
        return getProductDetails().getSchedules().getFirst().getPaymentDuration();
    }

    @Subscribe
    public void onEvent(PaymentManager.Changed event) {
        update();
    }

    @Subscribe
    public void onEvent(PaymentDetailsManager.Changed event) {
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        // Unregistering here keeps update() from running while the fragment is not resumed.
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not retained across configuration changes; the state that outlives it is
        // held by the managers.
        setRetainInstance(false);
    }

    @Override
    public ProductDetails getProductDetails() {
        switch (productType) {
            case Vod:
            case Serial:
            case Live:
            case Packet:
                return paymentDetailsManager.getProductDetails(productId);
        }
        // should not happen
        throw new RuntimeException("unsupported product type "+productType);
    }

    @Override
    public boolean hasProductDetails() {
        switch (productType) {
            case Vod:
            case Serial:
            case Live:
            case Packet:
                return paymentDetailsManager.isLoaded(productId);
        }
        throw new RuntimeException("unsupported product type "+productType);
    }

    @Override
    public int countAgreements() {
        return paymentManager.countAgreements();
    }

    @Override
    public Agreement getAgreement(int position) {
        return paymentManager.getAgreement(position);
    }

    @Override
    public void startWalletPayment() {
        paymentManager.payWallet(productId, getProductDetails().getScheduleId(), getCheckedAgreements());
    }

    @Override
    public void startSmsPayment(String code) {
        paymentManager.paySms(productId, getProductDetails().getScheduleId(), getCheckedAgreements(), code);
    }


    @Override
    public void onDestroyView() {
        AndroidUtils.hideKeyboard(toolbar);
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean isFormValid() {
        return paymentManager.canDoPayment(getCheckedAgreements());
    }

    @Override
    public void startTestPayment() {
        paymentManager.payTest(productId, getProductDetails().getScheduleId(), getCheckedAgreements());
    }
}
