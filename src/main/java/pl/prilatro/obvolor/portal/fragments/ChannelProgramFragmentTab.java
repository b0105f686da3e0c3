/*
 * Shows one TV channel's programme list with a detail panel for the selected programme, backed by
 * the channel data held by the EPG provider. The list adapter calls back through ProgramProvider
 * for items, selection and day navigation; the parent fragment stores which programme the user
 * expanded per channel. update() runs on resume and on bus events: it refreshes the list,
 * reselects a programme and fills the detail panel. The shared epgProgram field drives the panel,
 * the packets list, a one-second progress loop and an eight-second live image reload. Bus events
 * arrive only between onResume and onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import carbon.widget.ProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.CustomTypefaceSpan;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.adapters.ChannelProgramAdapter;
import pl.prilatro.obvolor.portal.views.adapters.ChannelProgramAdapterTab;

import timber.log.Timber;

@EFragment(R.layout.fragment_channel_program_tab)
public  class ChannelProgramFragmentTab extends TvBaseFragment implements ChannelProgramAdapterTab.ProgramProvider {

    /**
     * Set from the fragment arguments before onCreate continues; stays 0 when no argument was
     * given.
     */
    @FragmentArg protected  int channelId;

    @ViewById protected  RecyclerView recyclerView;
    @ViewById protected  ImageView image;
    @ViewById protected View placeholder;
    @ViewById protected  View play;
    @ViewById protected  View reminder;
    @ViewById protected  View detail;
    @ViewById protected  View packetsFrame;
    @ViewById protected  TextView channelName;
    @ViewById protected  TextView info;
    @ViewById protected  TextView description;
    @ViewById protected  RecordingButton record;
    @ViewById protected  FavoriteButton channelFavorite;
    @ViewById protected  ProgressBar progress;
    @ViewById protected  RecyclerView packets;
    @ViewById protected  View loading;

    @Bean protected ChannelProgramAdapterTab adapter;
    @Bean protected EpgManager provider;
    @Bean protected ToastUtils toastUtils;
    @Bean protected ActionHelper actionHelper;
    @Bean protected Strings strings;
    @Bean protected CurrentTimeProvider timeProvider;
    @Bean protected EventBus bus;
    @Bean protected ProgramDetailsManager programDetailsManager;

    /**
     * The programme currently shown in the detail panel, or null when nothing is selected; the
     * packets adapter and both runnables read it.
     */
    private EpgProgram epgProgram;
    final PacketsAdapter packetsAdapter = new PacketsAdapter();
    final Handler handler = new Handler();
    /**
     * Re-posts itself every second through updateProgress until stopUpdatingProgress removes it.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Posted only for a live channel with slides that is on screen; fillDetail calls displayImage
     * again, which re-posts it, so a new slide loads every eight seconds.
     */
    final Runnable imageReloader = new Runnable() {
        @Override
        public void run() {
            try {
                // The fragment may be detached or the selection cleared by the time the delayed
                // post runs.
                if (!isAdded()) return;
                if (epgProgram == null) return;
                fillDetail();
            } catch (Exception ignored) {

            }
        }
    };

    public int getChannelId() {
        return channelId;
    }

    @Click
    protected void contact() {
        getMainActivity().showContactForm(channelId);
    }

    /**
     * Runs once views are bound; the adapter must have its provider before the list asks for
     * items.
     */
    @AfterViews
    protected void setup() {
        adapter.setProgramProvider(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        packets.setLayoutManager(new LinearLayoutManager(getActivity()));
        packets.setAdapter(packetsAdapter);
    }

    private void adjustScrollPositionOnGroupExpanded(int expandedGroupPosition) {
        log("adjust position "+expandedGroupPosition);
        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(expandedGroupPosition + 1, 0);
    }

    /**
     * Handles the play button for the shown programme.
     */
    @Click
    protected void play() {
        String title = strings.timeRangeAndTitle(epgProgram);
        // A recording event id means the programme is played back as catch-up of that recording;
        // otherwise the channel plays live.
        if (epgProgram.getRecordingEventId() != null) {
            getMainActivity().playCathup(epgProgram.getRecordingEventId(), title, getEpg().getLogo());
        } else {
            getMainActivity().playLive(getEpg().getId(), title, getEpg().getLogo());
        }
    }

    @Override
    public void onDetach() {
        log("destroy detach");
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        log("destroy view");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("destroy");
    }

    /**
     * Registering before update() means events raised by the load that update() may start are
     * received.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }

    /**
     * The user's expanded programme id wins when it maps to an index in the loaded list. Example:
     * expanded id found at index 5 selects row 5; a negative index falls back to the adapter's
     * current position.
     */
    @Override
    public boolean isSelected(int position) {
        int selectedPosition = getParent().hasPositionExpandedByUser(channelId)
                ? provider.getProgramIndex(channelId,
                getParent().getPositionExpandedByUser(channelId))
                : -1;
        if (selectedPosition < 0) selectedPosition = adapter.getCurrentPosition();
        return selectedPosition == position;
    }

    @Override
    public String getNextDayLabel() {
        return getParent().getNextDayLabel();
    }

    @Override
    public void showNextDay() {
        getParent().showNextDay();
    }

    @Override
    public void showPrevDay() {
        getParent().showPrevDay();
    }

    @Override
    public String getPrevDayLabel() {
        return getParent().getPrevDayLabel();
    }

    /**
     * True only while the channel loads and nothing is cached yet, so a reload keeps the existing
     * list visible.
     */
    @Override
    public boolean isLoading() {
        return provider.isLoadingChannel(channelId) && size() == 0;
    }

    /**
     * Opens the reminder dialog with the programme's times and ids and the channel title.
     */
    public void reminderClicked(final EpgProgram data) {
        AddReminderDialog_.builder().title(data.getTitle())
                .since(data.getSince())
                .till(data.getTill())
                .programId(data.getId())
                .channelId(channelId)
                .channelName(getEpg().getTitle())
                .build()
                .show(getFragmentManager());
    }

    /**
     * Picks the selection like isSelected, stores it back in the parent, scrolls and shows its
     * detail. With no selection at all the detail panel is hidden.
     */
    private void scrollToCurrentAndExpand() {
        int selectedPosition = getParent().hasPositionExpandedByUser(channelId)
                ? provider.getProgramIndex(channelId,
                getParent().getPositionExpandedByUser(channelId))
                : -1;
        if (selectedPosition < 0) selectedPosition = adapter.getCurrentPosition();
        if (selectedPosition >= 0) {
            // Storing the programme id keeps the choice stable when indexes move after a reload.
            getParent().setPositionExpandedByUser(channelId, getProgram(selectedPosition).getId());
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(selectedPosition - 1, 0);
            displayDetail(selectedPosition);
        } else {
            displayDetail(-1);
        }
    }

    private void log(String msg) {
        Timber.i("TVCPFT ("+channelId+"): "+msg);
    }

    @Click
    protected void reminder() {
        reminderClicked(epgProgram);
    }

    /**
     * A negative position clears the panel; otherwise it shows the programme at that index.
     */
    private void displayDetail(int selectedPosition) {
        // Cleared first so the previous picture is not shown while the new one loads.
        image.setImageDrawable(null);

        if (selectedPosition < 0) {
            detail.setVisibility(View.INVISIBLE);
            epgProgram = null;
            // Runs after epgProgram is nulled, so the packet count is 0 and the packets frame
            // becomes invisible.
            updatePackets();
            handler.removeCallbacks(imageReloader);
            stopUpdatingProgress();
        } else {
            detail.setVisibility(View.VISIBLE);
            epgProgram = getProgram(selectedPosition);

            // Cached details replace the list entry; otherwise a load is started and the Changed
            // event refills the panel once it completes.
            if (programDetailsManager.isLoaded(epgProgram.getId())) {
                epgProgram = programDetailsManager.get(epgProgram.getId());
            } else {
                programDetailsManager.loadDetails(epgProgram.getId());
            }

            fillDetail();
        }

    }

    /**
     * Refills the panel only when the loaded details belong to the programme still shown.
     */
    @Subscribe
    public void onEvent(final ProgramDetailsManager.Changed event) {
        if (epgProgram != null
                && epgProgram.getId() == event.getId()
                && programDetailsManager.isLoaded(epgProgram.getId())) {
            epgProgram = programDetailsManager.get(epgProgram.getId());
            fillDetail();
        }
    }

    void stopUpdatingProgress() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Removing first keeps at most one pending progress callback.
     */
    private void startUpdatingProgress() {
        stopUpdatingProgress();
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Sets the bar to the elapsed fraction of the programme and schedules the next tick. Example:
     * since 0 ms, till 3,600,000 ms, now 900,000 ms gives 0.25. Values outside 0..1 leave the bar
     * unchanged. The loop ends only when the view is destroyed, the selection is cleared or
     * stopUpdatingProgress runs.
     */
    public void updateProgress() {
        if (progress == null) return;
        if (epgProgram == null) return;
        final double since = epgProgram.getSince().getTime();
        final double till = epgProgram.getTill().getTime();
        final double now = timeProvider.currentTimeMillis();
        final float progressPercent = (float)((now - since) / (till - since));
        if (progressPercent >= 0.0F && progressPercent <= 1.0F) {
            progress.setProgress(progressPercent);
        }
        if (since <= now && till >= now) {
            notifyUpdateRequired(epgProgram.getId());
        }
        startUpdatingProgress();
    }

    private void notifyUpdateRequired(int epgProgramId) {
    }

    /**
     * Fills every detail widget from epgProgram; callers must ensure it is non-null. A programme
     * is live when now is inside since..till, recorded when it already ended.
     */
    private void fillDetail() {
        // Packets come from epgProgram's live data, so the list and its frame are refreshed for
        // the new programme.
        updatePackets();
        final double since = epgProgram.getSince().getTime();
        final double till = epgProgram.getTill().getTime();
        final double now = timeProvider.currentTimeMillis();
        final boolean live = since <= now && till >= now;
        final boolean recorded = till < now;
        channelName.setText(getEpg().getTitle());
        channelFavorite.setProductId(channelId);
        String infoText = epgProgram.getTitle() + " ("+strings.formatDateAndTimePeriod(epgProgram.getSince(), epgProgram.getTill())+")";
        SpannableStringBuilder sb = new SpannableStringBuilder(infoText);
        // The period after the title is shrunk to 65%. Example: title "News" gives the span from
        // index 4 to the end of "News (…)".
        sb.setSpan(
                new RelativeSizeSpan(0.65f),
                epgProgram.getTitle().length(),
                infoText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The title part, indexes 0 up to the title length, gets the medium typeface.
        sb.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), "carbon/Roboto-Medium.ttf")), 0, epgProgram.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setText(sb);

        if (TextUtils.isEmpty(epgProgram.getDescription())) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(epgProgram.getDescription());
        }
        // Recording is offered when the programme can be recorded or a recording already exists.
        record.setProgramId(epgProgram.getId(), epgProgram.canRecord() || epgProgram.isRecordingAvailable());
        if (live) {
            // Live playback needs a logged-in user and a paid channel; past or future programmes
            // show play only when catch-up is available.
            play.setVisibility(loginManagerFromBaseClass.isLoggedIn() && getEpg().isPaid() ? View.VISIBLE : View.GONE);
        } else {
            play.setVisibility(epgProgram.isCatchupAvailable() ? View.VISIBLE : View.GONE);
        }
        displayImage(live, epgProgram);

        // Only a live programme shows and ticks the progress bar; any other stops the loop.
        if (live) {
            progress.setVisibility(View.VISIBLE);
            updateProgress();
            startUpdatingProgress();
        } else {
            stopUpdatingProgress();
            progress.setVisibility(View.INVISIBLE);
        }
        // Reminders are offered only for future programmes that are available.
        reminder.setVisibility(recorded || live || !epgProgram.isAvailable() ? View.GONE : View.VISIBLE);
    }

    /**
     * Visibility is based on the adapter count, which is read directly from epgProgram, so the
     * order relative to notifyDataSetChanged does not matter.
     */
    private void updatePackets() {
        packetsFrame.setVisibility(packetsAdapter.getItemCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        packetsAdapter.notifyDataSetChanged();
    }

    /**
     * Live programmes show the channel's first slide or its logo; other programmes show the first
     * screenshot or hide the image.
     */
    private void displayImage(boolean live, EpgProgram epgProgram) {
        if (getEpg() == null) return;

        final Epg epg = getEpg();
        String url;
        if (live) {
            // Any pending reload is dropped before deciding whether to post a new one.
            handler.removeCallbacks(imageReloader);
            if (placeholder.getVisibility() == View.INVISIBLE) {
                placeholder.setVisibility(View.VISIBLE);
            }
            if (epg.hasSlides()) {
                url = epg.getFirstSlide();
                Timber.i("slide to refresh: "+epg.getId()+" "+epg.getTitle()+" -> "+url);
                if (isCurrentlyOnScreen()) {
                    handler.postDelayed(imageReloader, 8 * 1000);
                } else {
                    Timber.i("slide to refresh: "+epg.getId()+" "+epg.getTitle()+" -> not on screen");
                }
            } else {
                url = getEpg().getLogo();
                Timber.i("no slide to refresh: "+epg.getId()+" "+epg.getTitle());
            }
            // timestamp query defeats caching of the live image
            url = ChannelProgramAdapter.fixUrlProportions(url) + "?" + timeProvider.currentTimeMillis();
            Timber.i("LOAD IMAGE: " + url);
            image.setVisibility(View.VISIBLE);
            ImageLoaderBridge.get().load(image, url, ImageLoaderBridge.Options.CENTER_INSIDE | ImageLoaderBridge.Options.NO_FADE | ImageLoaderBridge.Options.NO_PLACEHOLDER, new ImageLoaderBridge.ImageLoadedCallback() {
                // Success and error both hide the placeholder, so it never stays over the image.
                @Override
                public void onSuccess() {
                    hidePlaceholder();
                }

                @Override
                public void onError() {
                    onSuccess();
                }
            });
        } else {
            url = epgProgram.getFirstScreenshot();
            // With no screenshot the image and placeholder are hidden and nothing is loaded.
            if (TextUtils.isEmpty(url)) {
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
                placeholder.setVisibility(View.INVISIBLE);
            } else {
                image.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.VISIBLE);
                ImageLoaderBridge.get().load(image, url, ImageLoaderBridge.Options.CENTER_INSIDE | ImageLoaderBridge.Options.NO_PLACEHOLDER, new ImageLoaderBridge.ImageLoadedCallback() {
                    @Override
                    public void onSuccess() {
                        hidePlaceholder();
                    }

                    @Override
                    public void onError() {
                        onSuccess();
                    }
                });
            }
        }
    }

    /**
     * The placeholder is null after the view is destroyed, and the load callback may arrive late.
     */
    private void hidePlaceholder() {
        if (placeholder == null) return;
        placeholder.setVisibility(View.GONE);
    }

    /**
     * Does nothing once the view is destroyed; otherwise it refreshes the loading indicator and
     * list, reselects, and asks the provider to load the channel when needed.
     */
    private void update() {
        if (loading == null) return;
        loading.setVisibility(provider.isLoadingChannel(channelId) ? View.VISIBLE : View.GONE);
        log("notify epg changed "+ channelId);
        adapter.notifyDataSetChanged();
        scrollToCurrentAndExpand();
        provider.loadChannelIfNeeded(channelId);
    }

    /**
     * Events stop arriving while the fragment is paused.
     */
    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public EpgProgram getProgram(int position) {
        return provider.getChannelProgram(channelId, position);
    }

    @Override
    public int size() {
        return provider.countChannelPrograms(channelId);
    }

    /**
     * Adapter rows are notified at index + 1, so rows sit one position after programme indexes.
     * The previously expanded row and the clicked row are both redrawn before the detail shows the
     * clicked programme.
     */
    @Override
    public void programClicked(final EpgProgram data) {
        int oldPosition = provider.getProgramIndex(channelId, data.getId());
        if (getParent().hasPositionExpandedByUser(channelId)) {
            int position = this.provider.getProgramIndex(channelId,
                    getParent().getPositionExpandedByUser(channelId));
            adapter.notifyItemChanged(position + 1);
        }
        getParent().setPositionExpandedByUser(channelId, data.getId());
        adapter.notifyItemChanged(oldPosition + 1);
        displayDetail(oldPosition);
    }

    public void play(final EpgProgram data) {
        playChannel(getEpg(), data);
    }

    public Epg getEpg() {
        return provider.getChannelById(channelId);
    }

    /**
     * Compares with the channel the parent reports as current; used to decide whether to keep
     * refreshing slides.
     */
    public boolean isCurrentlyOnScreen() {
        Timber.i("slide to refresh: current is "+getParent().getCurrentChannelId());
        return channelId == getParent().getCurrentChannelId();
    }

    public void catchupClicked(final EpgProgram data) {
        playCatchup(getEpg(), data);
    }

    @Subscribe
    public void onEvent(final EpgManager.EpgChanged event) {
        if (event.getChannelId() == channelId) {
            update();
        }
    }

    /**
     * The parent must be a TvDayProgramsFragment; any other parent makes the cast throw.
     */
    protected TvDayProgramsFragment getParent() {
        return (TvDayProgramsFragment) getParentFragment();
    }

    /**
     * Any change to the channel list triggers a full refresh, whatever the channel.
     */
    @Subscribe
    public void onEvent(final EpgManager.ChannelsChanged changed) {
        update();
    }

    /**
     * Lists the packets of the shown programme's live data; clicking a row opens that packet's
     * details.
     */
    class PacketsAdapter extends RecyclerView.Adapter<PacketsAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.packet_line, parent, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, final int position) {
            // Only reached when getItemCount is above 0, so epgProgram and its live data are
            // present.
            holder.setPacketId(epgProgram.getLive().getPacket(position).getId());
            holder.title.setText(epgProgram.getLive().getPacket(position).getTitle());
        }

        @Override
        public int getItemCount() {
            // Zero when no programme is shown or it has no live data.
            return epgProgram == null ? 0 : (epgProgram.getLive() == null ? 0 : epgProgram.getLive().countPacket());
        }

        class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView title;

            /**
             * Set on each bind so the click opens the packet currently shown in this recycled row.
             */
            private int packetId;

            public void setPacketId(final int packetId) {
                this.packetId = packetId;
            }

            public Holder(final View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(final View v) {
                getMainActivity().showPackageDetails(packetId);
            }
        }

    }
}
