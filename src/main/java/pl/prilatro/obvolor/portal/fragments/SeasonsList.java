/*
 * Shows the seasons of the product the parent SeasonsPager is displaying as a vertical list. Every
 * count and row is read straight from seriesDetailsManager, with no copy kept here. The fragment
 * listens on the event bus only between onResume and onPause, and a Changed event for its own
 * product id redraws the whole list. Tapping a row hands that season's id to the parent pager, and
 * getContentHeight lets the parent size itself to the list.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.models.Season;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.seasons_list)
public class SeasonsList extends BaseFragment {

    @ViewById protected RecyclerView recyclerView;

    @DimensionPixelSizeRes(R.dimen.season_row_height) protected int rowHeight;
    @DimensionPixelSizeRes(R.dimen.size_18sp) protected int size18sp;
    @DimensionPixelSizeRes(R.dimen.tab) protected int size16dp;

    @Bean protected SeriesDetailsManager seriesDetailsManager;
    @Bean protected ToastUtils toastUtils;

    /**
     * Created with the fragment and reused when the view is recreated. It holds no data of its
     * own, so notifyDataSetChanged is enough to pick up new details.
     */
    final RecyclerView.Adapter adapter = new SeasonsAdapter();
    @Bean EventBus eventBus;

    /**
     * Works only while nested inside a SeasonsPager: any other parent fails the cast, and having
     * no parent gives a null pointer.
     */
    protected int getProductId() {
        return ((SeasonsPager) getParentFragment()).getProductId();
    }

    @AfterViews
    protected void setup() {

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Events carrying another product's id are ignored.
     */
    @Subscribe
    public void onChange(SeriesDetailsManager.Changed changed) {

        if (changed.getId() == getProductId())
            update();
    }

    @Override
    public void onResume() {
        super.onResume();

        eventBus.register(this);

        // Refreshes on every resume so that changes made while unregistered still show.
        update();
    }

    private void update() {

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        eventBus.unregister(this);
    }

    /**
     * Pixel height of all rows plus two fixed extras. For example, 3 seasons at a 48 px row with
     * extras of 24 and 16 px give 144 + 40 = 184 px. Before the details load the count is 0, so
     * only the extras remain.
     */
    public int getContentHeight() {
        return rowHeight * adapter.getItemCount() + size18sp + size16dp;
    }

    class SeasonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class SeasonsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView title;
            private final View line;
            /**
             * Set by onBindViewHolder before setup, and kept so that a click reports the season
             * this row last showed.
             */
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

            public void setup(boolean addLine) {

                // A season with an empty title falls back to the season_number format string
                // filled with the season number.
                if (TextUtils.isEmpty(season.getTitle())) {
                    title.setText(String.format(getString(R.string.season_number), season.getNumber()));
                } else {
                    title.setText(season.getTitle());
                }

                // The divider under the row is hidden on the last row.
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
            seasonHolder.setSeason(seriesDetailsManager.getProductDetails(getProductId()).getSeason(position));
            // Every row except the last shows the line: with 3 seasons, positions 0 and 1 get it
            // and position 2 does not.
            seasonHolder.setup(position < seriesDetailsManager.getProductDetails(getProductId()).countSeasons() - 1);
        }

        @Override
        public int getItemCount() {
            // Reports 0 until the product's details are loaded, so bind never asks for details
            // that are not there yet.
            return seriesDetailsManager.isLoaded(getProductId())? seriesDetailsManager.getProductDetails(getProductId()).countSeasons(): 0;
        }
    }

    private SeasonsPager getSeasonsPager() {
        return (SeasonsPager)getParentFragment();
    }
}
