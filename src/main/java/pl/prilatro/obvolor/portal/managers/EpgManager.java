/*
 * Keeps a singleton, in-memory guide of live channels and their per-channel programme schedules
 * for one selected day. reload fetches the channel list in the background, and updateAllChannels
 * fills allChannels and channelsMap on the UI thread if its request token still matches.
 * Per-channel schedules are then fetched on demand by loadChannelIfNeeded or reloadChannel and
 * stored in epgs. Stale results are discarded by comparing a token: a long counter for the channel
 * list and a random Integer per channel in pendingRequestIds. Changes are announced on the event
 * bus as ChannelsChanged or EpgChanged so listeners can redraw.
 */
package pl.prilatro.obvolor.portal.managers;

import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpgManager {

    /**
     * Posted without payload when the channel list or the loading flag changes; listeners re-read
     * countChannels and getChannel.
     */
    public class ChannelsChanged {}

    /**
     * Posted when one channel's schedule was stored, dropped, started loading or failed; the id
     * tells listeners which channel to refresh.
     */
    public class EpgChanged {

        private final int channelId;

        public EpgChanged(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }
    }

    @Bean protected LiveCategoryProvider categoryProvider;

    @Bean protected RecordingManager recordingManager;

    @Bean protected EventBus bus;

    @Bean protected CurrentTimeProvider currentTimeProvider;

    @Bean protected RestClient client;

    @Bean protected CurrentEpgProvider currentEpgProvider;

    /**
     * Channel list in server order; its index positions drive getChannel and the neighbour window
     * in dropUnwantedChannels.
     */
    final List<Epg> allChannels = Lists.newArrayList();

    /**
     * The same Epg objects as allChannels keyed by channel id, rebuilt together with the list in
     * updateAllChannels.
     */
    final Map<Integer, Epg> channelsMap = Maps.newHashMap();

    /**
     * Channel id to the token of its in-flight schedule request. Presence means the channel is
     * loading, and a result is applied only while its token is still stored here, so clearing or
     * removing an entry cancels that request's effect.
     */
    final Map<Integer, Integer> pendingRequestIds = Maps.newHashMap();

    /**
     * Loaded schedules by channel id; an empty Epg is stored when the server returned no lives, so
     * such a channel still counts as loaded.
     */
    final Map<Integer, Epg> epgs = Maps.newHashMap();

    /**
     * Neighbours kept on each side of a reloaded channel; schedules further away are dropped.
     */
    final int keepOnOneSide = 4;

    final Random random = new Random();

    /**
     * Category and joined filter string of the last applied channel list, compared in
     * reloadIfNeeded to detect a changed selection.
     */
    private String lastCategory;

    private String lastFilters;

    /**
     * Set by a parental control state change to force the next reloadIfNeeded to refetch; cleared
     * once a new list is applied.
     */
    private boolean dirty;

    public Date getDay() {
        return day;
    }

    /**
     * Start of the requested range; getSince uses its exact time, not midnight, so the default
     * range runs from construction time to the end of that day.
     */
    private Date day = new Date();

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Token for channel list loads; reload and reset increment it so an older loadAllInBkg result
     * fails the equality check.
     */
    private long requestId = 0;

    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public int countChannels() {
        return allChannels.size();
    }

    public Epg getChannel(int index) {
        return allChannels.get(index);
    }

    @AfterInject
    protected void setup() {
        // Registers the @Subscribe handlers below; this must run after injection because bus is
        // injected.
        bus.register(this);
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        // A login change clears all schedules but keeps the channel list.
        resetEpgs();
    }

    public boolean isDateSelected() {
        return day != null;
    }

    public void clearDate() {
        // Sets the day back to the current time rather than null.
        day = new Date(currentTimeProvider.currentTimeMillis());
    }

    public void reset() {
        Timber.i("EgpProvider reset");
        allChannels.clear();
        channelsMap.clear();
        pendingRequestIds.clear();
        // Bumping the token makes any channel list load still in flight be ignored when it
        // returns.
        requestId++;
        loading = false;
        notifyChanged();
        resetEpgs();
    }

    public void setDate(Date date) {
        log("set program date " + date + ", skip=" + (date.compareTo(day) == 0));
        // A date equal to the millisecond is a no-op; any other date discards all schedules
        // because they cover the old day.
        if (date.compareTo(day) == 0) {
            return;
        }
        day = date;
        resetEpgs();
    }

    public void resetEpgs() {
        log("reset epgs");
        // Clearing the tokens makes every in-flight schedule result fail isCurrentRequest. Ids are
        // copied before epgs is cleared so each formerly loaded channel still gets an EpgChanged.
        pendingRequestIds.clear();
        List<Integer> channelIds = Lists.newArrayList(epgs.keySet());
        epgs.clear();
        for (int channelId : channelIds) {
            notifyEpgChanged(channelId);
        }
    }

    private void dropEpg(int channelId) {
        log("drop epg " + channelId);
        // A change is posted only when a schedule was held, while a pending request is cancelled
        // either way.
        if (epgs.remove(channelId) != null) {
            notifyEpgChanged(channelId);
        }
        pendingRequestIds.remove(channelId);
    }

    public void reloadChannel(int channelId) {
        // Ids not in the current channel list are ignored.
        if (!channelsMap.containsKey(channelId)) {
            return;
        }
        log("reload epg: " + channelId);
        // Pruning first leaves data only for channels near this one; this channel is always in the
        // keep set, so it is never dropped here.
        dropUnwantedChannels(channelId);
        // A fresh random token replaces any earlier one, so an older request for this channel is
        // ignored when it returns; the EpgChanged that follows lets views show the loading state.
        pendingRequestIds.put(channelId, newReqNumber());
        notifyEpgChanged(channelId);
        loadChannelEpgBkg(channelId, pendingRequestIds.get(channelId), getChannelById(channelId).getTitle());
    }

    /**
     * Keeps the reloaded channel plus up to keepOnOneSide neighbours on each side in list order.
     * For example, index 10 keeps indexes 6 to 14, and the window is cut short near the ends. If
     * the channel is not in allChannels, reloadedIndex is -1 and indexes 0 to 3 are kept. The drop set is
     * collected first because dropEpg changes the maps being iterated.
     */
    private void dropUnwantedChannels(int justReloadedChannelId) {
        Set<Integer> channelIdList = Sets.newHashSet();
        channelIdList.add(justReloadedChannelId);
        int reloadedIndex = getChannelIndexById(justReloadedChannelId);
        for (int i = reloadedIndex - 1; i >= 0 && i >= reloadedIndex - keepOnOneSide; --i) {
            channelIdList.add(allChannels.get(i).getId());
        }
        for (int i = reloadedIndex + 1; i < allChannels.size() && i <= reloadedIndex + keepOnOneSide;
                ++i) {
            channelIdList.add(allChannels.get(i).getId());
        }
        log("number of channels to keep " + channelIdList.size() + ", "
                + channelIdList);
        Set<Integer> channelsToDrop = Sets.newHashSet();
        for (Integer channelId : epgs.keySet()) {
            if (channelIdList.contains(channelId)) {
                continue;
            }
            channelsToDrop.add(channelId);
        }
        for (Integer channelId : pendingRequestIds.keySet()) {
            if (channelIdList.contains(channelId)) {
                continue;
            }
            channelsToDrop.add(channelId);
        }
        log("number of channels to drop " + channelsToDrop.size() + ", "
                + channelsToDrop);
        for (Integer channelId : channelsToDrop) {
            dropEpg(channelId);
        }
    }

    /**
     * Runs on a background thread after a 200 ms delay; the first token check lets a request
     * cancelled during that delay skip the network call.
     */
    @Background(delay = 200)
    protected void loadChannelEpgBkg(int channelId, Integer requestId,
            String title) {
        long timeProc = System.currentTimeMillis();
        try {
            if (!isCurrentRequest(channelId, requestId)) {
                return;
            }
            // The schedule is requested by channel title for the range getSince to getTill, and
            // only the first returned Epg is used.
            List<Epg> lives = client.getApi().getEpg(getSince(), getTill(), title)
                    .getLives();
            // Programmes flagged as recordable are mapped to -1 and handed to recordingManager
            // with the result.
            Map<Integer, Integer> availableRecordings = Maps.newHashMap();
            if (!lives.isEmpty()) {
                Epg epg = lives.get(0);
                for (EpgProgram epgProgram : epg.getEpgProgrammes()) {
                    if (epgProgram.isRecordingAvailable()) {
                        availableRecordings.put(epgProgram.getId(), -1);
                    }
                }
            }
            updateChannelEpg(channelId, lives, requestId, availableRecordings);
        } catch (ApiException e) {
            onLoadChannelEpgError(channelId, requestId, e);
        } catch (Exception ex) {
            onLoadChannelEpgError(channelId, requestId, null);
        }
        Timber.i("GET EPG TIME: " + (System.currentTimeMillis() - timeProc));
    }

    @UiThread
    protected void onLoadChannelEpgError(int channelId, Integer requestId, ApiException e) {
        // Rechecked on the UI thread because the channel may have been reloaded or dropped
        // meanwhile. A current error removes the token and stores no schedule, so a later
        // loadChannelIfNeeded call starts a new load.
        if (!isCurrentRequest(channelId, requestId)) {
            return;
        }
        pendingRequestIds.remove(channelId);
        notifyEpgChanged(channelId);
    }

    @UiThread
    protected void updateChannelEpg(int channelId, List<Epg> lives,
            Integer requestId, Map<Integer, Integer> availableRecordings) {
        // Results whose token no longer matches are logged and discarded, including their
        // recording flags.
        if (!isCurrentRequest(channelId, requestId)) {
            log("ignore " + channelId + " update - not current request");
            return;
        }
        log("Update epg " + channelId);
        pendingRequestIds.remove(channelId);
        if (lives.size() > 0) {
            epgs.put(channelId, lives.get(0));
        } else {
            epgs.put(channelId, Epg.builder().build());
        }
        recordingManager.updateRecordings(availableRecordings);
        notifyEpgChanged(channelId);

    }

    private boolean isCurrentRequest(int channelId, Integer requestId) {
        // False when no request is pending, for example after resetEpgs or dropEpg.
        if (!pendingRequestIds.containsKey(channelId)) {
            return false;
        }
        return pendingRequestIds.get(channelId) == requestId;
    }

    protected long getSince() {
        return day.getTime();
    }

    /**
     * Same calendar day as getSince at 23:59:59 in the default time zone, with the milliseconds of
     * day kept; for example 14:30:12.500 gives 23:59:59.500.
     */
    protected long getTill() {
        Date endOfDay = new Date(getSince());
        endOfDay.setHours(23);
        endOfDay.setMinutes(59);
        endOfDay.setSeconds(59);
        return endOfDay.getTime();
    }

    private Integer newReqNumber() {
        return random.nextInt();
    }

    public boolean isLoadingChannel(int channelId) {
        return pendingRequestIds.containsKey(channelId);
    }

    public void loadChannelIfNeeded(int channelId) {
        // A load starts only when the channel is neither pending nor loaded, so after a failure
        // the next call here retries.
        if (isLoadingChannel(channelId)) {
            return;
        }
        if (isChannelLoaded(channelId)) {
            return;
        }
        reloadChannel(channelId);
    }

    private boolean isChannelLoaded(int channelId) {
        return epgs.containsKey(channelId);
    }

    public int getProgramIndex(int channelId, final int programId) {
        Integer progIndex;
        int chanProgCount = countChannelPrograms(channelId);
        // Returns -1 when the channel has no loaded programmes or none has the given id, and
        // otherwise the position in the programme list.
        if (chanProgCount == 0) {
            return -1;
        }
        progIndex = Iterables.indexOf(
                epgs.get(channelId).getEpgProgrammes(),
                new Predicate<EpgProgram>() {
                    @Override
                    public boolean apply(@Nullable EpgProgram program) {
                        return programId == program.getId();
                    }
                }
                );
        return progIndex;
    }

    private void notifyEpgChanged(int channelId) {
        log("notify epg changed " + channelId);
        bus.post(new EpgChanged(channelId));
    }

    private void log(String message) {
        Timber.i("EPGMAN " + message);
    }

    public int getChannelIndexById(final int channelId) {
        // Unknown ids give -1, because the null lookup result is not found in the list.
        return allChannels.indexOf(channelsMap.get(channelId));
    }

    public void reloadIfNeeded() {
        log("RelIfNeeded countChannels=" + countChannels());
        log("RelIfNeeded lastCategory=" + lastCategory + " " + getCategory());
        log("RelIfNeeded lastFilters=" + lastFilters + " " + makeLastFilters());
        log("RelIfNeeded dirty=" + dirty);

        // Refetches when the list is empty, the category or joined filters differ from the last
        // applied ones, or the dirty flag is set; allChannels is cleared first so countChannels
        // reports 0 while loading.
        if (countChannels() == 0
                || !Strings.equals(lastCategory, getCategory())
                || !Strings.equals(lastFilters, makeLastFilters())
                || dirty) {
            allChannels.clear();
            notifyChanged();
            reload();
        }

    }

    public Epg getChannelById(int channelId) {
        Epg chan = channelsMap.get(channelId);
        if (chan != null) {
            // The loaded schedule's status is written onto the shared channel object, so the
            // returned Epg carries it; unknown ids return null.
            if (epgs.containsKey(channelId)) {
                chan.setStatus(epgs.get(channelId).getStatus());
            }
        }
        return chan;
    }

    public int countChannelPrograms(int channelId) {
        if (isChannelLoaded(channelId)) {
            return epgs.get(channelId).countPrograms();
        }
        return 0;
    }

    public EpgProgram getChannelProgram(int channelId, int progIdx) {
        // Expects a loaded channel and a valid index; countChannelPrograms gives the upper bound.
        return epgs.get(channelId).getEpgProgrammes().get(progIdx);
    }

    @SupposeUiThread
    protected void notifyChanged() {
        bus.post(new ChannelsChanged());
    }

    public void reload() {
        // The new token supersedes any running list load; category and filters are captured now so
        // the result records what was actually requested.
        requestId++;
        loading = true;
        notifyChanged();
        loadAllInBkg(requestId, getCategory(), getFilters());
    }

    private List<String> getFilters() {
        return currentEpgProvider.getFilters();
    }

    private String getCategory() {
        // An empty selection becomes null so it compares equal to a null lastCategory.
        if (TextUtils.isEmpty(categoryProvider.getSelectedCategory())) {
            return null;
        }
        return categoryProvider.getSelectedCategory();
    }

    @Background(serial = "all_channels")
    protected void loadAllInBkg(long loadRequestId, String category, List<String> list) {
        try {
            updateAllChannels(loadRequestId, client.getApi().getLiveListNoPrograms(0, 1000, category, list),
                    category, list);
        } catch (ApiException e) {
            loadAllChannelsError(loadRequestId, e);
        }
    }

    @UiThread
    protected void loadAllChannelsError(long loadRequestId, ApiException e) {
        // A result from a load superseded by reload or reset leaves the loading flag untouched.
        if (loadRequestId != requestId) {
            return;
        }
        loading = false;
        notifyChanged();
    }

    @Subscribe
    public void onEvent(final ParentPinManager.ParentCtrlStateChanged event) {
        setDirty(true);
    }

    @UiThread
    protected void updateAllChannels(long loadRequestId, Epgs model, String category, List<String> list) {
        // Applied only if no reload or reset happened since this load started.
        if (loadRequestId != requestId) {
            return;
        }
        loading = false;
        dirty = false;
        allChannels.clear();
        allChannels.addAll(model.getLives());

        channelsMap.clear();
        for (Epg chan: allChannels) {
            channelsMap.put(chan.getId(), chan);
        }

        lastCategory = category;
        lastFilters = makeLastFilters(list);
        // Schedules of the previous list are discarded and their channels notified before
        // ChannelsChanged is posted.
        resetEpgs();
        notifyChanged();
    }

    private String makeLastFilters() {
        return makeLastFilters(getFilters());
    }

    private String makeLastFilters(List<String> filters) {
        // Null filters give null, so two null filter lists compare equal; otherwise ["a", "b"]
        // becomes "a,b".
        if (filters == null) {
            return null;
        }
        return Joiner.on(",").join(filters);
    }

}
