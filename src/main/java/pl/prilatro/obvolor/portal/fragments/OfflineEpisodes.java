/*
 * Shows the downloaded seasons and episodes of one product as one flat list, and lets the user
 * play, pause, resume, restore or delete each download. onResume loads the product details from
 * OfflineModeManager and calls removeSelf() when there are none. Otherwise update() rebuilds the
 * shared episodes list, with each Season followed by its Episodes, and EpisodesAdapter binds it,
 * picking a header row or an episode row by element type. Row buttons call the manager, and the
 * subscribed state-change events call update() again, so the list is redrawn from the manager's
 * state instead of being patched. The editing flag, flipped from the toolbar menu, swaps play
 * buttons for remove buttons on every row.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.animation.AnimUtils;
import carbon.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.models.Episode;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.Season;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;

import timber.log.Timber;

@EFragment(R.layout.offline_episodes_list)
public class OfflineEpisodes extends BaseFragment {

    @Bean
    protected EventBus eventBus;


    @Bean
    protected ToastUtils toastUtils;
    /**
     * Flattened rows shared with the adapter: Season objects interleaved with Episode objects, so
     * entries are cast by type in onBindViewHolder and getItemViewType. Only update() fills it,
     * and it clears the list first.
     */
    private List episodes = Lists.newArrayList();
    @Bean
    protected OfflineModeManager offlineModeManager;


    /**
     * Every manager call from the rows and the product filter in onChange are keyed by this
     * argument value.
     */
    public int getProductId() {
        return productId;
    }

    @FragmentArg
    protected int productId;
    /**
     * Scroll position waiting for a RecyclerView. It is set only when scrollToEpisode runs without
     * one, replayed in onResume, and cleared once the scroll happens.
     */
    private Integer episodeIndex;
    private ProductDetails productDetails;

    /**
     * Created when the field is initialised, so it exists before setup() attaches it. It reads the
     * episodes list and the editing flag directly and keeps no copies.
     */
    final RecyclerView.Adapter adapter = new EpisodesAdapter();
    @FragmentArg
    protected Integer episodeId;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;


    @ViewById
    protected RecyclerView recyclerView;
    @ViewById
    protected Toolbar toolbar;
    /**
     * When true, rows show their remove buttons and hide their play buttons. The toolbar edit menu
     * toggles it.
     */
    protected boolean editing;
    @Bean
    protected Strings strings;

    /**
     * Adapter over the episodes list with two row kinds: season headers and offline episode rows.
     * Each bind reads the current download state from OfflineModeManager, so
     * notifyDataSetChanged() is enough to refresh every row.
     */
    class EpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                return new SeasonsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.season_row, parent, false));
            } else {
                return new EpisodeViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.episode_row_offline, parent, false));
            }
        }

        /**
         * Episode row. It is its own click listener for the play, remove and restore buttons, and
         * its own Runnable so the handler can re-run updateProgress() on a timer.
         */
        class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable {

            private final TextView title;
            private final View line;
            private final ImageView play;

            private final ProgressBar progress;
            private Episode episode;
            /**
             * Bound to the looper of the thread that builds the holder, which for a RecyclerView
             * is the UI thread, so polled progress updates touch views on that thread.
             */
            final Handler handler = new Handler();
            private final ImageView remove;
            private final carbon.widget.ImageView downloadButton;
            private final TextView info;
            private final carbon.widget.ProgressBar loading;
            private final View restoreFrame;


            public EpisodeViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                play = (ImageView) view.findViewById(R.id.play);
                play.setOnClickListener(this);
                view.setOnClickListener(this);

                progress = (ProgressBar) view.findViewById(R.id.progress);
                // With no in or out animation on these widgets, the visibility changes made on
                // each bind take effect immediately.
                progress.setInAnimation(AnimUtils.Style.None);
                progress.setOutAnimation(AnimUtils.Style.None);
                line = view.findViewById(R.id.line);

                downloadButton = (carbon.widget.ImageView) view.findViewById(R.id.download_button);
                downloadButton.setOutAnimation(AnimUtils.Style.None);
                downloadButton.setInAnimation(AnimUtils.Style.None);
                downloadButton.setVisibility(View.GONE);

                remove = (ImageView) view.findViewById(R.id.remove);
                remove.setOnClickListener(this);

                restoreFrame = view.findViewById(R.id.restore_frame);
                view.findViewById(R.id.restore).setOnClickListener(this);

                info = (TextView) view.findViewById(R.id.info);
                info.setOutAnimation(AnimUtils.Style.None);
                info.setInAnimation(AnimUtils.Style.None);

                loading = (carbon.widget.ProgressBar) view.findViewById(R.id.loading);
                loading.setOutAnimation(AnimUtils.Style.None);
                loading.setInAnimation(AnimUtils.Style.None);
            }

            public void setEpisode(Episode episode) {
                this.episode = episode;
            }


            /**
             * Shows the manager's progress for Recording or Partial items and, only while
             * Recording, schedules itself again 2000 ms later. The chain ends on the first call
             * that finds another state, or when the holder has no adapter position or no episode
             * yet.
             */
            public void updateProgress() {
                if(getAdapterPosition() == RecyclerView.NO_POSITION || episode == null) return;

                OfflineModeManager.ItemState state = offlineModeManager.getItemState(getProductId(), episode.getId());

                if(state == OfflineModeManager.ItemState.Recording || state == OfflineModeManager.ItemState.Partial) {
                    float itemProgress = offlineModeManager.getItemProgress(getProductId(), episode.getId());
                    progress.setProgress(itemProgress);
                    // keep polling while the download is running
                    if(state == OfflineModeManager.ItemState.Recording) {
                        handler.postDelayed(this, 2000);
                    }
                }
            }

            @Override
            public void run() {
                updateProgress();
            }

            /**
             * Needs setEpisode() first, because it reads the title from the stored episode.
             */
            public void setupAsEpisode(boolean hasLine) {
                title.setVisibility(View.VISIBLE);
                title.setText(episode.getTitle());
                progress.setVisibility(View.VISIBLE);

                line.setVisibility(hasLine ? View.VISIBLE : View.GONE);

            }

            /**
             * One listener handles all buttons, matching the view id to a manager action for the
             * episode bound at the time. A tap on the row itself matches no case and does nothing.
             */
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.download_button:
                        offlineModeManager.downloadEpisode(getProductId(), episode.getId());
                        break;


                    case R.id.restore:
                        restore(episode.getId());
                        break;

                    case R.id.remove:
                        remove(episode.getId());
                        break;

                    case R.id.play:
                        // Play acts by current state. A running download pauses, a queued or
                        // stopped one resumes, a finished one plays with its title, and any other
                        // state only shows a developer toast.
                        OfflineModeManager.ItemState state = offlineModeManager.getItemState(getProductId(), episode.getId());
                        switch(state) {
                            case Recording:
                                offlineModeManager.pause(getProductId(), episode.getId());
                                break;
                            case Queued:
                            case Partial:
                                offlineModeManager.resume(getProductId(), episode.getId());
                                break;
                            case Complete:
                                offlineModeManager.play(getProductId(), episode.getId(), episode.getTitle());
                                break;
                            default:
                                toastUtils.dev("no action for state " + state);
                                break;
                        }
                        break;
                }
            }

        }

        /**
         * Holders are recycled, so each bind first resets the restore frame, info and progress
         * visibility. Then the download state decides the buttons, and last the edit-mode
         * overrides are applied. The order of these three steps matters.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof EpisodeViewHolder) {
                EpisodeViewHolder h = ((EpisodeViewHolder) holder);
                final Episode e = (Episode) episodes.get(position);
                h.setEpisode(e);
                // A divider is drawn under every row except the very last one in the whole list.
                h.setupAsEpisode(position != episodes.size() - 1);


                h.play.setVisibility(e.isMovie() && e.isPaid() && !editing ? View.VISIBLE : View.GONE);


                final OfflineModeManager.ItemState state = offlineModeManager.getItemState(getProductId(), e.getId());
                // Reset before the switch because only Complete shows the restore frame, and a
                // recycled holder may still show it from an earlier row.
                h.restoreFrame.setVisibility(View.GONE);
                h.info.setVisibility(View.VISIBLE);
                h.progress.setVisibility(View.VISIBLE);
                switch(state) {

                    // Finished download. It shows the license end date when known, the restore
                    // frame, a play button unless the license is missing or expired, and playback
                    // progress from the stored bookmark.
                    case Complete:
                        Date licenseEnd = getLicenseEnd(e.getId());
                        String text = "";
                        if(licenseEnd != null) {
                            text = strings.get(R.string.offline_available_to) + strings.formatFullDate(licenseEnd);
                        }

                        // Without a license end the text stays empty, and the info line is hidden
                        // instead of showing a blank row.
                        if(TextUtils.isEmpty(text)) {
                            h.info.setVisibility(View.GONE);
                        } else {
                            h.info.setVisibility(View.VISIBLE);
                            h.info.setText(text);
                        }

                        h.restoreFrame.setVisibility(View.VISIBLE);

                        boolean outdated = isEpisodeOutdated(e.getId());
                        if(outdated) {
                            h.play.setVisibility(View.GONE);
                        } else {
                            h.play.setVisibility(View.VISIBLE);
                            h.play.setImageResource(R.drawable.ic_play_36);
                        }

                        // Any duration below 0.01, including zero or a negative value, counts as
                        // unknown. For example, a catalog length of 45 becomes 45 * 60 * 1000 =
                        // 2,700,000.
                        float duration = offlineModeManager.getEpisodeDuration(productId, e.getId());
                        // fall back to the catalog duration (minutes) converted to milliseconds
                        if(duration < 0.01f) {
                            duration = e.getDuration() * 60 * 1000;
                        }
                        Integer bookmark = offlineModeManager.getBookmark(productId, e.getId());
                        // A missing bookmark counts as position 0, which gives an empty bar.
                        if(bookmark == null) bookmark = 0;
                        log("duaraaa " + position + " duration=" + duration);
                        log("duaraaa " + position + " bookmark=" + bookmark);
                        // Full opacity here marks playback progress. The download states below dim
                        // the bar to 0.5.
                        h.progress.setAlpha(1f);
                        // The bookmark is divided by duration/1000. A bookmark of 1350 with a
                        // duration of 2,700,000 gives 1350 / 2700 = 0.5. A non-positive duration
                        // gives 0 instead of Infinity or NaN from the float division.
                        float prog = duration > 0 ? bookmark / (duration/1000) : 0;
                        log("duaraaa " + position + " prog=" + prog);
                        h.progress.setProgress(prog);

                        h.remove.setVisibility(View.VISIBLE);

                        break;
                    // Queued, Partial and Recording use the download control icons. Recording
                    // shows the pause icon and hides remove, so a running download has no remove
                    // button.
                    case Queued:
                        h.info.setText("W kolejce");
                        h.play.setVisibility(View.VISIBLE);
                        h.progress.setAlpha(0.5f);
                        h.progress.setProgress(0);
                        h.play.setImageResource(R.drawable.ic_download_play_36);
                        h.remove.setVisibility(View.VISIBLE);
                        break;
                    case Partial:
                        h.info.setText("Zatrzymany");
                        h.play.setVisibility(View.VISIBLE);
                        // This sets the stored progress, but for Partial it schedules no follow-up
                        // poll.
                        h.updateProgress();
                        h.progress.setAlpha(0.5f);

                        h.play.setImageResource(R.drawable.ic_download_play_36);

                        h.remove.setVisibility(View.VISIBLE);

                        break;
                    case Recording:
                        h.info.setText("Pobieranie");
                        h.play.setVisibility(View.VISIBLE);
                        h.play.setImageResource(R.drawable.ic_download_pause_36);
                        // Starts the 2-second polling loop for this row.
                        h.updateProgress();
                        h.progress.setAlpha(0.5f);
                        h.remove.setVisibility(View.GONE);

                        break;

                    // Any other state shows no play button, no info and no remove button, with the
                    // progress bar set to 0.
                    default:
                        h.play.setVisibility(View.GONE);
                        h.info.setVisibility(View.GONE);
                        h.progress.setProgress(0);
                        h.remove.setVisibility(View.GONE);
                }

                // Edit-mode overrides are applied last. Remove keeps its state-based visibility
                // only while editing, and play is hidden while editing, so a row never shows both.
                h.remove.setVisibility(editing ? h.remove.getVisibility() : View.GONE);
                h.play.setVisibility(editing ? View.GONE : h.play.getVisibility());

                // The spinner follows the manager's pending flag, and restore and remove ignore
                // taps while that flag is set.
                h.loading.setVisibility(offlineModeManager.isEpisodePending(e.getId()) ? View.VISIBLE : View.GONE);

            } else {
                // Any holder that is not an episode row is a season header, matching the 0 case of
                // getItemViewType.
                SeasonsViewHolder h = (SeasonsViewHolder) holder;
                Season s = (Season) episodes.get(position);
                h.setSeason(s);
                h.setup(true);
            }
        }

        // 0 = season header, 1 = episode row
        @Override
        public int getItemViewType(int position) {
            if(episodes.get(position) instanceof Season) return 0;
            return 1;
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        /**
         * Season header row. Its arrow is hidden.
         */
        class SeasonsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView title;
            private Season season;
            private final View line;

            public void setSeason(Season season) {
                this.season = season;
            }

            public SeasonsViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                view.findViewById(R.id.arrow).setVisibility(View.GONE);
                line = view.findViewById(R.id.line);
                view.setOnClickListener(this);
            }

            /**
             * Uses the season's own title. When that title is null or empty, it formats the
             * season_number string with the season number instead.
             */
            public void setup(boolean hasLine) {
                if(TextUtils.isEmpty(season.getTitle())) {
                    title.setText(String.format(getString(R.string.season_number), season.getNumber()));
                } else {
                    title.setText(season.getTitle());
                }
                line.setVisibility(hasLine ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onClick(View v) {

            }
        }


    }


    /**
     * Runs once the views are bound. The toolbar may be absent; when present, its logo is hidden,
     * its back arrow goes to the activity's back handling, and its edit item toggles editing. The
     * list gets a vertical LinearLayoutManager and the shared adapter.
     */
    @AfterViews
    protected void setup() {
        if(toolbar != null) {
            toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            toolbar.inflateMenu(R.menu.edit);
            toolbar.getMenu().findItem(R.id.menu_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    toggleEdit();
                    return true;
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

    }

    /**
     * Refreshes only for state changes of this fragment's product and ignores events for other
     * products.
     */
    @Subscribe
    public void onChange(OfflineModeManager.ItemStateChanged itemStateChanged) {
        int changedProductId = itemStateChanged.getProductId();
        if(changedProductId == getProductId()) {
            update();
        }
    }


    /**
     * Registers on the bus first, then reloads the product details; with no stored details the
     * fragment removes itself and skips loading the list. Otherwise it sets the title, and
     * update() fills the list before any pending scroll, so the saved position refers to existing
     * rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
        productDetails = offlineModeManager.getDetailsById(productId);
        if(productDetails == null) {
            removeSelf();
            return;
        }
        if(toolbar != null) toolbar.setTitle(productDetails.getTitle());
        update();
        scrollToEpisode(episodeIndex);
    }

    /**
     * Rebuilds the flattened list from the manager: each available season followed by that
     * season's episodes. For example, two seasons of three episodes give eight rows, with headers
     * at 0 and 4. notifyDataSetChanged() rebinds every row, which also schedules polling again for
     * Recording items.
     */
    void update() {
        episodes.clear();
        List<Season> seasons = offlineModeManager.getAvailableSeasons(productId);
        for(Season s : seasons) {
            episodes.add(s);
            episodes.addAll(offlineModeManager.getEpisodesBySeasonId(productId, s.getId()));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unregisters here so bus events reach the fragment only between onResume and onPause.
     */
    @Override
    public void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }

    /**
     * A null index means there is nothing to scroll to. With no RecyclerView (views not yet
     * created or already destroyed), the index is kept for the next onResume. Otherwise it scrolls
     * at once and forgets any saved index.
     */
    public void scrollToEpisode(Integer episodeIndex) {
        if(episodeIndex == null) {
            log("nothing to scrool to");
            return;
        }
        if(recyclerView != null) {
            log("scroll to " + episodeIndex);
            recyclerView.scrollToPosition(episodeIndex);
            this.episodeIndex = null;
        } else {
            log("no recycler, save id");
            this.episodeIndex = episodeIndex;
        }
    }

    /**
     * Prefixes every log line with a fixed tag so the lines can be filtered.
     */
    private void log(String msg) {
        Timber.i("EpiListOff " + msg);
    }

    /**
     * A missing license counts as outdated, which hides the play button. Otherwise the stored
     * value is checked against the current time.
     */
    private boolean isEpisodeOutdated(int episodeId) {
        Long license = offlineModeManager.getEpisodeLicense(productId, episodeId);
        if(license == null) return true;
        return currentTimeProvider.isPast(license);
    }

    /**
     * Treats the stored license value as epoch milliseconds for a Date, and returns null when the
     * manager has none.
     */
    private Date getLicenseEnd(int episodeId) {
        Long license = offlineModeManager.getEpisodeLicense(productId, episodeId);
        if(license == null) return null;
        return new Date(license);
    }


    /**
     * Taps while the episode is pending do nothing; otherwise the manager is asked to restore its
     * license.
     */
    private void restore(int episodeId) {
        if(offlineModeManager.isEpisodePending(episodeId)) return;
        offlineModeManager.restoreEpisodeLicense(productId, episodeId);
    }

    /**
     * Uses the same pending guard as restore. Deletion happens only after the user confirms in the
     * dialog; the negative answer just closes it.
     */
    private void remove(int episodeId) {
        if(offlineModeManager.isEpisodePending(episodeId)) return;
        new MaterialDialog.Builder(getActivity())
                .title("")
                .content(R.string.remove_download_edpisode_question)
                .positiveText("tak")
                .negativeText("nie")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        offlineModeManager.removeEpisode(getProductId(), episodeId);
                    }
                })
                .show();

    }

    /**
     * Rebinding every row is what applies the edit-mode overrides in onBindViewHolder.
     */
    private void toggleEdit() {
        editing = !editing;
        adapter.notifyDataSetChanged();
    }

    /**
     * Episode-level changes refresh the list without checking the product id.
     */
    @Subscribe
    public void onEvent(OfflineModeManager.EpisodeStateChanged msg) {
        update();
    }

    /**
     * When this product is removed from offline storage, the fragment closes itself.
     */
    @Subscribe
    public void onEvent(OfflineModeManager.ItemRemoved msg) {
        if(msg.getProductId() == productId) {
            removeSelf();
        }
    }
}
