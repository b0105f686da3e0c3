/*
 * Holds the user's recordings directory and the state of recording starts and deletions, and
 * answers list and per-program queries. Each directory load is tagged with an incrementing request
 * id, and the UI-thread handlers ignore stale responses. Starts and removals are deduplicated
 * through pending sets keyed by program id and by recording id. Logging in marks the directory
 * dirty and logging out clears it. A successful start, or a delete given a product id, refetches
 * that program's details. Changes are announced through StateChanged, RecordingStateChanged,
 * RemoveStarted and RecordingRemoved events.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.models.RecordingDirectory;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean(scope = EBean.Scope.Singleton)
public class RecordingManager {


    @Bean
    protected EventBus bus;

    @Bean
    protected RestClient client;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ProgramDetailsManager programDetailsManager;

    @Bean
    protected Strings strings;

    @Bean
    protected ErrorManager errorManager;
    /**
     * Maps a program id to its recording id. It is filled by started recordings and by
     * updateRecordings, and entries are dropped when their recording is deleted.
     */
    private final Map<Integer, Integer> recordings = Maps.newHashMap();

    public boolean isLoading() {
        return loading;
    }

    private boolean loading;
    /**
     * Set on login so that loadIfNeeded reloads the directory.
     */
    private boolean dirty;
    /**
     * Local copy of the directory's recordings. Successful deletes remove items here without
     * fetching the directory again.
     */
    private final List<Recording> currentDirectoryRecordings = Lists.newArrayList();

    /**
     * Recording ids with a delete in flight. Each directory refresh clears this set.
     */
    private final Set<Integer> pendingRemoves = Sets.newHashSet();
    /**
     * Program ids with a start request in flight.
     */
    private final Set<Integer> pendingStarts = Sets.newHashSet();

    private RecordingDirectory currentDirectory = null;
    /**
     * Incremented by each reload and by reset. Only a response carrying the current value is
     * applied.
     */
    private long requestId = 0;

    private void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean hasDirectory() {
        return currentDirectory != null;
    }

    public class StateChanged {

    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged changed) {
        // user logged in, rebuild directory
        if (loginManager.isLoggedIn()) {
            setDirty(true);
        } else {
            reset();
        }
    }

    /**
     * Bumping requestId makes any load in flight stale, so its response is discarded even though
     * loading is cleared here.
     */
    private void reset() {
        currentDirectory = null;
        currentDirectoryRecordings.clear();
        loading = false;
        requestId++;
        notifyStateChanged();
    }

    @AfterInject
    protected void setup() {
        // Without this registration the login-status handler never receives events.
        bus.register(this);
    }

    public void loadIfNeeded() {
        if (dirty) {
            reload();
        }

        if (hasDirectory()) {
            return;
        }

        // Also reached after a dirty reload. In that case it returns at once, because loading is
        // already true.
        reload();
    }

    public void reload() {
        if (isLoading()) {
            return;
        }

        loading = true;
        notifyStateChanged();
        // Example: the first reload sends 1. If logout resets the counter to 2 before the response
        // arrives, the handler compares 1 with 2 and drops the result.
        loadInBkg(++requestId);
    }

    @Background
    protected void loadInBkg(long reqId) {
        try {
            updateDirectory(reqId, client.getApi().getRecordingsDirectory());
        } catch (ApiException e) {
            onLoadFailure(reqId, e);
        }
    }

    @UiThread
    protected void onLoadFailure(long reqId, ApiException e) {
        // A failure from a superseded request is dropped and no error is shown.
        if (requestId != reqId) {
            return;
        }

        loading = false;
        notifyStateChanged();
        errorManager.onError(this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    @UiThread
    protected void updateDirectory(long reqId, RecordingDirectory currentDirectory) {
        if (requestId != reqId) {
            return;
        }

        loading = false;
        this.currentDirectory = currentDirectory;
        // Rebuilt as a separate list, so later removals do not change the collection the directory
        // returned.
        currentDirectoryRecordings.clear();
        for (Recording recording : this.currentDirectory.getRecordings()) {
            currentDirectoryRecordings.add(recording);
        }

        // Pending deletes are forgotten, so a delete that finishes later is treated as no longer
        // pending.
        pendingRemoves.clear();
        notifyStateChanged();
    }

    @SupposeUiThread
    protected void notifyStateChanged() {
        bus.post(new StateChanged());
    }

    public int getCount() {
        if (!hasDirectory()) {
            return 0;
        }

        return currentDirectoryRecordings.size();
    }

    /**
     * position must be below getCount(), or the list throws.
     */
    public Recording get(int position) {
        return currentDirectoryRecordings.get(position);
    }

    public boolean isRemoving(int recordingId) {
        return pendingRemoves.contains(recordingId);
    }

    public void remove(int recordingId) {
        remove(recordingId, null);
    }

    /**
     * When productId is given, a successful delete shows a toast and refetches that program's
     * details.
     */
    public void remove(int recordingId, Integer productId) {
        if (isRemoving(recordingId)) {
            return;
        }

        pendingRemoves.add(recordingId);
        bus.post(new RemoveStarted(recordingId));

        removeInBkg(recordingId, productId);
    }

    @Background
    protected void removeInBkg(int recordingId, Integer productId) {
        try {
            client.getApi().deleteRecording(recordingId);
            onRecordingDeleted(recordingId, productId);
        } catch (ApiException e) {
            onDeleteFailed(recordingId, e);
        }
    }

    @UiThread
    protected void onDeleteFailed(int recordingId, ApiException e) {
        // Ignored if a directory refresh has already cleared the pending entry.
        if (!isRemoving(recordingId)) {
            return;
        }

        pendingRemoves.remove(recordingId);

        // Here the event carries a recording id, whereas start requests post program ids in the
        // same event type.
        notifyItemStateChanged(recordingId);
        toastUtils.displayShort("Wystąpił błąd, spróbuj później");
        reload();
    }

    @UiThread
    protected void onRecordingDeleted(int recordingId, Integer productId) {
        if (!isRemoving(recordingId)) {
            // removal no longer pending, refresh the whole directory
            reload();
            return;
        }

        // Removes every program entry whose value is this recording id, so isRecording becomes
        // false for those programs.
        recordings.values().removeAll(Sets.newHashSet(recordingId));
        pendingRemoves.remove(recordingId);
        bus.post(new RecordingRemoved(recordingId));

        // Returns -1 when the recording is not in the current list, in which case nothing is
        // removed.
        int recordingPosition = getRecordingPosition(recordingId);
        if (recordingPosition != -1) {
            currentDirectoryRecordings.remove(recordingPosition);
        }

        if (productId != null) {
            toastUtils.displayShort("Usunięto nagranie");
            // loadDetails requires the UI thread, which this @UiThread handler provides.
            programDetailsManager.loadDetails(productId);
        }
    }

    public int getRecordingPosition(final int id) {
        return Iterables.indexOf(currentDirectoryRecordings, new Predicate<Recording>() {
            @Override
            public boolean apply(@Nullable Recording recording) {
                return id == recording.getId();
            }
        });
    }

    public boolean isStartingInProgress(int programId) {
        return pendingStarts.contains(programId);
    }

    public void startRecording(int programId) {
        // When not logged in, a login-screen request is posted and no recording is started.
        if (!loginManager.isLoggedIn()) {
            bus.post(new MainActivity.ShowLoginScreen());
            return;
        }

        if (isStartingInProgress(programId)) {
            return;
        }

        pendingStarts.add(programId);
        notifyItemStateChanged(programId);
        startRecordingInBkg(programId);
    }

    @Background
    protected void startRecordingInBkg(int programId) {
        try {
            // Sends an empty JSON object as the request body.
            onRecordingStarted(programId, client.getApi().startRecording(programId, "{}"));
        } catch (ApiException e) {
            onStartRecordFailed(programId, e);
        }
    }

    @UiThread
    protected void onStartRecordFailed(int programId, ApiException e) {
        pendingStarts.remove(programId);
        notifyItemStateChanged(programId);

        // A known server error code gets a short dedicated toast, and any other failure gets a
        // long generic one.
        if ("recording.already.exists".equals(e.getMessage())) {
            toastUtils.displayShort("Już nagrywasz ten program");
        } else {
            toastUtils.displayLong("Nie udało się zlecić nagrania");
        }
    }

    @UiThread
    protected void onRecordingStarted(int programId, Recording recording) {
        // recording started
        pendingStarts.remove(programId);
        // From this point isRecording(programId) returns true.
        recordings.put(programId, recording.getId());

        notifyItemStateChanged(programId);
        toastUtils.displayShort("Nagranie zostało zlecone");

        programDetailsManager.loadDetails(programId);
    }

    private void notifyItemStateChanged(int id) {
        bus.post(new RecordingStateChanged(id));
    }

    public Recording getByREId(final int recordingEventId) {
        if (!hasDirectory()) {
            return null;
        }

        // Guava's find without a default throws NoSuchElementException when no recording has this
        // event id. Null is returned only when there is no directory.
        return Iterables.find(currentDirectoryRecordings, new Predicate<Recording>() {
            @Override
            public boolean apply(@Nullable Recording recording) {
                Integer candidateEventId = recording.getRecordingEventId();
                // Recordings without an event id never match.
                return candidateEventId != null && recordingEventId == candidateEventId;
            }
        });
    }

    public class RecordingRemoved {
        private final int id;

        public RecordingRemoved(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public class RemoveStarted {
        private final int id;

        public RemoveStarted(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public class RecordingStateChanged {
        private final int id;

        public RecordingStateChanged(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public boolean isRecording(int productId) {
        return recordings.containsKey(productId);
    }

    public void updateRecordings(Map<Integer, Integer> recordings) {
        // Merges the entries: existing keys are overwritten and entries missing from the argument
        // are kept.
        this.recordings.putAll(recordings);
        notifyStateChanged();
    }
}
