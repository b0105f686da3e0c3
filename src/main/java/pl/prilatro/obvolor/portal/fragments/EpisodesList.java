/*
 * Shows the episodes of the season selected in the parent SeasonsPager, with a fixed first row
 * that leads back to the season list. The adapter reads everything live from SeriesDetailsManager
 * and OfflineModeManager each time a row is bound, so the fragment only needs to call
 * notifyDataSetChanged. It does that on resume and whenever the event bus reports a change for
 * this product. The subscription lasts only from onResume to onPause. Each row holder draws either
 * the back row or an episode with watch progress, download button and download state, and it polls
 * download progress every 2 seconds while a download is recording.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.models.Episode;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.Season;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;

@EFragment(R.layout.episodes_list)
public class EpisodesList extends BaseFragment {

    /**
     * The progress bar is drawn at this alpha while it shows download progress (Recording or
     * Partial). setupAsEpisode sets it back to 1 when the bar shows watch progress.
     */
    public static final float DOWNLOAD_ALPHA = 0.5f;
    @ViewById
    protected RecyclerView recyclerView;

    /**
     * The adapter is created with the fragment but does no work until setup attaches it. All its
     * data is read through the fragment's managers at bind time.
     */
    final RecyclerView.Adapter adapter = new EpisodesAdapter();

    @Bean
    SeriesDetailsManager seriesDetailsManager;
    @Bean
    protected OfflineModeManager offlineModeManager;

    @Bean
    EventBus eventBus;

    /**
     * Every row is assumed to have this height. getContentHeight relies on that.
     */
    @DimensionPixelSizeRes(R.dimen.season_row_height)
    protected int rowHeight;
    @Bean
    ToastUtils toastUtils;

    /**
     * The parent fragment must be a SeasonsPager, or the cast throws ClassCastException.
     */
    protected int getProductId() {
        return ((SeasonsPager)getParentFragment()).getProductId();
    }

    @SuppressWarnings("unused")
    @AfterViews
    protected void setup() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(SeriesDetailsManager.Changed changed) {
        // Events for other products are ignored, so several lists can share the bus.
        if (changed.getId() == getProductId())
            update();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(OfflineModeManager.ItemStateChanged changed) {
        if (changed.getProductId() == getProductId())
            update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and refreshing at once picks up changes that were missed while paused,
        // because no events arrive between onPause and onResume.
        eventBus.register(this);
        update();
    }

    void update() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the order used in onResume.
        eventBus.unregister(this);
        super.onPause();
    }

    private SeasonsPager getSeasonsPager() {
        return (SeasonsPager)getParentFragment();
    }

    private ProductDetails getProductDetails() {
        return seriesDetailsManager.getProductDetails(getProductId());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(OfflineModeManager.EpisodeStateChanged changed) {
        // Unlike the other handlers, this one does not filter by product id, so any episode state
        // change rebinds the whole list.
        adapter.notifyDataSetChanged();
    }

    /**
     * The row count includes the back row. For example, a season with 5 episodes gives 6 rows, or
     * 6 × rowHeight pixels.
     */
    public int getContentHeight() {
        return adapter.getItemCount() * rowHeight;
    }

    class EpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpisodeViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.episode_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder revHolder, int position) {
            final EpisodeViewHolder holder = (EpisodeViewHolder)revHolder;
            // Position 0 is always the back row. Its episode is set to null, which is how onClick
            // recognises it.
            if (position == 0) {
                holder.setEpisode(null);
                // With no details loaded, or with current season 0, the back row gets no season
                // and shows the generic label.
                if (seriesDetailsManager.getProductDetails(getProductId()) == null
                    || getSeasonsPager().getCurrentSeason() == 0)
                    holder.setSeason(null);
                else
                    holder.setSeason(seriesDetailsManager.getProductDetails(getProductId())
                        .getSeasonById(getSeasonsPager().getCurrentSeason()));
                holder.setupAsBackArrow();
            } else {
                // Row p shows episode p-1, because row 0 is taken by the back row.
                Season season = seriesDetailsManager.getProductDetails(getProductId()).getSeasonById(getSeasonsPager().getCurrentSeason());
                Episode episode = season.getEpisode(position - 1);
                holder.setSeason(season);
                holder.setEpisode(episode);
                // The divider is hidden on the last row only. For example, with 3 episodes the
                // rows are 1 to 3, and row 3 has position == countEpisodes.
                holder.setupAsEpisode(position != season.countEpisodes());
                holder.play.setVisibility(episode.isMovie() && episode.isPaid() ? View.VISIBLE : View.GONE);
                // This runs after setupAsEpisode, so it overrides the download button visibility
                // set there. It must also come before updateDownloadState, which copies this
                // visibility.
                holder.downloadButton.setVisibility(getProductDetails().isPaid() && episode.isOfflineAvailable() ? View.VISIBLE : View.GONE);
                holder.updateDownloadState();
            }
        }

        @Override
        public int getItemCount() {
            // The list holds only the back row until the series details are loaded. After that it
            // holds the episode count of the current season plus one.
            return seriesDetailsManager.isLoaded(getProductId()) ? getProductDetails().countEpisodesById(getSeasonsPager().getCurrentSeason()) + 1 : 1;
        }

        class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable {
            /**
             * A Handler created without a Looper binds to the constructing thread's Looper.
             * Holders are created on the UI thread, so run() is posted there.
             */
            final android.os.Handler handler = new android.os.Handler();

            private final carbon.widget.TextView title;
            private final View back;
            private final View play;
            private final carbon.widget.ImageView downloadButton;
            private final carbon.widget.TextView downloadState;
            private final ProgressBar progress;
            private final View placeholder;
            private final View line;
            private final carbon.widget.TextView backText;
            /**
             * Both are null for the back row when no season is available, and episode is always
             * null for the back row.
             */
            private Episode episode;
            private Season season;

            public EpisodeViewHolder(View view) {
                super(view);
                title = (carbon.widget.TextView)view.findViewById(R.id.title);
                back = view.findViewById(R.id.back);
                play = view.findViewById(R.id.play);
                view.setOnClickListener(this);

                progress = (ProgressBar)view.findViewById(R.id.progress);
                progress.setInAnimation(carbon.animation.AnimUtils.Style.None);
                progress.setOutAnimation(carbon.animation.AnimUtils.Style.None);
                line = view.findViewById(R.id.line);
                downloadButton = (carbon.widget.ImageView)view.findViewById(R.id.download_button);
                downloadButton.setOutAnimation(carbon.animation.AnimUtils.Style.None);
                downloadButton.setInAnimation(carbon.animation.AnimUtils.Style.None);
                downloadButton.setOnClickListener(this);
                downloadState = (carbon.widget.TextView)view.findViewById(R.id.download_state);
                placeholder = view.findViewById(R.id.placeholder);
                backText = (carbon.widget.TextView)view.findViewById(R.id.back_text);
            }

            public void setEpisode(Episode episode) {
                this.episode = episode;
            }

            public void setSeason(Season season) {
                this.season = season;
            }

            /**
             * Updates progress and alpha
             */
            public void updateProgress() {
                // Once the holder has no adapter position, the 2-second polling chain stops here
                // instead of reposting itself.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                OfflineModeManager.ItemState itemState = offlineModeManager.getItemState(getProductId(), episode.getId());
                // A Partial download shows a one-off snapshot of its progress. Only Recording
                // keeps refreshing.
                if (itemState == OfflineModeManager.ItemState.Recording || itemState == OfflineModeManager.ItemState.Partial) {
                    float itemProgress = offlineModeManager.getItemProgress(getProductId(), episode.getId());
                    progress.setProgress(itemProgress);
                    progress.setAlpha(DOWNLOAD_ALPHA);
                    // Posts this holder as a Runnable, so run() calls updateProgress again 2000 ms
                    // later for as long as the item stays Recording.
                    if (itemState == OfflineModeManager.ItemState.Recording)
                        handler.postDelayed(this, 2000);
                }
            }

            @Override
            public void run() {
                try {
                    updateProgress();
                } catch (Exception e) {
                }
            }

            private void updateDownloadState() {
                // The state label starts out matching the download button's visibility. The
                // default branch below hides it for states that have no label.
                downloadState.setVisibility(downloadButton.getVisibility());
                // The placeholder shows only while the manager reports this episode as pending.
                placeholder.setVisibility(offlineModeManager.isEpisodePending(episode.getId()) ? View.VISIBLE : View.GONE);

                switch (offlineModeManager.getItemState(getProductId(), episode.getId())) {
                    default:
                        downloadState.setVisibility(View.GONE);
                        break;
                    case Complete:
                        downloadState.setText("Pobrany");
                        break;
                    case Queued:
                        downloadState.setText("W kolejce");
                        // A queued item has no progress yet, so the bar is reset to 0.
                        progress.setProgress(0);
                        break;
                    case Recording:
                        downloadState.setText("Pobieranie");
                        progress.setVisibility(View.VISIBLE);
                        updateProgress();
                        break;
                    case Partial:
                        downloadState.setText("Zatrzymany");
                        progress.setVisibility(View.VISIBLE);
                        updateProgress();
                        break;
                }
            }

            public void setupAsEpisode(boolean showLine) {
                back.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                title.setText(episode.getTitle());
                // When there is no watch progress, the download controls are hidden too.
                // onBindViewHolder then sets the download button visibility again afterwards.
                if (episode.getProgressWatching() == null) {
                    progress.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    downloadState.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    // Watch progress is a percentage, so it is scaled to the bar's 0–1 range. For
                    // example, 40 becomes 0.4.
                    progress.setProgress(episode.getProgressWatching() / 100.0f);
                    progress.setAlpha(1);
                }
                line.setVisibility(showLine ? View.VISIBLE : View.GONE);
            }

            /**
             * Holders are recycled between episode rows and the back row, so every episode control
             * is hidden explicitly.
             */
            public void setupAsBackArrow() {
                back.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                downloadState.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                placeholder.setVisibility(View.GONE);
                // Uses the generic back label without a season. With a season, the label includes
                // its number.
                if (season == null)
                    backText.setText("Powrót");
                else
                    backText.setText("Powrót z sezonu " + season.getNumber());
            }

            @Override
            public void onClick(View view) {
                // A NotFound item starts a download only once storage permission is held, and
                // otherwise asks for it. Any other state opens the offline details for the
                // episode.
                if (view.getId() == R.id.download_button) {
                    OfflineModeManager.ItemState itemState = offlineModeManager.getItemState(getProductId(), episode.getId());
                    switch (itemState) {
                        default:
                            getMainActivity().showOfflineSerialDetails(getProductId(), episode.getId());
                            break;
                        case NotFound:
                            if (getMainActivity().hasStoragePermission())
                                offlineModeManager.downloadEpisode(getProductId(), episode.getId());
                            else
                                getMainActivity().requestStoragePermission();
                    }
                } else if (episode == null)
                    getSeasonsPager().showSeasons();
                else
                    getSeasonsPager().play(episode);
            }
        }
    }

}
