/*
 * Keeps a paged list of live channels with their programme guides, loaded from the live-list API
 * using the selected live category, sort and filters. reload fetches a first page from offset zero
 * and loadMore appends the next page; both go through a background task that posts its result back
 * to the UI thread. A rising requestId tags each load so that results or errors from a superseded
 * load are dropped, and the State field tells update whether to replace or append. Each state
 * change posts an Updated event, and a category selection event triggers a reload.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class CurrentEpgProvider {

    /**
     * Shared id of every background load, so reload can cancel all pending and running loads at
     * once.
     */
    private static final String TASK_ID = "current_epg_task";

    public class Updated {
    }

    public enum State {
        Idle, FirstLoad, LoadMore
    }

    @Bean
    protected LiveCategoryProvider categoryProvider;

    @Bean
    protected EventBus bus;

    @Bean
    protected ErrorManager errorManager;

    @BooleanRes(R.bool.md_is_tablet)
    protected boolean isTablet;

    @Bean
    protected RestClient client;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * Main-thread handler used to defer loadMore out of getChannel.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Channels in display order; map below holds the same channels by id for programme lookups,
     * and update fills both together.
     */
    final List<Epg> list = Lists.newArrayList();

    final Map<Integer, Epg> map = Maps.newHashMap();

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * True when the last page came back full, which is the signal that paging may continue; an
     * error sets it false.
     */
    boolean hasMore;

    /**
     * Incremented by every reload and loadMore; a result is applied only when its loadId still
     * equals this value.
     */
    protected long requestId = 0;

    private State state = State.Idle;

    /**
     * Page size sent as the limit of each request.
     */
    private int maxResults = 1000;

    private SortOptions sortOptions;

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public boolean isParentLock() {
        return parentLock;
    }

    private boolean parentLock;


    /**
     * Reading a row can start paging, so asking for the last row fetches the next page.
     */
    public Epg getChannel(int position) {
        triggerLoadMoreIfNeeded(position);
        return list.get(position);
    }

    /**
     * A missing sort setting falls back to a new SortOptions, so loadInBackground can read sort
     * and order without a null check.
     */
    private SortOptions getSortOptions() {
        if (sortOptions == null) {
            return new SortOptions();
        }

        return sortOptions.copy();
    }

    private boolean availableFilter;

    private boolean favoriteFilter;

    public boolean isFilterAvailable() {
        return availableFilter;
    }

    /**
     * Returns null instead of an empty list when no filter is on; with both on, the list is
     * AVAILABLE then FAVOURITE.
     */
    public List<String> getFilters() {
        if (!availableFilter && !favoriteFilter) return null;

        List<String> filters = Lists.newArrayList();

        if (availableFilter) filters.add("AVAILABLE");
        if (favoriteFilter) filters.add("FAVOURITE");

        return filters;
    }

    /**
     * Sets both flags without reloading, unlike setAvailableFilter and setFavoriteFilter; null
     * clears both.
     */
    public void setFilters(FilterOptions options) {
        if (options == null) {
            clearFilters();
        } else {
            availableFilter = options.isAvailable();
            favoriteFilter = options.isFavourite();
        }
    }

    public boolean isFilterFavorite() {
        return favoriteFilter;
    }

    /**
     * Returns the programme at index 1 of the channel's guide, or null when the channel is not
     * loaded or has fewer than two programmes.
     */
    public EpgProgram getChannel2ndProgram(int channelId) {
        if (!map.containsKey(channelId))
            return null;
        if (map.get(channelId).getEpgProgrammes().size() < 2)
            return null;
        return map.get(channelId).getEpgProgrammes().get(1);
    }

    /**
     * Same lookup at index 2, needing at least three programmes.
     */
    public EpgProgram getChannel3rdProgram(int channelId) {
        if (!map.containsKey(channelId))
            return null;
        if (map.get(channelId).getEpgProgrammes().size() < 3)
            return null;
        return map.get(channelId).getEpgProgrammes().get(2);
    }

    /**
     * Example: with maxResults 1000 and a full first page, asking for position 999 posts loadMore,
     * which requests offset 1000; any other position, a running load, or hasMore false does
     * nothing.
     */
    @SupposeUiThread
    void triggerLoadMoreIfNeeded(int position) {
        if (isLoading()) { // avoid multiple load triggering
            Timber.i("already loading, don't load more");
            return;
        }
        if (!hasMore)
            return;
        if (position == list.size() - 1) {
            Timber.i("didn't reach end of list, load more");
            // loadMore runs on a later main-loop pass, so the state change and Updated event do
            // not happen inside getChannel; isLoading is checked again because a load may have
            // begun in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isLoading()) loadMore();
                }
            });
        }
    }

    /**
     * The current channel count becomes the offset; bumping requestId means a reload started later
     * makes this page's result stale.
     */
    public void loadMore() {
        log("loadMore");
        setState(State.LoadMore);
        requestId++;
        loadInBackground(getMatrixParams(), requestId, countChannels(), getSortOptions(), getFilters());
    }

    /**
     * Any state other than Idle counts as loading.
     */
    public boolean isLoading() {
        return state != State.Idle;
    }

    /**
     * Skips when a load is already running, through reloadNoClear.
     */
    public void loadIfNeeded() {
        if (countChannels() == 0)
            reloadNoClear();
    }

    /**
     * An empty or null selected category becomes null, so the request is sent without a category.
     */
    protected String getMatrixParams() {
        if (TextUtils.isEmpty(categoryProvider.getSelectedCategory()))
            return null;
        return categoryProvider.getSelectedCategory();
    }

    public void reloadNoClear() {
        if (isLoading()) return;

        reload();
    }

    @SupposeUiThread
    protected void setState(State state) {
        this.state = state;
        bus.post(new Updated());
    }

    /**
     * Unlike reloadNoClear, runs even while loading. Example: a reload with id 5 is pending and a
     * category change reloads with id 6; if the id-5 response still arrives, update returns at
     * once and the list waits for id 6. cancel asks BackgroundExecutor to cancel and interrupt
     * older tasks, and the old list stays visible until the first page replaces it.
     */
    public void reload() {
        requestId++;
        parentLock = false;
        cancel();
        setState(State.FirstLoad);

        loadInBackground(getMatrixParams(), requestId, 0,
                getSortOptions(), getFilters());
    }

    private void cancel() {
        BackgroundExecutor.cancelAll(TASK_ID, true);
    }

    /**
     * The serial id makes loads run one after another; a task interrupted by cancel returns before
     * calling the API. The response goes to update and an ApiException to onLoadError, each tagged
     * with loadId.
     */
    @Background(id = TASK_ID, serial = "current_epg_sid")
    protected void loadInBackground(String selectedCategory, long loadId, int offset,
                                    SortOptions options, List<String> filters) {

        if (Thread.currentThread().isInterrupted()) {
            log("interrupted " + Thread.currentThread());
            return;
        }

        try {
            Epgs epgs = client.getApi()
                    .getLiveList(offset, maxResults, selectedCategory,
                            options.getSort(), options.getOrder(),
                            filters);
            update(epgs, loadId);
        } catch (ApiException e) {
            onLoadError(e, loadId);
        }
    }

    @Nullable
    public EpgProgram getChannelCurrentProgram(int channelId) {
        if (!map.containsKey(channelId))
            return null;
        if (map.get(channelId).getEpgProgrammes().size() == 0)
            return null;
        return map.get(channelId).getEpgProgrammes().get(0);
    }

    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Subscribe
    public void onCategorySelectionChanged(
            LiveCategoryProvider.SelectionChanged event) {
        reload();
    }

    public int countChannels() {
        return list.size();
    }

    /**
     * Results from a superseded load are dropped without touching state.
     */
    @UiThread
    protected void update(Epgs epgs, long loadId) {
        if (loadId != requestId) {
            return;
        }

        parentLock = false;
        // Each successful response refreshes the server time from its now field.
        currentTimeProvider.updateServerTime(epgs.getNow());

        log("loaded " + epgs.getLives().size() + " of " + maxResults);
        // Example: 1000 channels returned with maxResults 1000 sets hasMore, while 640 ends
        // paging.
        hasMore = epgs.getLives().size() >= maxResults;

        // FirstLoad replaces the list and map and LoadMore appends; any other state is rejected
        // with an AssertionFailedError.
        switch (state) {
            case FirstLoad:
                list.clear();
                map.clear();
                break;
            case LoadMore:
                break;
            default:
                Assert.fail("Cannot update list from this state " + state);
        }

        // A channel id seen again keeps both rows in list, while map points to the later one.
        for (Epg epg : epgs.getLives()) {
            list.add(epg);
            map.put(epg.getId(), epg);
        }

        log("channels count after update: " + countChannels());

        setState(State.Idle);
    }

    /**
     * Stale errors are ignored like stale results. A current error stops paging, records whether
     * the server reported an adult lock, returns to Idle and passes the error to ErrorManager with
     * a retry that starts again from the first page; channels already loaded are kept.
     */
    @UiThread
    void onLoadError(ApiException e, long loadId) {

        if (requestId != loadId) {
            log("request canceled");
            return;
        }

        hasMore = false;

        parentLock = e.isAdultLock();

        setState(State.Idle);
        errorManager.onError(this, e, null, new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    /**
     * Reloads only when the value actually changes.
     */
    public void setAvailableFilter(boolean value) {
        if (availableFilter == value) return;
        availableFilter = value;

        reload();
    }

    public void setFavoriteFilter(boolean value) {
        if (favoriteFilter == value) return;
        favoriteFilter = value;

        reload();
    }

    /**
     * Does not reload; the list keeps its old filtering until the next reload.
     */
    public void clearFilters() {
        availableFilter = false;
        favoriteFilter = false;
    }

    protected void log(String msg) {
        Timber.i("CURREPG: " + msg);
    }
}
