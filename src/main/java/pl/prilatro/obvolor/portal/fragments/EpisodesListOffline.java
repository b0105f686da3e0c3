/*
 * Lists the offline episodes of one product for the season selected in the parent
 * SeasonsPagerOffline. update() copies that season's episodes from OfflineModeManager into a local
 * list, which the adapter reads. It runs on resume and whenever the bus reports an item state
 * change for this product. Each row's play button acts according to the download state: it plays,
 * resumes or pauses. An edit mode, toggled through setEditable, swaps the play buttons for remove
 * buttons, and each removal first asks for confirmation in a dialog. scrollToEpisode may be called
 * before the views exist; the index is then kept and applied on the next resume.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.models.Episode;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;

import timber.log.Timber;

@EFragment(R.layout.episodes_list)
public class EpisodesListOffline extends BaseFragment {


    @ViewById
    protected RecyclerView recyclerView;

    /**
     * The adapter reads only the episodes list and the editing flag, so it must be rebound after
     * either of them changes.
     */
    final RecyclerView.Adapter adapter = new EpisodesAdapter();

    @Bean
    protected OfflineModeManager offlineModeManager;

    @Bean
    protected EventBus eventBus;

    @Bean
    protected ToastUtils toastUtils;

    /**
     * Filled from the fragment arguments by the generated AndroidAnnotations code before setup
     * runs.
     */
    @FragmentArg
    protected int productId;
    /**
     * Read at bind time. In edit mode, rows show remove buttons instead of play buttons.
     */
    protected boolean editing;
    /**
     * Holds a snapshot of the current season's episodes. update() clears and refills this same
     * list instance, so the adapter never sees a different list object.
     */
    private List<Episode> episodes = Lists.newArrayList();
    /**
     * A scroll target saved while the RecyclerView did not exist yet. It is null when there is
     * nothing left to scroll to.
     */
    private Integer episodeIndex;
    private ProductDetails productDetails;

    public int getProductId() {
        return productId;
    }

    @AfterViews
    protected void setup() {
        // When the manager has no details for this product, the fragment removes itself and
        // returns before an adapter is attached.
        productDetails = offlineModeManager.getDetailsById(productId);
        if (productDetails == null) {
            removeSelf();
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onChange(OfflineModeManager.ItemStateChanged changed) {
        // Only state changes for this fragment's product reload the list.
        if (changed.getProductId() == getProductId())
            update();
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
        // The list is refilled before scrolling, so the saved index points into current data.
        update();
        scrollToEpisode(episodeIndex);
    }

    void update() {
        episodes.clear();
        // The season id comes from the parent pager, which must be a SeasonsPagerOffline for the
        // cast in getSeasonsPager to succeed.
        episodes.addAll(offlineModeManager.getEpisodesBySeasonId(productId, getSeasonsPager().getCurrentSeasonId()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }

    private SeasonsPagerOffline getSeasonsPager() {
        return (SeasonsPagerOffline)getParentFragment();
    }

    /**
     * A null index does nothing. If the RecyclerView exists, it scrolls now and clears any saved
     * index. Otherwise the index is stored for onResume.
     */
    public void scrollToEpisode(Integer episodeIndex) {
        if(episodeIndex == null) {
            log("nothing to scrool to");
            return;
        }
        if (recyclerView != null) {
            log("scroll to " + episodeIndex);
            recyclerView.scrollToPosition(episodeIndex);
            // Clearing the target stops every later resume from scrolling back to the same
            // episode.
            this.episodeIndex = null;
        } else {
            log("no recycler, save id");
            this.episodeIndex = episodeIndex;
        }
    }

    private void log(final String s) {
        Timber.i("EpiListOff " + s);
    }

    public boolean isEditable() {
        return editing;
    }

    /**
     * Rebinds every row, because the play and remove visibility depend on the editing flag.
     */
    public void setEditable(boolean edit) {
        this.editing = edit;
        toastUtils.dev("Edit " + edit);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(OfflineModeManager.ItemRemoved removed) {
        if (removed.getProductId() == getProductId()) {
            productDetails = null;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The episode is removed only when the positive button is pressed. Dismissing the dialog or
     * pressing the negative button leaves it as it is.
     */
    private void remove(final int episodeId) {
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
            }).show();
    }

    class EpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpisodeViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.episode_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder revHolder, int position) {
            final EpisodeViewHolder holder = (EpisodeViewHolder)revHolder;
            // There is no back row here, so adapter position p is episodes index p.
            Episode episode = episodes.get(position);
            holder.setEpisode(episode);
            // Every row gets a divider line, including the last one.
            holder.setupAsEpisode(true);
            // This is a first pass at play visibility. The state switch below and the edit-mode
            // step at the end overwrite it.
            holder.play.setVisibility(episode.isMovie() && episode.isPaid() &&!editing ? View.VISIBLE : View.GONE);
            OfflineModeManager.ItemState itemState = offlineModeManager.getItemState(getProductId(), episode.getId());
            holder.downloadState.setVisibility(holder.downloadButton.getVisibility());
            holder.downloadState.setVisibility(View.VISIBLE);

            // Chooses the label, play icon and remove visibility for each download state. States
            // not listed hide the play button, label and remove button, and zero the progress.
            switch (itemState) {
                default:
                    holder.play.setVisibility(View.GONE);
                    holder.downloadState.setVisibility(View.GONE);
                    holder.progress.setProgress(0);
                    holder.remove.setVisibility(View.GONE);
                    break;
                case Complete:
                    holder.downloadState.setText("Pobrany");
                    // A finished download shows a full bar, which replaces any watch progress set
                    // by setupAsEpisode.
                    holder.progress.setProgress(1);
                    holder.play.setVisibility(View.VISIBLE);
                    holder.play.setImageResource(R.drawable.ic_play_36);
                    holder.remove.setVisibility(View.VISIBLE);
                    break;
                case Queued:
                    holder.downloadState.setText("W kolejce");
                    holder.play.setVisibility(View.VISIBLE);
                    holder.play.setImageResource(R.drawable.ic_download_play_36);
                    holder.remove.setVisibility(View.VISIBLE);
                    break;
                case Recording:
                    holder.downloadState.setText("Pobieranie");
                    holder.play.setVisibility(View.VISIBLE);
                    holder.play.setImageResource(R.drawable.ic_download_pause_36);
                    // Starts the 2-second polling loop for a recording item.
                    holder.updateProgress();
                    holder.remove.setVisibility(View.GONE);
                    break;
                case Partial:
                    holder.downloadState.setText("Zatrzymany");
                    holder.play.setVisibility(View.VISIBLE);
                    holder.updateProgress();
                    holder.play.setImageResource(R.drawable.ic_download_play_36);
                    holder.remove.setVisibility(View.VISIBLE);
                    break;
            }

            // This is applied after the switch. In edit mode, remove keeps the visibility the
            // state chose and play is hidden. Outside edit mode, remove is hidden. For example, a
            // Complete item in edit mode shows only the remove button.
            holder.remove.setVisibility(editing ? holder.remove.getVisibility() : View.GONE);
            holder.play.setVisibility(editing ? View.GONE : holder.play.getVisibility());
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable {
            /**
             * Bound to the constructing thread's Looper, which is the UI thread for holders
             * created by the RecyclerView. The polling callbacks therefore touch views on that
             * thread.
             */
            final android.os.Handler handler = new android.os.Handler();

            private final carbon.widget.TextView title;
            private final View back;
            private final ImageView play;
            private final carbon.widget.ImageView downloadButton;
            private final carbon.widget.TextView downloadState;
            private final ProgressBar progress;
            private final View line;
            private Episode episode;

            private final ImageView remove;
            private final View edit;

            public EpisodeViewHolder(View view) {
                super(view);
                title = (carbon.widget.TextView)view.findViewById(R.id.title);
                back = view.findViewById(R.id.back);
                play = (ImageView)view.findViewById(R.id.play);
                play.setOnClickListener(this);
                view.setOnClickListener(this);

                progress = (ProgressBar)view.findViewById(R.id.progress);
                progress.setInAnimation(carbon.animation.AnimUtils.Style.None);
                progress.setOutAnimation(carbon.animation.AnimUtils.Style.None);
                line = view.findViewById(R.id.line);
                downloadButton = (carbon.widget.ImageView)view.findViewById(R.id.download_button);
                downloadButton.setOutAnimation(carbon.animation.AnimUtils.Style.None);
                downloadButton.setInAnimation(carbon.animation.AnimUtils.Style.None);
                // This list never offers a download button, so it is hidden once for the life of
                // the holder.
                downloadButton.setVisibility(View.GONE);
                downloadState = (carbon.widget.TextView)view.findViewById(R.id.download_state);

                edit = view.findViewById(R.id.edit);
                remove = (ImageView)view.findViewById(R.id.remove);
                edit.setOnClickListener(this);
                remove.setOnClickListener(this);
            }

            public void setEpisode(Episode episode) {
                this.episode = episode;
            }

            /**
             * Updates progress
             */
            public void updateProgress() {
                // Stops polling when the holder has no adapter position or no episode bound, so a
                // recycled row does not keep querying.
                if (getAdapterPosition() == RecyclerView.NO_POSITION || episode == null)
                    return;

                OfflineModeManager.ItemState itemState = offlineModeManager.getItemState(getProductId(), episode.getId());
                if (itemState == OfflineModeManager.ItemState.Recording || itemState == OfflineModeManager.ItemState.Partial) {
                    float itemProgress = offlineModeManager.getItemProgress(getProductId(), episode.getId());
                    progress.setProgress(itemProgress);
                    // Reposts itself every 2000 ms only while the item is Recording. Partial shows
                    // one snapshot.
                    if (itemState == OfflineModeManager.ItemState.Recording)
                        handler.postDelayed(this, 2000);
                }
            }

            @Override
            public void run() {
                updateProgress();
            }


            /**
             * Unlike the online list, the bar's alpha is left unchanged, and the download controls
             * are handled by onBindViewHolder.
             */
            public void setupAsEpisode(boolean showLine) {
                back.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                title.setText(episode.getTitle());
                if (episode.getProgressWatching() == null) {
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(episode.getProgressWatching() / 100.0f);
                }
                line.setVisibility(showLine ? View.VISIBLE : View.GONE);
                edit.setVisibility(View.GONE);
            }

            /**
             * Besides hiding the episode controls, this shows the edit view, which setupAsEpisode
             * hides.
             */
            public void setupAsBackArrow() {
                back.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                downloadState.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                remove.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(View view) {
                // One listener serves the play, edit and remove buttons and the row itself, so the
                // clicked view's id decides the action.
                switch (view.getId()) {
                    case R.id.play:
                        // Complete plays the file, Partial and Queued resume the download, and
                        // Recording pauses it. Any other state only shows a developer toast.
                        OfflineModeManager.ItemState itemState = offlineModeManager.getItemState(getProductId(), episode.getId());
                        switch (itemState) {
                            case Complete:
                                offlineModeManager.play(getProductId(), episode.getId(), episode.getTitle());
                                break;
                            case Partial:
                            case Queued:
                                offlineModeManager.resume(getProductId(), episode.getId());
                                break;
                            case Recording:
                                offlineModeManager.pause(getProductId(), episode.getId());
                                break;
                            default:
                                toastUtils.dev("no action for state " + itemState);
                        }
                        break;

                    case R.id.download_button:
                        // Starts a download with no storage permission check.
                        offlineModeManager.downloadEpisode(getProductId(), episode.getId());
                        break;

                    case R.id.edit:
                        break;

                    case R.id.remove:
                        // Goes through the confirmation dialog in the fragment rather than
                        // removing the episode directly.
                        remove(episode.getId());
                        break;

                    default:
                        // A tap on the row acts only when no episode is bound, and then returns to
                        // the season list.
                        if (episode == null)
                            getSeasonsPager().showSeasons();
                        break;
                }
            }
        }
    }

}
