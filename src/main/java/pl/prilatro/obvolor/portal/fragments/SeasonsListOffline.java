/*
 * Lists the seasons that offlineModeManager returns for the productId argument. On setup the
 * fragment hides the seasons title and looks up the product's stored details; with none it calls
 * removeSelf and never attaches the adapter. Each update copies the returned seasons into a local
 * list that the adapter reads. Updates run on resume, and on Changed or ItemRemoved events for
 * this product while the fragment is registered between onResume and onPause. Row taps and
 * scrollToPosition both hand a season id to the parent SeasonsPagerOffline.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.Season;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.seasons_list)
public class SeasonsListOffline extends BaseFragment {

    @ViewById protected RecyclerView recyclerView;
    @ViewById protected View seasonsTitle;

    @DimensionPixelSizeRes(R.dimen.season_row_height) protected int rowHeight;
    @DimensionPixelSizeRes(R.dimen.size_18sp) protected int size18sp;
    @DimensionPixelSizeRes(R.dimen.tab) protected int size16dp;

    /**
     * Filled from the fragment arguments under the productId key; stays 0 when none was passed.
     */
    @FragmentArg protected int productId;

    @Bean protected OfflineModeManager offlineModeManager;
    @Bean protected ToastUtils toastUtils;

    final RecyclerView.Adapter adapter = new SeasonsAdapter();
    @Bean protected EventBus eventBus;
    /**
     * One list for the whole fragment lifetime. update clears and refills it in place because the
     * adapter reads this exact instance.
     */
    private List<Season> seasons = Lists.newArrayList();
    /**
     * Non-null only while the manager still had this product; scrollToPosition does nothing once
     * it is cleared.
     */
    private ProductDetails productDetails;

    public int getProductId() {
        return productId;
    }

    @AfterViews
    protected void setup() {
        seasonsTitle.setVisibility(View.GONE);

        productDetails = offlineModeManager.getDetailsById(productId);

        // Without stored details there is nothing to list, so the fragment removes itself and
        // skips the adapter setup.
        if (productDetails == null) {
            removeSelf();

            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Subscribe
    public void onChange(SeriesDetailsManager.Changed changed) {

        if (changed.getId() == getProductId())
            update();
    }

    @Override
    public void onResume() {
        super.onResume();

        eventBus.register(this);

        update();
    }

    /**
     * Re-reads the seasons, then redraws. For example, a manager returning two seasons yields two
     * rows, at positions 0 and 1.
     */
    private void update() {
        seasons.clear();
        seasons.addAll(offlineModeManager.getAvailableSeasons(productId));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Unregisters before the base pause runs, so no event is handled during or after pausing.
        eventBus.unregister(this);

        super.onPause();
    }

    /**
     * Pending target for scrollToPosition; null means there is nothing to scroll to.
     */
    Integer seasonIndex;
    Integer episodeIndex;

    // Scrolls using the stored seasonIndex/episodeIndex fields; the arguments are not used.
    public void scrollToPosition(int seasonPosition, int episodePosition) {
        // Acts only when both indices are set, the view still exists and the product's details are
        // present.
        if (seasonIndex == null || episodeIndex == null)
            return;
        if (recyclerView == null || productDetails == null) {
            return;
        }

        // seasonIndex is a position in seasons and must be below its size, or get throws. The
        // parent is then asked to show that season.
        recyclerView.scrollToPosition(seasonIndex);
        getSeasonsPager().showSeason(seasons.get(seasonIndex).getId());
    }

    class SeasonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class SeasonsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView title;
            private final View line;
            private Season season;

            public void setSeason(Season season) {
                this.season = season;
            }

            public SeasonsViewHolder(View seasonView) {
                super(seasonView);

                title = (TextView) seasonView.findViewById(R.id.title);
                line = seasonView.findViewById(R.id.line);

                seasonView.setOnClickListener(this);
            }

            /**
             * Must follow setSeason, since it reads the season's title and number.
             */
            public void setup(boolean addLine) {

                if (TextUtils.isEmpty(season.getTitle())) {
                    title.setText(String.format(getString(R.string.season_number), season.getNumber()));
                } else {
                    title.setText(season.getTitle());
                }

                line.setVisibility(addLine? View.VISIBLE: View.GONE);
            }

            @Override
            public void onClick(View v) {
                getSeasonsPager().showSeason(season.getId());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SeasonsViewHolder(
                    LayoutInflater.from(getActivity()).inflate(R.layout.season_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SeasonsViewHolder seasonHolder = (SeasonsViewHolder) holder;
            seasonHolder.setSeason(seasons.get(position));
            // Every row except the last gets the divider line.
            seasonHolder.setup(position < seasons.size() - 1);
        }

        @Override
        public int getItemCount() {
            return seasons.size();
        }
    }

    private SeasonsPagerOffline getSeasonsPager() {
        return (SeasonsPagerOffline)getParentFragment();
    }

    /**
     * When the product leaves offline storage, clearing productDetails disables scrollToPosition.
     * update then reloads the seasons from the manager.
     */
    @Subscribe
    public void onEvent(OfflineModeManager.ItemRemoved itemRemoved) {
        if (itemRemoved.getProductId() == getProductId()) {
            productDetails = null;
            update();
        }
    }
}
