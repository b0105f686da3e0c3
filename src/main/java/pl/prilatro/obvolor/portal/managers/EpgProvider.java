/*
 * Holds the Epg channel list in two forms: an ordered list for position lookups and a map keyed by
 * id. reload marks loading, bumps requestId and passes the selected category with that id to the
 * subclass's loadInBackground. The reply comes back through update or onLoadError on the UI
 * thread, and either one drops a reply whose id is no longer current. Subclasses supply
 * notifyChanged and the time window, and a login status change on the bus triggers a reload.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public abstract class EpgProvider {

    /**
     * The list and the map hold the same Epg objects; update rebuilds both and reset clears both,
     * so they stay in step.
     */
    final List<Epg> list = Lists.newArrayList();
    final Map<Integer, Epg> map = Maps.newHashMap();
    @RootContext
    Context context;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected LiveCategoryProvider categoryProvider;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    boolean loading;
    /**
     * Each reload increments this, and a reply carries the value it was started with, so only the
     * newest request is applied. Example: reload twice gives ids 1 and 2; a late reply tagged 1 is
     * logged as canceled and ignored.
     */
    protected long requestId = 0;

    public boolean isLoading() {
        return loading;
    }

    @Subscribe
    public void onLoginStatusChanged(MmLoginManager.LoginStatusChanged loginStatusChanged) {
        reload();
    }

    @AfterInject
    protected void setup() {
        // This runs after injection because the bus must be set first; without it, login changes
        // would not trigger reload.
        this.bus.register(this);
    }

    public int countChannels() {
        return list.size();
    }

    public int getChannelId(int position) {
        return list.get(position).getId();
    }

    public void reload() {
        loading = true;
        requestId++;
        notifyChanged();
        loadInBackground(getMatrixParams(), requestId);
    }

    protected String getMatrixParams() {
        // A null or empty category becomes null, so the loader gets either a real category or
        // nothing.
        return TextUtils.isEmpty(categoryProvider.getSelectedCategory()) ? null : categoryProvider.getSelectedCategory();
    }

    public void reset() {
        log("EgpProvider reset");
        list.clear();
        map.clear();
        // requestId is left unchanged, so a request still in flight is not canceled and can fill
        // the lists again when it returns.
        loading = false;
        notifyChanged();
    }

    public void loadIfNeeded() {
        // Only an empty list starts a load; a list already filled is kept as it is.
        if (countChannels() == 0)
            reload();
    }

    public String getChannelTitleById(int channelId) {
        // map.get returns null for an unknown id, so the caller must check hasChannelWithId first
        // or getTitle throws a NullPointerException.
        return map.get(channelId).getTitle();
    }

    protected abstract void loadInBackground(String matrixParams, long requestId);

    @UiThread
    void onLoadError(ApiException e, long requestId) {
        if (this.requestId != requestId) {
            log("request canceled");
            return;
        }
        loading = false;
        notifyChanged();
        // The retry callback runs reload, which starts a fresh request under a new id.
        errorManager.onError(this, e, null, new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    @UiThread
    void update(Epgs channels, long requestId) {
        if (this.requestId != requestId) {
            log("request canceled");
            return;
        }

        // The server time is taken from the response before the channel lists are replaced.
        currentTimeProvider.updateServerTime(channels.getNow());

        List<Epg> channelList = channels.getLives();

        loading = false;

        // The old contents are replaced, not merged. If two channels share an id, the list keeps
        // both and the map keeps the later one.
        list.clear();
        list.addAll(channelList);
        log("channels: " + countChannels());

        map.clear();
        for (Epg channel : channelList)
            map.put(channel.getId(), channel);

        notifyChanged();
    }

    protected void log(String s) {
        Timber.i("CURREPG: " + s);
    }

    protected abstract void notifyChanged();

    public boolean hasChannelWithId(int id) {
        return map.containsKey(id);
    }

    public Epg getChannel(int index) {
        return list.get(index);
    }

    public Epg getChannelById(int id) {
        return map.get(id);
    }

    protected abstract long getSince();

    protected abstract long getTill();
}
