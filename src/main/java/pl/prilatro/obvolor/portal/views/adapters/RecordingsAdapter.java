/*
 * Lists recordings as swipeable rows showing title, date range, duration, expiry, platforms, and
 * play and remove controls. A RecordingsProvider supplies the items, reports which ids are being
 * removed and receives every click, so it must be set before the RecyclerView asks for rows. Each
 * ViewHolder registers itself on the shared EventBus while its view is attached. Through that bus,
 * a row that starts opening closes the other rows with a CloseExcept event, and remove spinners
 * refresh when RecordingManager posts RemoveStarted.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;
import carbon.widget.ProgressBar;
import carbon.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.RecordingManager;
import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean
public class RecordingsAdapter
        extends RecyclerView.Adapter<RecordingsAdapter.ViewHolder> {

    @Bean
    protected Strings strings;

    @RootContext
    protected Activity activity;

    /**
     * One bus serves all holders; swipe coordination and removal refreshes both travel over it.
     */
    @Bean
    protected EventBus bus;


    @Bean
    ToastUtils toastUtils;


    /**
     * Used without a null check in bind, in the count and in every click path.
     */
    private RecordingsProvider recordingsProvider;

    public void setRecordingsProvider(RecordingsProvider recordingsProvider) {
        this.recordingsProvider = recordingsProvider;
    }

    private void log(String msg) {
        Timber.i("RECADA", msg);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recording, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Recording recording = recordingsProvider.get(position);

        // The recording is stored first because updateAnimations, the swipe listener and onClick
        // all read it from the holder.
        holder.setRecording(recording);

        holder.title.setText(recording.getLive().getTitle() + ": " + recording.getName());
        holder.description.setText("data: " + ToStringHelper.formatDateAndPeriod(recording.getSince(), recording.getTill()));

        // The duration is till minus since in milliseconds, cut to whole minutes by integer
        // division. For example, 10:00 to 11:30 is 5,400,000 ms, which gives 90; a 59-second span
        // gives 0.
        long time = recording.getTill().getTime() - recording.getSince().getTime();
        holder.time.setText("czas: " + strings.formatDuration((int) (time / 1000 / 60)));

        // A playable file gets a full ring, the normal play icon and a visible recordingProgress.
        // Otherwise the ring sits at half for pending or ready recordings and at zero for the
        // rest, and the play icon switches to the _una drawable.
        if (recording.hasFileToPlay()) {
            holder.playPlaceholder.setProgress(1f);
            holder.play.setImageResource(R.drawable.ic_play_empty_36);

            holder.recordingProgress.setVisibility(View.VISIBLE);
        } else {
            if (recording.isPending() || recording.isReady()) {
                holder.playPlaceholder.setProgress(0.5f);
            } else {
                holder.playPlaceholder.setProgress(0.0f);
            }
            holder.recordingProgress.setVisibility(View.GONE);
            holder.play.setImageResource(R.drawable.ic_play_empty_36_una);
        }

        // Without an expiry date the line is hidden entirely rather than left blank.
        if (recording.getExpiresAt() == null) {
            holder.expiresAt.setVisibility(View.GONE);
        } else {
            holder.expiresAt.setVisibility(View.VISIBLE);
            holder.expiresAt.setText("dostępne do: " + strings.formatFullDate(recording.getExpiresAt()));
        }

        holder.removePlaceholder.setVisibility(recordingsProvider.isRemoving(recording.getId()) ? View.VISIBLE : View.INVISIBLE);

        // Removal state lives in the provider, not in the Recording, so the spinner is recomputed
        // from it here and again on attach and on each RemoveStarted.
        holder.updateAnimations();

        // Left swipe is enabled only once a recording is bound. The constructor disables it, so
        // onStartOpen, which reads recording.getId(), cannot fire on an unbound holder.
        holder.swipeLayout.setLeftSwipeEnabled(true);
        AndroidUtils.setupPlatforms(recording.getPlatforms(), holder.platformsContainer, holder.platforms);

    }

    @Override
    public int getItemCount() {
        return recordingsProvider.size();
    }

    // every position gets its own view type, so holders are not recycled between rows
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Data source and click sink. isRemoving is asked per recording id at bind time, on attach and
     * on every RemoveStarted event.
     */
    public interface RecordingsProvider {
        int size();

        Recording get(int position);

        void titleClicked(Recording recording);

        void playClicked(Recording recording);

        void recordingClicked(Recording recording);

        void removeClicked(Recording recording);

        boolean isRemoving(int id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View getPlatforms() {
            return platforms;
        }

        public View getRemove() {
            return remove;
        }

        public ImageView getPlay() {
            return play;
        }

        private final TextView title;
        private final TextView expiresAt;
        private final TextView description;
        private final TextView time;
        private final ImageView play;
        private final View remove;
        private final ProgressBar removePlaceholder;
        private final ProgressBar playPlaceholder;
        private final ProgressBar recordingProgress;
        private final SwipeLayout swipeLayout;
        private final View platforms;
        private final ViewGroup platformsContainer;
        private Recording recording;

        public TextView getDescription() {
            return description;
        }

        public TextView getExpiresAt() {
            return expiresAt;
        }

        public TextView getTime() {
            return time;
        }

        public TextView getTitle() {
            return title;
        }

        public ProgressBar getPlayPlaceholder() {
            return playPlaceholder;
        }

        public ProgressBar getRecordingProgress() {
            return recordingProgress;
        }

        public ProgressBar getRemovePlaceholder() {
            return removePlaceholder;
        }

        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }

        public ViewGroup getPlatformsContainer() {
            return platformsContainer;
        }

        public void setRecording(Recording recording) {
            this.recording = recording;
        }

        public Recording getRecording() {
            return recording;
        }

        public ViewHolder(View view) {
            super(view);
            // Each holder subscribes to the bus while its view is attached, so bus must be assigned
            // before the first holder's view is attached.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Re-running updateAnimations on attach picks up removals that started while
                    // this view was detached and not listening to the bus.
                    bus.register(ViewHolder.this);
                    if (recording != null)
                        updateAnimations();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Unregistering means detached rows stop receiving RemoveStarted and
                    // CloseExcept events.
                    bus.unregister(ViewHolder.this);
                }
            });

            title = (TextView) view.findViewById(R.id.title);
            expiresAt = (TextView) view.findViewById(R.id.expires_at);
            time = (TextView) view.findViewById(R.id.time);
            description = (TextView) view.findViewById(R.id.description);
            play = (ImageView) view.findViewById(R.id.play);
            remove = view.findViewById(R.id.remove);
            removePlaceholder = (ProgressBar) view.findViewById(R.id.removePlaceholder);
            playPlaceholder = (ProgressBar) view.findViewById(R.id.playPlaceholder);
            recordingProgress = (ProgressBar) view.findViewById(R.id.recordingProgress);

            // No exit animations, so hiding any of these spinners is immediate.
            removePlaceholder.setOutAnimation(AnimUtils.Style.None);
            playPlaceholder.setOutAnimation(AnimUtils.Style.None);
            recordingProgress.setOutAnimation(AnimUtils.Style.None);

            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
            // Both swipe directions start off; onBindViewHolder later enables left swipe only.
            swipeLayout.setRightSwipeEnabled(false);
            swipeLayout.setLeftSwipeEnabled(false);
            platforms = view.findViewById(R.id.platforms);
            platformsContainer = (ViewGroup) view.findViewById(R.id.platformsContainer);

            // The platforms text label is made visible in every row.
            platforms.findViewById(R.id.platformsText).setVisibility(View.VISIBLE);

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Opening posts this row's id. Every attached holder receives it, including
                    // this one, and all except the matching row close.
                    bus.post(new CloseExcept(recording.getId()));
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });

            // The play button, the remove button, the swipeable cover and the title share one
            // handler that dispatches by view id.
            play.setOnClickListener(this);
            remove.setOnClickListener(this);
            view.findViewById(R.id.swipeableCover).setOnClickListener(this);
            title.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.play:
                    // A play tap is forwarded only when canPlay() is true; otherwise it is
                    // ignored.
                    if (recording.canPlay()) {
                        recordingsProvider.playClicked(recording);
                    }
                    break;
                case R.id.remove:
                    recordingsProvider.removeClicked(recording);
                    break;

                // Taps on the swipeable cover and the title land here and are reported as
                // recordingClicked.
                default:
                    recordingsProvider.recordingClicked(recording);
                    break;
            }

        }

        @Subscribe
        public void onEvent(RecordingManager.RemoveStarted event) {
            // Holders that have not been bound yet skip the event, since updateAnimations needs a
            // recording id.
            if (recording == null)
                return;

            updateAnimations();
        }

        @Subscribe
        public void onEvent(CloseExcept event) {
            if (recording == null)
                return;

            // Every row whose id differs from the opening one closes with smooth set to true.
            if (event.id != recording.getId())
                swipeLayout.close(true);
        }

        /**
         * Hides the spinner with GONE when this recording is not being removed.
         */
        private void updateAnimations() {
            removePlaceholder.setVisibility(recordingsProvider.isRemoving(recording.getId()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Carries the id of the row that is opening. It is private to the adapter, so only these
     * holders post and receive it.
     */
    private class CloseExcept {
        private int id;

        public CloseExcept(int id) {
            this.id = id;
        }
    }
}
