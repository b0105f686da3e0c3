/*
 * Shows one packet, picked by the packageId argument, as a grid of its products with a buy button
 * and a description. setup loads the details through PacketDetailsManager; while the fragment is
 * resumed it listens on the event bus, and each Changed event or resume reruns update, which
 * toggles the spinner and, once data is loaded, sorts the packet's products into per-kind lists.
 * The adapter reads those lists and the packet back through the PacketDetailsProvider methods, so
 * they must change together with notifyDataSetChanged. geocheck probes the API off the main thread
 * and continues on the UI thread to payment, an error dialog or the error manager.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.managers.PacketDetailsManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.PacketDetailsAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_package_details)
public class PacketDetailsFragment
        extends BaseFragment
        implements PacketDetailsAdapter.PacketDetailsProvider {

    @ViewById
    protected ImageView backgroundImage;

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById

    protected View loading;
    @ViewById
    protected Toolbar toolbar;
    /**
     * Kept as a field so the posted measuring task can change the span count after layout.
     */
    private GridLayoutManager layoutManager;

    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected PacketDetailsAdapter adapter;
    @Bean
    protected PacketDetailsManager packetsManager;
    @Bean
    protected ActionHelper actionHelper;
    @Bean
    Strings strings;
    @Bean
    protected RestClient restClient;
    @Bean
    protected ToastUtils toastUtils4BaseFragment;
    @Bean
    protected ErrorManager errorManager;

    @DimensionRes(R.dimen.product_width)
    protected float productWidth;

    /**
     * Rebuilt by setupView on every update; the provider counts and getters index straight into
     * these lists.
     */
    final List<Product> vodList = Lists.newArrayList();
    final List<Product> seriesList = Lists.newArrayList();
    final List<Product> liveList = Lists.newArrayList();
    final List<Product> specialList = Lists.newArrayList();
    /**
     * Stays -1 when the fragment is created without a packageId argument.
     */
    @FragmentArg
    protected int packageId = -1;

    Packet packet;

    @Click
    protected void contact() {
        getMainActivity().showContactForm(packageId);
    }

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);

        // Starts at 3 columns as a placeholder; the real count is set once the list's width is
        // known.
        layoutManager = new GridLayoutManager(getContext(), 3);

        layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());

        recyclerView.setLayoutManager(layoutManager);

        // column count follows the measured width, never fewer than 3
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The view can be torn down before the posted task runs, and the teardown sets
                // recyclerView to null.
                if (recyclerView == null) return;
                int width = recyclerView.getWidth();
                Timber.i("Screen W=" + width + ", cell W=" + productWidth + ", cols=" + width / PacketDetailsFragment.this.productWidth);
                // The division truncates: a 1080 px wide list with 300 px cells gives 3.6, so 3
                // columns; 600 px gives 2, which is raised to 3 below.
                int cols = (int) (width / PacketDetailsFragment.this.productWidth);
                if (cols < 3) cols = 3;
                layoutManager.setSpanCount(cols);
                adapter.setMaxSpan(cols);
                // The adapter is attached only here, so its first layout uses the measured span
                // count and max span rather than the placeholder 3.
                recyclerView.setAdapter(adapter);
            }
        });

        adapter.setDetailsProvider(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        View view = toolbar.findViewById(R.id.logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // When isFirstRun() is true the details are always fetched; otherwise a fetch happens only
        // if the manager has nothing loaded for this packageId.
        if (isFirstRun()) {
            packetsManager.loadDetails(packageId);
        } else {
            if (!packetsManager.isLoaded(packageId)) {
                packetsManager.loadDetails(packageId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so Changed events arrive only while
        // resumed; calling update right away picks up any change made while paused.
        bus.register(this);
        update();
    }

    private void update() {
        // The spinner follows the manager's loading state for this packet id only.
        loading.setVisibility(packetsManager.isLoading(packageId) ? View.VISIBLE : View.GONE);

        if (packetsManager.isLoaded(packageId)) {
            setupView();
        }
    }

    private void setupView() {
        packet = packetsManager.get(packageId);
        // Clearing first keeps repeated updates from appending the same products twice.
        vodList.clear();
        seriesList.clear();
        liveList.clear();
        specialList.clear();
        for (Product product : packet.getProducts()) {
            // A product flagged both as vod or serial and as live goes to vodList because that
            // check comes first; anything matching neither kind ends up in specialList.
            if (product.isVod() || product.isSerial()) {
                vodList.add(product);
            } else if (product.isLive()) {
                liveList.add(product);
            } else {
                specialList.add(product);
            }
        }
        toolbar.setTitle(packet.getTitle());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onDataChanged(PacketDetailsManager.Changed event) {
        update();
    }

    @Override
    public String getDescription() {
        // Null until setupView has loaded the packet.
        if (packet == null) {
            return null;
        }
        return packet.getDescription();
    }

    @Override
    public String getBuyButtonText() {
        if (packet == null) {
            return null;
        }

        // With a real payment the price is formatted into the price_button_text resource;
        // otherwise a fixed label is shown.
        if (packet.hasAnRealPayment()) {
            return String.format(getString(R.string.price_button_text),
                    strings.formatPrice(packet.getSchedules().getPrice()));
        } else {
            return "Kupuj\u0119";
        }
    }

    @Override
    public int countLive() {
        return liveList.size();
    }

    @Override
    public int countVod() {
        return vodList.size();
    }

    @Override
    public int countSeries() {
        return seriesList.size();
    }

    @Override
    public Product getVod(int index) {
        return vodList.get(index);
    }

    @Override
    public Product getSeries(int index) {
        return seriesList.get(index);
    }

    @Override
    public Epg getLive(int index) {
        Product product = liveList.get(index);
        // A fresh Epg is built from the live product on each call, copying its active flag, id,
        // title and images.
        return Epg.builder()
                .active(product.isActive())
                .id(product.getId())
                .title(product.getTitle())
                .logos(product.getImages())
                .build();
    }

    @Override
    public void onBuyClicked(boolean buyable) {
        if (buyable) {
            getMainActivity().showPacketPayment(packet.getId());
        } else {
            toastUtils.showErrorDialog(getActivity(), getString(R.string.not_buyable));
        }
    }

    @Background
    protected void geocheck(boolean buyable) {
        try {
            // Called only to see whether the API rejects the request; the returned configuration
            // is ignored.
            restClient.getApi().getPlayerConfiguration(0, null);
            onNoGeoIpError(buyable);
        } catch (ApiException e) {
            onGeoIpError(e, buyable);
        }
    }

    @UiThread
    protected void onNoGeoIpError(boolean buyable) {
        // The background call may finish after the fragment has left its activity, in which case
        // nothing is shown.
        if (!isAdded()) return;
        if (buyable) {
            getMainActivity().showPacketPayment(packet.getId());
        } else {
            toastUtils.showErrorDialog(getActivity(), getString(R.string.not_buyable));
        }
    }

    @UiThread
    protected void onGeoIpError(ApiException e, boolean buyable) {
        if (!isAdded()) return;
        // Only messages starting with subscriber.identity or geoip. go to the error manager; any
        // other API error, or one with no message, proceeds as if the check had passed.
        if (e.getMessage() != null && (e.getMessage().startsWith("subscriber.identity") || e.getMessage().startsWith("geoip."))) {
            errorManager.onError(this, e);
        } else {
            onNoGeoIpError(buyable);
        }
    }

    @Override
    public void onVodClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public void onChannelClicked(Epg epg) {
        getMainActivity().showTvChannel(epg.getId());
    }

    @Override
    public void onSeriesClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public boolean isBuyable() {
        // False while the packet is not loaded, not buyable, or already paid.
        return packet != null && packet.isBuyable() && !packet.isPayed();
    }

    @Override
    public boolean hasPayment() {
        return packet.hasAnRealPayment() || packet.hasTestPayment();
    }

    @Override
    public int countSpecials() {
        return specialList.size();
    }

    @Override
    public Product getSpecial(int position) {
        return specialList.get(position);
    }

    @Override
    public void onSpecialClicked(Product product) {
    }
}
