/*
 * Shows TV channels with their current and next two programs in a RecyclerView, using a single
 * column on phones and a width-based column count on tablets. The fragment acts as the adapter's
 * ChannelProvider, forwarding each lookup to CurrentEpgProvider. While resumed it listens on the
 * event bus, refreshes its views and reloads the provider every 10 seconds; onPause stops both.
 * activate() applies pending sort and filter options, reloads, and updates the child category
 * fragment. Login and provider events keep the availability and favourite checkboxes and the
 * loading and parental-lock overlays in step with the provider.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.ChannelCurrentProgramAdapter;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp;

import timber.log.Timber;

@EFragment(R.layout.fragment_current_programs)
public class TvCurrentProgramsFragment extends TvBaseFragment
        implements ChannelCurrentProgramAdapter.ChannelProvider, Activable {

    /**
     * Tag used to find an already-attached category fragment, so recreating the view reuses it
     * instead of adding a second copy.
     */
    private static final String TAG_CATEGORIES = "categories_frag";

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected CheckBox available;

    @ViewById
    protected CheckBox favorite;

    @ViewById
    protected View loading;

    @ViewById
    protected View parentLock;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected CurrentEpgProvider currentEpgProvider;

    @Bean
    protected ChannelCurrentProgramAdapter adapter;

    @Bean
    protected EventBus bus;

    @Bean
    protected LiveCategoryProvider liveCategoryProvider;

    @Bean
    protected ColSpace4dp colSpace;

    /**
     * Width of one program cell in pixels; the tablet column count divides the list width by it.
     */
    @DimensionRes(R.dimen.current_program_width)
    protected float productWidth;

    private CategoryFragment categoryFragment;

    private GridLayoutManager layoutManager;

    private SortOptions sortOptions;
    private FilterOptions filterOptions;

    /**
     * Setup view etc.
     */
    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);

        // Starts with one span; the tablet path changes the span count once the list has been
        // measured.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setChannelProvider(this);

        if (getMainActivity().isTablet()) {
            // Posted so the RecyclerView has been laid out and reports real sizes; the guard skips
            // the work if the fragment detached or the view was destroyed meanwhile.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || recyclerView == null) {
                        return;
                    }
                    // Example: a 1800 px wide landscape list with 500 px cells gives 3 columns; a
                    // 900 px wide portrait list gives 1, raised to the portrait minimum of 2.
                    int cols = (int) (recyclerView.getWidth() / productWidth);
                    if (cols < 1) {
                        cols = 1;
                    }
                    if (recyclerView.getWidth() > recyclerView.getHeight()) {
                        if (cols < 3) {
                            cols = 3;
                        }
                    } else {
                        if (cols < 2) {
                            cols = 2;
                        }
                    }
                    if (cols > 1) {
                        recyclerView.addItemDecoration(colSpace);
                    }

                    layoutManager.setSpanCount(cols);
                    // The adapter is set only after the span count, so the first layout already
                    // uses the final column count.
                    recyclerView.setAdapter(adapter);
                }
            });
        } else {
            recyclerView.setAdapter(adapter);
        }

        // The child fragment manager restores its fragments after recreation, so the lookup comes
        // first and the fragment is built and added only when absent.
        categoryFragment =
                (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);

        if (categoryFragment == null) {
            categoryFragment = CategoryFragment_
                    .builder()
                    .source(CategoryFragment.Source.Tv)
                    .build();

            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.categories, categoryFragment, TAG_CATEGORIES)
                    .commit();

        }
    }

    @CheckedChange
    protected void available(CompoundButton compoundButton) {
        log("Checked changed zz*");
        // Also fires when updateFilters calls setChecked with a changed value, which pushes the
        // same state back to the provider.
        currentEpgProvider.setAvailableFilter(compoundButton.isChecked());
    }

    private void log(String s) {
        Timber.i("TVCF " + s);
    }

    @CheckedChange
    protected void favorite(CompoundButton compoundButton) {
        currentEpgProvider.setFavoriteFilter(compoundButton.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before update() so provider or login events sent during the refresh are
        // received.
        bus.register(this);
        update();
        postPeriodicReload();
    }


    /**
     * Reloader runnable.
     */
    final Handler handler = new Handler();
    /**
     * Reloads without clearing the current list and then reschedules itself, giving one reload
     * every 10 seconds until cancelled.
     */
    final Runnable periodicReloader = new Runnable() {
        @Override
        public void run() {
            Timber.w("periodic reload of current programs");
            currentEpgProvider.reloadNoClear();
            postPeriodicReload();
        }
    };

    /**
     * Post next reload for 10 seconds in the future.
     */
    private void postPeriodicReload() {
        // Removing any pending run first keeps at most one reload queued, even when onResume is
        // called repeatedly.
        cancelPeriodicReload();
        handler.postDelayed(periodicReloader, 10000);
    }

    /**
     * Cancel the pending periodic reload.
     */
    private void cancelPeriodicReload() {
        handler.removeCallbacks(periodicReloader);
    }

    /**
     * Get data from data source and update views.
     */
    private void update() {
        loading.setVisibility(currentEpgProvider.isLoading() ? View.VISIBLE : View.GONE);
        parentLock.setVisibility(currentEpgProvider.isParentLock() ? View.VISIBLE : View.GONE);
        updateFilters();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register in onResume; cancelling also stops the reload loop while the
        // fragment is not visible.
        bus.unregister(this);
        cancelPeriodicReload();
    }


    @Override
    public void channelClicked(Epg channel) {
        getMainActivity().showTvChannel(channel.getId());
    }

    @Override
    public Epg get(int position) {
        // Positions are passed through unchanged, so they index the provider's current channel
        // order.
        return currentEpgProvider.getChannel(position);
    }

    @Override
    public EpgProgram getCurrentProgram(int channelId) {
        return currentEpgProvider.getChannelCurrentProgram(channelId);
    }

    @Override
    public EpgProgram get2ndProgram(int channelId) {
        return currentEpgProvider.getChannel2ndProgram(channelId);
    }

    @Override
    public EpgProgram get3rdProgram(int channelId) {
        return currentEpgProvider.getChannel3rdProgram(channelId);
    }

    @Override
    public int size() {
        return currentEpgProvider.countChannels();
    }

    @Override
    public void playClicked(Epg channel) {
        // The program played is the current one for this channel, looked up by channel id.
        playChannel(channel, getCurrentProgram(channel.getId()));
    }

    @Override
    public void reloadEasy() {
        // Skips the request while a load is running, so reloads do not overlap.
        if (currentEpgProvider.isLoading()) {
            return;
        }
        currentEpgProvider.reloadNoClear();
    }

    @Override
    public boolean isViewOnScreen() {
        return isAdded() && getMainActivity() != null && getMainActivity().isTvActive();
    }

    @Subscribe
    public void onSectionsChanged(CurrentEpgProvider.Updated update) {
        update();
    }

    @Override
    public void activate() {
        // The options are read and cleared, so each pending set is applied by one activation only.
        sortOptions = liveCategoryProvider.getAndClearSortOptions();
        filterOptions = liveCategoryProvider.getAndClearFilterOptions();

        log("activate current programs");
        currentEpgProvider.setFilters(filterOptions);
        currentEpgProvider.setSortOptions(sortOptions);
        currentEpgProvider.reload();
        // categoryFragment is assigned in setup(), so activate() must run after the view has been
        // set up.
        categoryFragment.loadIfNeeded();
        categoryFragment.centerSelectedCategory();
        updateFilters();
    }

    private void updateFilters() {
        // Filters are offered only to a logged-in user; otherwise both checkboxes are hidden but
        // keep their checked state.
        if (loginManagerFromBaseClass.isLoggedIn()) {
            available.setVisibility(View.VISIBLE);
            favorite.setVisibility(View.VISIBLE);
            available.setChecked(currentEpgProvider.isFilterAvailable());
            favorite.setChecked(currentEpgProvider.isFilterFavorite());
        } else {
            available.setVisibility(View.GONE);
            favorite.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onEvent(MmLoginManager.StateChanged event) {
        updateFilters();
        log("Login status info received: loading=" + loginManagerFromBaseClass.isLoading() +
                ", logged in=" + loginManagerFromBaseClass.isLoggedIn());
        toastUtils.dev("login status changed "+ loginManagerFromBaseClass.isLoggedIn());
        // Reloads only when login has finished and the TV section is active, avoiding reloads
        // while another section is shown.
        if (loginManagerFromBaseClass.isLoggedIn() && !loginManagerFromBaseClass.isLoading() && isActive()) {
            currentEpgProvider.reload();
        }
    }

    private boolean isActive() {
        return getMainActivity().isTvActive();
    }

}
