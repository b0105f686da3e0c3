/*
 * Keeps a paged list of packets, fetched 20 at a time, plus an id-to-packet map, and posts a
 * Changed event on every state change. reload clears both and fetches from offset 0. Reading the
 * last index through get schedules loadMore, which fetches from the current list size. Fetches run
 * one at a time on a serial background queue and report back on the main thread, where update and
 * onLoadError drop any result whose load id no longer matches requestId. A short page stops
 * further paging, and so do more than 15 errors in a row.
 */
package pl.prilatro.obvolor.portal.managers;

import android.os.Handler;
import android.os.Looper;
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
import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

/**
 * Single manager for loading packets.
 * Handles paging behavior. Requesting the last item of the list through get() triggers loadMore(). Loads are run serially.
 * Blocks loadMore, if errors limit reached.
 * Implements bus functions - refreshes list on login/logout events.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PacketsManager
{
    private static final int MAX_RESULTS = 20;
    private static final String LOAD_TASK_ID = "load_packets_task";
    /**
     * Main-looper handler that defers loadMore out of get(), so the state change and its Changed
     * event happen after get returns, not inside it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<Packet> list = Lists.newArrayList();
    /**
     * reload clears the map but reset does not, so ids can still be looked up after a reset.
     */
    final Map<Integer, Packet> map = Maps.newHashMap();
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected Strings strings;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected MmLoginManager loginManager;
    protected int errorCounter;
    /**
     * Raised by reset and reload. Each load carries the value current when it started, and results
     * carrying an older value are ignored.
     */
    long requestId = 0;
    /**
     * Size of the last page received. Starting at MAX_RESULTS lets the first paging check pass; a
     * page of 12 sets it to 12 and stops paging until an error or a full page sets it back to 20.
     */
    int lastElementsCount = MAX_RESULTS;
    private State state = State.Idle;
    private String error;

    public String getError()
    {
        return error;
    }

    @AfterInject
    protected void setup()
    {
        bus.register(this);
    }

    @Subscribe
    public void onLoginStatusChanged(final MmLoginManager.LoginStatusChanged status)
    {
        // Nothing to refresh when the list is empty; otherwise a login change triggers a full
        // reload.
        if(list.isEmpty())
            return;
        reload();
    }

    public boolean isLoadingNew()
    {
        return state == State.FirstLoad;
    }

    /**
     * This clears the list and raises requestId, so responses still in flight are dropped. The map
     * is left as it is.
     */
    public void reset()
    {
        list.clear();
        state = State.Idle;
        requestId++;
        notifyChanged();
    }

    public Packet getPacketByIt(final int id)
    {
        return map.get(id);
    }

    public boolean hasPacket(final int id)
    {
        return map.containsKey(id);
    }

    public Packet get(final int index)
    {
        // The paging check runs before the read. An out-of-range index skips paging and then
        // throws IndexOutOfBoundsException from list.get.
        triggerLoadMoreIfNeeded(index);
        return list.get(index);
    }

    @SupposeUiThread
    void triggerLoadMoreIfNeeded(final int index)
    {
        if(isLoading())
        {
            Timber.i("already loading, don't load more");
            return;
        }

        // A page shorter than MAX_RESULTS means the end of the data was reached.
        if(lastElementsCount != MAX_RESULTS)
            return;

        // errorCounter counts consecutive failures, so 16 failures in a row stop paging until a
        // successful update resets it to 0.
        if(errorCounter > 15)
        {
            Timber.w("max errors in row reached. stop load more to save battery");
            return;
        }

        // load more only if user requested last item
        if(index != list.size() - 1)
            return;

        Timber.i("didn't reach end of list, load more");
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The state is checked again because another load may have started between posting
                // and running.
                if(isLoading())
                    return;
                loadMore();
            }
        });
    }

    public int getCount()
    {
        return list.size();
    }

    private void log(final String s)
    {
        Timber.i(s);
    }

    public void reload()
    {
        list.clear();
        map.clear();
        setState(State.FirstLoad);
        requestId++;
        load(requestId, 0);
    }

    public void loadMore()
    {
        log("loadMore");
        setState(State.LoadMore);
        // The offset is the current list size; after two full pages that is 40. The current
        // requestId ties the result to this list.
        load(requestId, list.size());
    }

    /**
     * The shared serial id makes loads run one after another, so a loadMore queued behind a reload
     * waits for it to finish.
     */
    @Background(id = LOAD_TASK_ID, serial = LOAD_TASK_ID)
    protected void load(long loadId, int offset)
    {
        log("load in background from " + offset);

        try
        {
            // Only ApiException is caught in this method; other exceptions propagate to the
            // caller.
            update(loadId, client.getApi().getPackets(offset, MAX_RESULTS));
        }
        catch(ApiException e)
        {
            Timber.e(e, "Load list exception");
            onLoadError(loadId, e);
        }
    }

    public boolean hasError()
    {
        return !TextUtils.isEmpty(error);
    }

    public boolean isIdle()
    {
        return state == State.Idle;
    }

    public void reloadIfNeeded()
    {
        if(getCount() == 0)
            reload();
    }
    @UiThread
    protected void onLoadError(final long loadId, final ApiException e)
    {
        if(loadId != requestId)
        {
            Timber.w("Invalid request");
            return; // ignore if request id changed in the meantime
        }

        errorCounter++;
        // Set back to MAX_RESULTS, so a later get of the last item can try loadMore again after
        // the error.
        lastElementsCount = MAX_RESULTS;
        setState(State.Idle);

        // Stores the message in error, which keeps hasError true until the next successful update.
        // The retry reloads from scratch rather than repeating the failed page.
        errorManager.onError(this, e, error = strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry()
        {

            @Override
            public void retry()
            {
                reload();
            }
        });
    }

    @UiThread
    protected void update(long loadId, List<Packet> list)
    {
        if(loadId != requestId)
        {
            Timber.w("Invalid request");
            return; // ignore if request id changed in the meantime
        }

        errorCounter = 0;
        error = null;
        // A page with fewer than MAX_RESULTS items ends paging through triggerLoadMoreIfNeeded.
        lastElementsCount = list.size();
        log("Update list with " + list.size());

        // FirstLoad and LoadMore both append and return to Idle; for FirstLoad the list starts
        // empty because reload cleared it. Reaching this switch in Idle fails the assertion.
        switch(state)
        {
            case FirstLoad:
                this.list.addAll(list);
                putTuMap(list);
                setState(State.Idle);
                break;

            case LoadMore:
                this.list.addAll(list);
                putTuMap(list);
                setState(State.Idle);
                break;

            default:
                Assert.fail("Cannot update list from this state " + state);

        }
    }

    private void putTuMap(final List<Packet> list)
    {
        // A later packet with the same id replaces the earlier one in the map, while the list
        // keeps both.
        for(final Packet packet : list)
            map.put(packet.getId(), packet);
    }

    @SupposeUiThread
    void setState(State newState)
    {
        state = newState;
        notifyChanged();
    }

    private void notifyChanged()
    {
        bus.post(new Changed());
    }

    private void cancel()
    {
        BackgroundExecutor.cancelAll(LOAD_TASK_ID, true);
    }

    /**
     * Any state other than Idle counts as loading, so a FirstLoad also blocks paging.
     */
    private boolean isLoading()
    {
        return state != State.Idle;
    }

    public enum State
    {
        Idle, FirstLoad, LoadMore
    }

    public class Changed
    {
    }
}
