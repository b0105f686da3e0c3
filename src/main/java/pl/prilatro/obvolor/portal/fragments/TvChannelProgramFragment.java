/*
 * Shows one channel's programs for a day in an expandable RecyclerView, acting as the
 * ProgramProvider the adapter reads programs, labels and actions from. Group 0 is a previous-day
 * header, groups 1..n are programs and group n+1 is a next-day footer. Expanding a program
 * collapses the earlier one, records a user choice in the parent TvDayProgramsFragment, and loads
 * its details. Each update, on resume or on EPG events, rebuilds the expandable wrapper,
 * re-expands the chosen or current program, and asks EpgManager to load the channel if needed.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.ChannelProgramAdapter;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp;

import timber.log.Timber;

@EFragment(R.layout.fragment_channel_program)
public class TvChannelProgramFragment extends TvBaseFragment implements ChannelProgramAdapter.ProgramProvider {
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    @Bean protected RowSpace4dp rowSpace4dp;
    @Bean protected EpgManager provider;
    @Bean protected ProgramDetailsManager programDetailsManager;
    /**
     * Channel passed as a fragment argument; every EpgManager lookup and the parent's per-channel
     * expansion state are keyed by it.
     */
    @FragmentArg protected int channelId;
    @ViewById protected RecyclerView recyclerView;
    @ViewById protected View loadingView;
    @Bean protected ChannelProgramAdapter adapter;
    protected RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewExpandableItemManager expandableItemManager;
    @Bean protected ToastUtils toastUtils;
    @Bean protected EventBus bus;
    private Bundle savedInstanceState;
    @ViewById protected View detail;

    /**
     * Group position of the program last expanded, or -1 when none. The expand listener uses it to
     * collapse the earlier group.
     */
    protected int expandedGroup = -1;

    public int getChannelId() {
        return channelId;
    }

    /**
     * The detail view exists only in the landscape layout, so its presence chooses between a side
     * detail pane and inline expansion.
     */
    private boolean isLandscape() {
        return detail != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An ArrayIndexOutOfBoundsException from getSavedState is swallowed, so the rest of the
        // state is still saved, just without the expansion entry.
        try {
            if (expandableItemManager != null) {
                outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, expandableItemManager.getSavedState());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            //ignore
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onDestroyView() {
        // cleanup releases the expandable manager and the wrapper before the adapter is detached
        // and the RecyclerView reference dropped.
        cleanup();

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        super.onDestroyView();
    }

    private void cleanup() {
        if (expandableItemManager != null) {
            expandableItemManager.release();
            expandableItemManager = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
    }

    @AfterViews
    protected void setup() {
        adapter.setProgramProvider(this);
        // Rows expand inline only in portrait; in landscape the chosen program is shown in the
        // detail pane instead.
        adapter.setExpandable(!isLandscape());

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setupRecycler();
    }

    private void setupRecycler() {
        // Created without saved state; expansion is reapplied by scrollToCurrentAndExpand after
        // each rebuild.
        expandableItemManager = new RecyclerViewExpandableItemManager(null);
        expandableItemManager.setOnGroupExpandListener(new RecyclerViewExpandableItemManager.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int group, boolean fromUser) {
                log("expanded " + group + ", channels " + provider.countChannelPrograms(channelId));

                // With n programs, expanding the header (group 0) or the footer (group n+1) only
                // switches day, and only when the user did it. For example, with n = 10 the footer
                // is group 11.
                if (group == 0) {
                    if (fromUser) {
                        showPrevDay();
                    }

                    return;
                } else if (group == provider.countChannelPrograms(channelId) + 1) {
                    if (fromUser) {
                        showNextDay();
                    }

                    return;
                }

                // Shifts past the header, so group 3 maps to program index 2.
                int index = group - 1;
                EpgProgram epgProgram = provider.getChannelProgram(channelId, index);
                int expandedId = epgProgram.getId();

                {
                    if (fromUser) {
                        // Only user expansions are stored in the parent, so the programmatic
                        // expand in scrollToCurrentAndExpand never overwrites the user's choice.
                        getParent().setPositionExpandedByUser(channelId, expandedId);
                    }
                }

                // Expanding group 5 while group 2 is open collapses group 2 first; re-expanding
                // the same group collapses nothing.
                if (expandedGroup != group && expandedGroup >= 0) {
                    expandableItemManager.collapseGroup(expandedGroup);
                }

                expandedGroup = group;

                // Landscape fills the detail pane; portrait scrolls the expanded row to the top,
                // and only for user taps.
                if (isLandscape()) {
                    displayDetail(group);
                } else {
                    if (fromUser) {
                        adjustScrollPositionOnGroupExpanded(index);
                    }
                }

                // Details are requested by program id for every program expansion, whether or not
                // the user made it.
                programDetailsManager.loadDetails(expandedId);
            }
        });
        expandableItemManager.setOnGroupCollapseListener(new RecyclerViewExpandableItemManager.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition, boolean fromUser) {

            }
        });
        // The RecyclerView receives the wrapper rather than the raw adapter, so group positions
        // pass through the expandable manager; cleanup later releases this wrapper.
        wrappedAdapter = expandableItemManager.createWrappedAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(wrappedAdapter);
        expandableItemManager.attachRecyclerView(recyclerView);
    }

    /**
     * Receives a program index, not a group position, so the header is added back before the row
     * is scrolled to the top.
     */
    private void adjustScrollPositionOnGroupExpanded(int groupPosition) {
        log("adjust position");
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(groupPosition + 1 /* add header */, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // The fragment registers on resume and unregisters on pause, so EPG events refresh it only
        // while it is resumed.
        update();
    }

    @Override
    public boolean isSelected(int position) {
        int pos;

        // Prefers the program the user expanded in this channel. If none is stored or its id is
        // not in the list (index < 0), it falls back to the adapter's current program. position is
        // a program index, without the header offset.
        if (getParent().hasPositionExpandedByUser(channelId)) {
            pos = provider.getProgramIndex(channelId, getParent().getPositionExpandedByUser(channelId));
        } else {
            pos = -1;
        }

        if (pos < 0) {
            pos = adapter.getCurrentPosition();
        }

        return pos == position;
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

    @Override
    public boolean isViewOnScreen() {
        return isAdded();
    }

    @Override
    public boolean isLoading() {
        // A reload while programs are already present does not count as loading; only an empty,
        // loading channel does.
        return provider.isLoadingChannel(channelId) && size() == 0;
    }

    @Override
    public void contact(EpgProgram program) {
        getMainActivity().showContactForm(channelId);
    }

    @Override
    public void shareClicked(EpgProgram program) {
    }

    @Override
    public void reminderClicked(EpgProgram program) {
        AddReminderDialog_.builder()
                .title(program.getTitle())
                .since(program.getSince())
                .till(program.getTill())
                .programId(program.getId())
                .channelId(channelId)
                .channelName(getEpg().getTitle())
                .build()
                .show(getFragmentManager());
    }

    /**
     * Applies the same choice as isSelected, then converts it to a group position. For example,
     * program index 4 becomes group 5, which is expanded (the listener sees fromUser false) and
     * scrolled to the top. When neither choice exists, the detail pane is hidden.
     */
    private void scrollToCurrentAndExpand() {
        int pos;

        if (getParent().hasPositionExpandedByUser(channelId)) {
            pos = provider.getProgramIndex(channelId, getParent().getPositionExpandedByUser(channelId));
        } else {
            pos = -1;
        }

        if (pos < 0) {
            pos = adapter.getCurrentPosition();
        }

        if (pos >= 0) {
            pos += 1;

            expandableItemManager.expandGroup(pos);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
        } else {
            displayDetail(-1);
        }
    }

    private void log(String text) {
        Timber.i("TVCPF(" + channelId + "): " + text);
    }

    /**
     * position is a group position, as the expand listener passes it. A negative value hides the
     * pane if it exists. Otherwise the pane is bound through the adapter's child binder as if it
     * were that group's child row.
     */
    private void displayDetail(int position) {
        if (position < 0) {
            if (detail != null) {
                detail.setVisibility(View.GONE);
            }
        } else {
            detail.setVisibility(View.VISIBLE);
            adapter.onBindChildViewHolder(new ChannelProgramAdapter.ChildViewHolder(detail, this), position, 0, 0);
        }
    }

    private void update() {

        log("update " + channelId);

        // Nothing is done until the views have been bound.
        if (loadingView == null) {
            return;
        }

        loadingView.setVisibility(provider.isLoadingChannel(channelId) ? View.VISIBLE : View.GONE);
        // The adapter is detached before cleanup releases the old wrapper. A fresh manager and
        // wrapper are then built, which drops any previous expansion state.
        recyclerView.setAdapter(null);
        cleanup();
        setupRecycler();

        scrollToCurrentAndExpand();

        log("load if needed");
        // Requested on every update; EpgManager decides whether a load is actually needed.
        provider.loadChannelIfNeeded(channelId);
    }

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

    @Override
    public void programClicked(EpgProgram program) {
        int position = provider.getProgramIndex(channelId, program.getId());
        // Maps the program id to its index and adds one for the header group; an id not in the
        // list hides the detail pane.
        displayDetail(position < 0 ? -1 : position + 1);
    }

    @Override
    public void play(EpgProgram program) {
        playChannel(getEpg(), program);
    }

    @Override
    public Epg getEpg() {
        return provider.getChannelById(channelId);
    }

    @Override
    public boolean isCurrentlyOnScreen() {
        log("slide to refresh: current is " + getParent().getCurrentChannelId());
        // True only when the parent's current channel id equals this fragment's channel.
        return channelId == getParent().getCurrentChannelId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("destroy!");
    }

    @Override
    public void catchupClicked(EpgProgram program) {
        playCatchup(getEpg(), program);
    }

    @Subscribe
    public void onEvent(EpgManager.EpgChanged epgChanged) {
        // EpgChanged events for other channels are ignored, while ChannelsChanged below refreshes
        // on any change.
        if (epgChanged.getChannelId() == channelId) {
            update();
        }
    }

    /**
     * Requires nesting inside a TvDayProgramsFragment, which holds day navigation and the
     * per-channel expansion state; any other parent fails the cast.
     */
    protected TvDayProgramsFragment getParent() {
        return (TvDayProgramsFragment) getParentFragment();
    }

    @Subscribe
    public void onEvent(EpgManager.ChannelsChanged channelsChanged) {
        log("all channel changed");
        update();
    }
}
