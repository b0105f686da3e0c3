/*
 * Shows the signed-in user's recordings in a RecyclerView grid and a recording-quota banner. The
 * fragment is the adapter's RecordingsProvider: counts, items and removal state come from
 * RecordingManager, and clicks go back to it. Bus events between onResume and onPause drive
 * refreshes, reloads and the stats banner fed by RecordingStatsManager. The saved loadedOnce flag
 * lets a re-created instance leave the screen once the user has logged out.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.RecordingManager;
import pl.prilatro.obvolor.portal.managers.RecordingStatsManager;
import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.models.RecordingsStats;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp;
import pl.prilatro.obvolor.portal.views.adapters.RecordingsAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_recordings)
public class RecordingsFragment extends TvBaseFragment implements RecordingsAdapter.RecordingsProvider {

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected RecyclerView recyclerView;

    @Bean
    protected EventBus bus;

    /**
     * Kept across re-creation by the saved state, so a restored instance knows an earlier load
     * happened.
     */
    @InstanceState
    protected boolean loadedOnce;

    @Bean
    protected RecordingsAdapter adapter;

    @Bean
    protected RecordingStatsManager recordingStatsManager;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected RecordingManager recordingManager;

    @DimensionRes(R.dimen.current_program_width)
    protected float productWidth;

    @ViewById
    protected View loading;

    @ViewById
    protected View recorderStatus;

    @ViewById
    protected TextView recorderStatusText;

    @Bean
    protected Strings strings;

    @Bean
    ToastUtils toastUtils;

    @Bean
    protected ColSpace4dp colSpace;

    /**
     * Starts with one column; on tablets the span is replaced once the list width is known.
     */
    private GridLayoutManager layoutManager;

    @Click
    protected void recorderStatusClose() {
        recorderStatus.setVisibility(View.GONE);
    }

    @AfterViews
    protected void setup() {
        // The adapter is attached only after the span is final, so items are never first laid out
        // with the wrong column count.
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setRecordingsProvider(this);

        if (getMainActivity().isTablet()) {
            // The width is not measured during setup, so the span is computed after layout by
            // posting to the view's queue.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached, or its view released, before the posted task
                    // runs.
                    if (getActivity() == null) return;
                    if (recyclerView == null) return;

                    // Columns are the list width divided by one item width, truncated; for example
                    // 1000 px / 300 px gives 3, and any width below 300 px gives 0.
                    int span = (int) (recyclerView.getWidth() / productWidth);

                    // The span must be at least 1, so a list narrower than one item still gets a
                    // single column.
                    if (span == 0) span = 1;

                    // Column spacing only matters with two or more columns.
                    if (span > 1) {
                        recyclerView.addItemDecoration(colSpace);
                    }

                    layoutManager.setSpanCount(span);
                    recyclerView.setAdapter(adapter);
                }
            });
        } else {
            recyclerView.setAdapter(adapter);
        }

        if (toolbar != null) {
            toolbar.setTitle(R.string.recordings_title);
            toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // On a first run it always loads fresh recordings and stats; otherwise it reuses data and
        // loads only if needed.
        if (isFirstRun()) {
            loadedOnce = true;
            recordingManager.reload();
            recordingStatsManager.load();
        } else {
            // A recreated screen that had loaded data, but whose user has since logged out, closes
            // itself.
            if (loadedOnce && !loginManager.isLoggedIn()) {
                // The back press is posted, so it runs after setup returns rather than inside view
                // creation.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        getActivity().onBackPressed();
                    }
                });
            } else {
                recordingManager.loadIfNeeded();
            }
        }
    }

    @Subscribe
    public void onEvent(RecordingStatsManager.Changed onChanged) {
        // Events that arrive mid-load or with no stats are ignored, so the banner is only shown
        // with real numbers.
        if (recordingStatsManager.isLoading() || !recordingStatsManager.hasStats()) return;
        RecordingsStats stats = recordingStatsManager.getStats();

        toastUtils.dev("REC STATS " + strings.formatRecStats(stats.getTimeTotal(), stats.getQuotaTotal()));

        recorderStatusText.setText(strings.formatRecStats(stats.getTimeTotal(), stats.getQuotaTotal()));
        recorderStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is balanced by onPause, and update() catches up on state changes missed
        // while paused.
        bus.register(this);
        update();
    }

    private void update() {
        // The spinner follows the manager's loading flag, and the whole list is rebound because
        // any item may have changed.
        loading.setVisibility(recordingManager.isLoading() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void recordingClicked(Recording recording) {
        if (recording.canPlay()) {
            playClicked(recording);
        }
    }

    @Override
    public Recording get(int position) {
        return recordingManager.get(position);
    }

    @Override
    public void removeClicked(Recording recording) {
        recordingManager.remove(recording.getId());
    }

    @Subscribe
    public void onEvent(RecordingManager.RecordingRemoved event) {
        // The row is animated out at the position the manager reports for the removed id. Stats
        // are reloaded afterwards so the banner reflects the removal.
        adapter.notifyItemRemoved(recordingManager.getRecordingPosition(event.getId()));
        recordingStatsManager.load();
    }

    @Subscribe
    public void onEvent(RecordingManager.RecordingStateChanged event) {
        // A change for a recording still starting is skipped; any other change triggers a full
        // reload.
        if (recordingManager.isStartingInProgress(event.getId())) return;

        recordingManager.reload();
    }

    @Override
    public int size() {
        return recordingManager.getCount();
    }

    @Override
    public void playClicked(Recording recording) {
        // The title format depends on whether the channel has a logo; the logo itself is passed
        // along for display.
        getMainActivity().playRecording(recording.getRecordingEventId(), strings.dateHoursAndTitle(recording, TextUtils.isEmpty(recording.getLive().getLogo())),
                recording.getLive().getLogo());
    }

    private void log(String msg) {
        Timber.i("RECFR: " + msg);
    }

    @Override
    public void titleClicked(Recording recording) {
        toastUtils.displayShort("title clicked " + recording.getName());
    }

    @Override
    public boolean isRemoving(int position) {
        return recordingManager.isRemoving(position);
    }

    @Subscribe
    public void onEvent(RecordingManager.StateChanged event) {
        update();
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        // Logging out causes no reload; only a login refreshes the list.
        if (loginManager.isLoggedIn()) {
            recordingManager.reload();
        }
    }
}
