/*
 * Shows the offline downloads in a grid, and acts as the provider that DownloadsAdapter queries by
 * position, with all items, states and progress read from OfflineModeManager. Between onResume and
 * onPause it listens on the event bus and for connectivity changes. Item events trigger targeted
 * adapter notifications, while a general change or a resume runs a full refresh. Connectivity is
 * pushed into AppStateController, whose offline flag drives the toolbar icon, what the navigation
 * button does and a cover view that stays until offline mode is accepted. An optional product id,
 * kept across recreation, makes the list scroll to that product once it is present.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp;
import pl.prilatro.obvolor.portal.views.adapters.DownloadsAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_downloads)
public class DownloadsFragment extends TvBaseFragment implements DownloadsAdapter.Provider, ConnectivityChangeListener {
    /**
     * Product to scroll to once it is available. It is cleared to null after a successful scroll,
     * so later refreshes do not jump back to it, and it is replaced by the product of each
     * ItemAdded event.
     */
    @FragmentArg
    @InstanceState
    protected Integer productId;

    @Bean
    protected EventBus bus;

    @Bean
    protected DownloadsAdapter adapter;

    @Bean
    protected ColSpace4dp colSpace;

    @Bean
    protected AppStateController appStateController;

    /**
     * Width of one grid cell in pixels, used on tablets to derive the column count from the list
     * width.
     */
    @DimensionRes(R.dimen.download_item_width)
    protected float productWidth;

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected View loading;

    @ViewById
    protected View noDownloads;

    @ViewById
    protected View acceptCover;

    @Bean
    protected Strings strings;

    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected OfflineModeManager offlineModeManager;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;
    @Bean
    MmLoginManager mmLoginManager;
    private GridLayoutManager layoutManager;
    /**
     * Offline flag seen by the previous updateBackIcon call, used to detect a switch from offline
     * to online. onResume resets it, so a change that happened while paused does not count as a
     * switch.
     */
    private boolean wasOffline;

    @Override
    protected void removeSelf() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Click
    protected void accepted() {
        // Storing acceptance before update() lets updateAcceptCover hide the cover, which is shown
        // only while offline and not yet accepted.
        appStateController.setOfflineAccepted(true);
        update();
    }

    @Subscribe
    public void onEvent(AppStateController.OfflineModeChanged event) {
        toastUtils.dev("Offline " + event.isOffline());
        // updateBackIcon may also navigate home here, when this event takes the app from offline
        // back to online.
        updateBackIcon();
        updateAcceptCover();
    }

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        // Starts with one column; on tablets the span count is raised after layout.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setProvider(this);
        if (getMainActivity().isTablet()) {
            // Posting defers the calculation until the list has been laid out and has a real
            // width, and the adapter is attached only after the span count is set. The null checks
            // cover the fragment being detached, or its views released, before the post runs.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    if (recyclerView == null) return;
                    // With a 1000 px list and 300 px cells, 1000 / 300 truncates to 3 columns. A
                    // list narrower than one cell gives 0, which is raised to 1, and the spacing
                    // decoration is added only for two or more columns.
                    int spanCount = (int) (recyclerView.getWidth() / productWidth);
                    if (spanCount == 0) spanCount = 1;
                    boolean decorate = spanCount > 1;
                    if (decorate) recyclerView.addItemDecoration(colSpace);
                    layoutManager.setSpanCount(spanCount);
                    recyclerView.setAdapter(adapter);
                }
            });
        } else {
            recyclerView.setAdapter(adapter);
        }

        if (toolbar != null) {
            toolbar.setTitle(R.string.downloads_title);
            toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
            updateBackIcon();
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While offline the navigation button leads out of the activity through
                    // askToExit, instead of popping this fragment.
                    if (appStateController.isOffline()) {
                        askToExit();
                    } else {
                        removeSelf();
                    }
                }
            });
        }
    }

    /**
     * Time in ms of the last click that opened the exit dialog; it is 0 until then, so the first
     * click always opens the dialog.
     */
    long exitClickTime;

    /**
     * A click more than 1500 ms after the last dialog opening shows the exit dialog, whose
     * positive action finishes the activity; a quicker second click finishes it at once. Clicks at
     * 10000 and 11000 ms: the first opens the dialog, and the second, 1000 ms later, finishes the
     * activity.
     */
    private void askToExit() {
        if (System.currentTimeMillis() - exitClickTime > 1500)  {
            exitClickTime= System.currentTimeMillis();
            toastUtils.showOfflineExitDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    getActivity().finish();
                }
            });
        } else {
            getActivity().finish();
        }
    }

    /**
     * Shows a close icon while offline and a back arrow while online. When wasOffline is true and
     * the app is now online, it also asks the main activity to show home.
     */
    private void updateBackIcon() {
        if (appStateController.isOffline()) {
            log("off close X");
            toolbar.setNavigationIcon(R.drawable.ic_clear_white_36dp);
        } else {
            log("off close ->");
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
            if (wasOffline) {
                getMainActivity().showHome();
            }
        }
        wasOffline = appStateController.isOffline();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is undone in onPause, so events raised while paused are not delivered,
        // and the update() below catches up on them.
        bus.register(this);
        wasOffline = appStateController.isOffline();
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, this);
        update();
    }

    /**
     * Full refresh: loading view, empty view, whole adapter, pending scroll, back icon and accept
     * cover. scrollToProduct comes after notifyDataSetChanged, so it works against the current
     * data.
     */
    private void update() {
        loading.setVisibility(offlineModeManager.isLoading() ? View.VISIBLE : View.GONE);
        updateNoDownloads();
        adapter.notifyDataSetChanged();
        scrollToProduct();
        updateBackIcon();
        updateAcceptCover();
    }

    private void updateAcceptCover() {
        boolean show = appStateController.isOffline() && !appStateController.isOfflineAccepted();
        acceptCover.setVisibility(show ? View.VISIBLE : View.GONE);
        if (acceptCover.getVisibility() == View.VISIBLE) {
            new Exception("downfrag " + this).printStackTrace();
        }
    }

    /**
     * Returns early while no product is pending, while the manager is loading, or while the
     * product has no index yet. In each of those cases productId stays set, so a later update or
     * ItemAdded retries the scroll.
     */
    private void scrollToProduct() {
        if (productId == null) {
            log(" scrollToProduct - no product");
            return;
        }
        if (offlineModeManager.isLoading()) {
            log(" scrollToProduct - loading");
            return;
        }
        int position = offlineModeManager.indexOf(productId);
        if (position < 0) {
            log(" scrollToProduct - no position");
            return;
        }
        recyclerView.scrollToPosition(position);
        log(" scrollToProduct - scroll to " + position);
        productId = null;
    }

    private void log(String s) {
        Timber.i("DwnlFrag " + s);
    }

    private void updateNoDownloads() {
        // The empty view appears only once loading has finished and the count is zero, so during
        // loading only the loading view shows.
        boolean show = !offlineModeManager.isLoading() && getItemCount() == 0;
        noDownloads.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        // Unregisters from both sources before super.onPause, the reverse of the order in
        // onResume.
        ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
        bus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onEvent(OfflineModeManager.ItemStateChanged event) {
        adapter.notifyItemChanged(event.getPosition());
    }

    @Subscribe
    public void onEvent(OfflineModeManager.ItemAdded event) {
        adapter.notifyItemInserted(event.getPosition());
        updateNoDownloads();
        // The new item becomes the scroll target, replacing any product still pending.
        productId = event.getProductId();
        scrollToProduct();
    }

    @Subscribe
    public void onEvent(OfflineModeManager.ItemRemoved event) {
        adapter.notifyItemRemoved(event.getPosition());
        updateNoDownloads();
    }

    @Subscribe
    public void onEvent(OfflineModeManager.Changed event) {
        update();
    }

    protected ProductDetails getDetailsByPosition(int position) {
        return offlineModeManager.getDetailsByIndex(position);
    }

    /**
     * Product id of the item at a position. Actions like restore, pending checks and bookmarks use
     * it to address the manager by product rather than by index.
     */
    @Override
    public int getItemId(int position) {
        return getDetailsByPosition(position).getId();
    }

    @Override
    public int getItemCount() {
        return offlineModeManager.getCount();
    }

    @Override
    public OfflineModeManager.ItemState getItemState(int position) {
        return offlineModeManager.getItemStateByPosition(position);
    }

    @Override
    public float getItemProgress(int position) {
        return offlineModeManager.getItemProgressByPosition(position);
    }

    @Override
    public void detailsClicked(int position) {
        showDownloadDetails(getItemId(position));
    }

    /**
     * Requires login, then a network connection, then no pending operation for the product. The
     * first two failures show a toast; a pending operation returns silently.
     */
    @Override
    public void restoreClicked(int position) {
        if (!mmLoginManager.isLoggedIn()) {
            toastUtils.displayLong(getString(R.string.user_not_logged_in_error));
            return;
        }
        if (!ConnectionBuddy.getInstance().hasNetworkConnection()) {
            toastUtils.displayLong(getString(R.string.license_renew_offline_error));
            return;
        }
        if (isVodOperationInProgress(position)) {
            return;
        }
        offlineModeManager.restoreVodLicense(getItemId(position));
    }

    @Override
    public Date getLicenseEnd(int position) {
        // A null end from the manager is returned as null; otherwise the millisecond value becomes
        // a Date.
        Long end = offlineModeManager.getLicenseEndByIndex(position);
        if (end == null) {
            return null;
        }
        return new Date(end);
    }

    @Override
    public boolean isVodOperationInProgress(int position) {
        return offlineModeManager.isPending(getItemId(position));
    }

    @Override
    public int getTimeWatched(int position) {
        Integer time = offlineModeManager.getBookmark(getItemId(position), null);
        // A missing bookmark counts as 0 watched.
        return time == null ? 0 : time;
    }

    private void showDownloadDetails(int productId) {
        getMainActivity().showOfflineSerialDetails(productId, null);
    }

    /**
     * "VOD" maps to a movie, and "SERIAL" or "VOD_SERIAL" map to a serial. Any other value throws,
     * and a null type makes the string switch throw NullPointerException.
     */
    @Override
    public Type getItemType(int position) {
        String type = getDetailsByPosition(position).getType();
        switch (type) {
            case "VOD": return Type.Movie;
            case "SERIAL":
            case "VOD_SERIAL": return Type.Serial;
            default: throw new RuntimeException("unsupported type " + type + " at position " + position);
        }
    }

    @Override
    public void itemClicked(int position) {
        // Complete plays, Queued or Partial resumes, and Recording pauses. Any other state only
        // shows a developer toast.
        OfflineModeManager.ItemState state = getItemState(position);
        switch (state) {
            case Complete:
                offlineModeManager.playByPosition(position);
                break;
            case Queued:
            case Partial:
                offlineModeManager.resumeVodByPosition(position);
                break;
            case Recording:
                offlineModeManager.pauseByPosition(position);
                break;
            default:
                toastUtils.dev("no action for state " + state);
        }
    }

    @Override
    public String getItemTitle(int position) {
        return getDetailsByPosition(position).getTitle();
    }

    @Override
    public String getItemCover(int position) {
        return offlineModeManager.getCoverByPosition(position);
    }

    @Override
    public int getItemDuration(int position) {
        return getDetailsByPosition(position).getDuration();
    }

    @Override
    public Integer getItemRating(int position) {
        return getDetailsByPosition(position).getRating();
    }

    @Override
    public void removeClicked(int position) {
        // Ignored while an operation is pending for the product.
        if (isVodOperationInProgress(position)) {
            return;
        }
        // The id is captured before the dialog opens, so confirming removes this product even if
        // positions shift while the dialog is shown.
        final int productId = getItemId(position);
        new MaterialDialog.Builder(getActivity())
                .title("")
                .content(R.string.remove_download_question)
                .positiveText("tak")
                .negativeText("nie")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        offlineModeManager.removeItemByProductId(productId);
                    }
                })
                .show();
    }

    @Override
    public boolean isLicenseOutdated(int position) {
        Long end = offlineModeManager.getLicenseEndByIndex(position);
        // A missing end time counts as outdated, as does one the time provider reports as past.
        return end == null || currentTimeProvider.isPast(end);
    }

    @Override
    public void onConnectionChange(ConnectivityEvent event) {
        // Only CONNECTED counts as online; every other state marks the app offline.
        boolean connected = event.getState() == ConnectivityState.CONNECTED;
        appStateController.setOffline(!connected);
    }
}
