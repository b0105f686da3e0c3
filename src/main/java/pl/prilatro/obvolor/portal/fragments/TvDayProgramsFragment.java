/*
 * Shows a TV guide screen with a toolbar, a spinner of thirteen days around today, and a pager
 * holding one program page per channel known to EpgManager. setup runs once the views are bound.
 * On first run it seeds the manager's date from startDate, then wires the pager and spinner and
 * builds the date list. onResume registers on the event bus, starts a five-second midnight poll
 * and calls update, which refreshes the pager and tabs, restores the channel page and may perform
 * afterLoadAction. Bus events for channel and program-detail changes re-enter update or
 * dispatchAfterLoadAction, and onPause undoes the resume steps. The per-channel expanded map
 * survives recreation through the saved-state bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;
import carbon.widget.ProgressBar;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.AfterLoadAction;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EFragment(R.layout.fragment_all_channels)
public class TvDayProgramsFragment extends TvBaseFragment {

    /**
     * Long labels use the full weekday name in the Polish locale; dayLabelFormat below uses the
     * short weekday for tiny screens.
     */
    final static SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd.MM.yy", new Locale("pl", "PL"));
    final static SimpleDateFormat dayLabelFormat = new SimpleDateFormat("EE, dd.MM.yy", new Locale("pl", "PL"));

    /**
     * Bundle key under which onSaveInstanceState writes programsExpandedByUser and onCreate reads
     * it back.
     */
    private static final String EXPANDED_POSITIONS = "expanded_positions";

    @ViewById
    protected ViewPager programsPager;
    @ViewById
    protected TabLayout programsTabLayout;
    @ViewById
    protected Toolbar toolbar;
    @ViewById
    protected Spinner spinner;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected CurrentTimeProvider timeProvider;
    @Bean
    protected EventBus bus;
    @Bean
    protected EpgManager epgManager;
    @Bean
    protected ProgramDetailsManager programDetailsManager;

    /**
     * Action to perform once channel or program data is available. It is kept in saved state so a
     * recreated fragment still performs it, and it is set to null after playback starts so later
     * updates do not repeat it.
     */
    @FragmentArg
    @InstanceState
    protected AfterLoadAction afterLoadAction;

    /**
     * Only its calendar day is used; setup drops the time of day before handing it to the manager.
     */
    @FragmentArg
    protected Date startDate;

    /**
     * Parallel to the spinner labels: index k holds local midnight of the day k - 6 relative to
     * now, so there are 13 entries with today at index 6.
     */
    final List<Date> spinnerDates = Lists.newArrayList();

    @ViewById
    protected View mainContainer;

    private ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Midnight of the current day as of the last updateDates call; while it is null,
     * checkForMidnightChange does nothing.
     */
    private Date today;

    final Handler handler = new Handler();

    /**
     * Channel whose page should be shown; -1 means none yet. Swipes update it, and it is saved in
     * instance state so update can return to the same channel after recreation.
     */
    @InstanceState
    protected int currentChannelId = -1;

    @FragmentArg
    protected int startChannelId = -1;
    @FragmentArg
    protected int programId = -1;

    @ViewById
    protected View loading;

    /**
     * Checked together with isLoaded before loaded program details are acted on, and reset to true
     * after each Play attempt that has a programId.
     */
    boolean doOk = true;

    // Periodically checks whether the day has changed and refreshes the date list
    final Runnable midnightWatcher = new Runnable() {
        @Override
        public void run() {
            // Returning without rescheduling ends the polling chain once the fragment is detached.
            if (!isAdded()) return;
            checkForMidnightChange();
            // Reposts itself, so the check repeats every five seconds until stopWatchingMidnight
            // removes it.
            startWatchingMidnight();
        }
    };

    private SectionsPagerAdapter adapter;

    /**
     * Called after the views are bound. The isFirstRun branch resets the manager's date and
     * applies startDate; otherwise the manager's current date is kept and only a reload is
     * requested if needed.
     */
    @AfterViews
    protected void setup() {

        // A restored id wins; startChannelId is used only while no channel id has been set (value
        // below zero).
        if (currentChannelId < 0) {
            currentChannelId = startChannelId;
        }

        toolbar.setTitle(R.string.epg_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (isFirstRun()) {
            epgManager.clearDate();
            epgManager.reloadIfNeeded();

            if (startDate != null) {
                Calendar calendar = Calendar.getInstance();

                // getYear() counts years from 1900, so 1900 is added back. Zeroing the hour,
                // minute, second and millisecond makes the value equal to the matching midnight
                // entry in spinnerDates, which updateDates later finds with indexOf.
                calendar.set(Calendar.YEAR, 1900 + startDate.getYear());
                calendar.set(Calendar.MONTH, startDate.getMonth());
                calendar.set(Calendar.DATE, startDate.getDate());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Timber.i("Start date: " + calendar.getTime());

                epgManager.setDate(calendar.getTime());
            }

            // Only when both ids are given, programId is stored under the channel id so that
            // channel's page starts with it recorded as expanded.
            if (currentChannelId >= 0 && programId >= 0) {
                programsExpandedByUser.put(currentChannelId, programId);
            }

            Timber.i("EXPA: " + programsExpandedByUser);
        } else {
            epgManager.reloadIfNeeded();
        }

        // Created once per view. onPause detaches it from the pager and onResume reattaches the
        // same instance.
        adapter = new SectionsPagerAdapter(getChildFragmentManager());
        programsPager.setAdapter(adapter);
        programsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page index maps to a channel through the manager, keeping currentChannelId in
                // step with swipes.
                currentChannelId = epgManager.getChannel(position).getId();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Builds the list and selects the manager's day before the item listener below is
        // attached.
        updateDates();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions line up with spinnerDates indices, so the position picks the
                // date directly.
                epgManager.setDate(spinnerDates.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Rebuilds the 13 labels and their midnight dates, then makes sure the manager's day lies
     * inside that range. If no date is selected, or the selected day is not in the list, today is
     * selected. Matching uses Date.equals, so only an exact midnight value counts as present.
     */
    private void updateDates() {
        List<String> list = Lists.newArrayList();
        spinnerDates.clear();

        int todayIndex = 0;

        // Offsets run from -6 to 6. For example, i = -6 lands at index 0 and i = 0 at index 6.
        for (int i = -6; i < 7; ++i) {
            Calendar calendar = Calendar.getInstance();
            // The current time is read again on each pass and moved by i days before being
            // truncated to midnight.
            calendar.setTime(timeProvider.getCurrentTime());
            calendar.add(Calendar.DAY_OF_YEAR, i);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            spinnerDates.add(calendar.getTime());

            // Offsets -1, 0 and 1 get fixed labels; every other day is formatted as a date.
            switch (i) {
                case -1:
                    list.add("Wczoraj");
                    break;

                case 0:
                    list.add("Dzisiaj");
                    // Because i = 0 is the seventh pass, this is always 6.
                    todayIndex = list.size() - 1;
                    today = calendar.getTime();
                    break;

                case 1:
                    list.add("Jutro");
                    break;

                default:
                    // Tiny screens get the shorter weekday format to save space.
                    if (isTinyScreen()) {
                        list.add(dayLabelFormat.format(calendar.getTime().getTime()));
                    } else {
                        list.add(sdf.format(calendar.getTime().getTime()));
                    }
                    break;
            }
        }

        spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerArrayAdapter);

        if (epgManager.isDateSelected()) {
            // A date kept from an earlier session can fall outside the rebuilt range, for example
            // after midnight moves the window; in that case the selection falls back to today.
            if (spinnerDates.indexOf(epgManager.getDay()) < 0) {
                epgManager.setDate(spinnerDates.get(todayIndex));
            }
        } else {
            epgManager.setDate(spinnerDates.get(todayIndex));
        }

        // After the checks above, this selects the manager's current day in the spinner.
        spinner.setSelection(spinnerDates.indexOf(epgManager.getDay()));
    }

    private void log(String msg) {
        Timber.i("dayTv: " + msg);
    }

    /**
     * Returns -1 when the pager index is past the channel list, for example pager item 0 with no
     * channels loaded yet.
     */
    public int getCurrentChannelId() {
        if (programsPager.getCurrentItem() >= epgManager.countChannels()) {
            return -1;
        }

        return epgManager.getChannel(programsPager.getCurrentItem()).getId();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wrapped with Parceler so the map can go into the Bundle; onCreate unwraps it.
        outState.putParcelable(EXPANDED_POSITIONS, Parcels.wrap(programsExpandedByUser));
    }

    /**
     * Maps a channel id to an int recorded for that channel. It starts empty and is replaced from
     * saved state in onCreate.
     */
    private Map<Integer, Integer> programsExpandedByUser = Maps.newHashMap();

    public boolean hasPositionExpandedByUser(int channelId) {
        return programsExpandedByUser.containsKey(channelId);
    }

    /**
     * Callers must check hasPositionExpandedByUser first, because a missing key yields null, which
     * cannot unbox to int.
     */
    public int getPositionExpandedByUser(int channelId) {
        return programsExpandedByUser.get(channelId);
    }

    public void setPositionExpandedByUser(int channelId, int position) {
        Timber.i("EXPA: set " + channelId + ", " + programsExpandedByUser);

        programsExpandedByUser.put(channelId, position);
    }

    public void showNextDay() {
        // Passing false selects without animation. The spinner's item listener then moves the
        // manager to that date.
        spinner.setSelection(getNextSpinnerItemPosition(), false);
    }

    /**
     * Returns the next position, or -1 when the spinner is empty or already on the last entry. For
     * example, with 13 entries and 12 selected, 13 <= 13 gives -1.
     */
    private int getNextSpinnerItemPosition() {
        if (spinner.getCount() == 0)
            return -1;

        int position = spinner.getSelectedItemPosition() + 1;
        if (spinner.getCount() <= position) {
            position = -1;
        }

        return position;
    }

    /**
     * Returns the previous position, or -1 when the spinner is empty or on the first entry (0 - 1
     * < 0).
     */
    private int getPrevSpinnerItemPosition() {
        if (spinner.getCount() == 0)
            return -1;

        int position = spinner.getSelectedItemPosition() - 1;
        if (position < 0) {
            position = -1;
        }

        return position;
    }

    /**
     * The empty string signals that there is no next day.
     */
    public String getNextDayLabel() {
        int position = getNextSpinnerItemPosition();

        if (position < 0) {
            return "";
        }

        return spinnerArrayAdapter.getItem(position);
    }

    public String getPrevDayLabel() {
        int position = getPrevSpinnerItemPosition();

        if (position < 0) {
            return "";
        }

        return spinnerArrayAdapter.getItem(position);
    }

    public void showPrevDay() {
        spinner.setSelection(getPrevSpinnerItemPosition(), false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state, the empty map from the field initializer stays in place.
        if (savedInstanceState != null) {
            programsExpandedByUser = Parcels.unwrap(savedInstanceState.getParcelable(EXPANDED_POSITIONS));
        }
    }

    /**
     * Only the day-of-month of today and now are compared. On a change, the manager's cached EPGs
     * are reset and the date window is rebuilt, which also moves the selection to the new today if
     * the old day left the range.
     */
    private void checkForMidnightChange() {
        if (today == null) return;

        Date now = timeProvider.getCurrentTime();
        if (today.getDate() != now.getDate()) {
            epgManager.resetEpgs();
            updateDates();
        }
    }

    @Override
    public void onPause() {
        // Hides the content and detaches the adapter from the pager; onResume reverses both steps.
        mainContainer.setVisibility(View.INVISIBLE);
        programsPager.setAdapter(null);
        // Unregistering here means bus events are not delivered while the fragment is paused.
        bus.unregister(this);
        super.onPause();
        stopWatchingMidnight();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        startWatchingMidnight();
        mainContainer.setVisibility(View.VISIBLE);

        // Reattaches only if onPause detached the adapter, so a pager that still holds it is left
        // alone.
        if (programsPager.getAdapter() == null) {
            programsPager.setAdapter(adapter);
        }

        update();
    }

    private void startWatchingMidnight() {
        // Removing first keeps at most one pending watcher post, even when this is called from
        // inside the watcher itself.
        stopWatchingMidnight();
        handler.postDelayed(midnightWatcher, 5000);
    }

    private void stopWatchingMidnight() {
        handler.removeCallbacks(midnightWatcher);
    }

    /**
     * One page per channel, using the tablet or phone fragment type. getItemId returns the channel
     * id, so fragments are tagged by channel rather than by position. POSITION_NONE makes every
     * notifyDataSetChanged rebuild the pages, so a changed channel list gets matching fragments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("get item " + position);

            if (isTablet()) {
                return ChannelProgramFragmentTab_.builder()
                        .channelId(epgManager.getChannel(position).getId())
                        .build();
            }

            return TvChannelProgramFragment_
                    .builder()
                    .channelId(epgManager.getChannel(position).getId())
                    .build();
        }

        @Override
        public int getCount() {
            return epgManager.countChannels();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return epgManager.getChannel(position).getTitle();
        }

        @Override
        public long getItemId(int position) {
            return epgManager.getChannel(position).getId();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Only Play is handled. With a programId, loaded details lead to catch-up playback when the
     * program has a recording event id, or to live playback when it is airing now. Details that
     * are not yet loaded are requested, and their load event calls back here. With only a channel
     * id, live playback starts once that channel is known. The action is cleared only after
     * playback starts, so each later update retries it.
     */
    private void dispatchAfterLoadAction() {
        log("ALA start " + afterLoadAction);

        if (afterLoadAction == null) return;

        if (afterLoadAction == AfterLoadAction.Play) {
            log("ALA play programId=" + programId + " startChannelId=" + startChannelId);

            if (programId >= 0) {
                if (doOk && programDetailsManager.isLoaded(programId)) {
                    EpgProgram program = programDetailsManager.get(programId);
                    log("ALA details loaded");
                    if (program.getRecordingEventId() != null) {
                        log("ALA NOT current program, has recording event id");

                        Epg epg = epgManager.getChannelById(startChannelId);
                        if (epg != null) {
                            // The logo is passed only when startChannelId resolves to a channel;
                            // otherwise null is passed.
                            getMainActivity().playCathup(program.getRecordingEventId(), program.getTitle(), epg.getLogo());
                        } else {
                            getMainActivity().playCathup(program.getRecordingEventId(), program.getTitle(), null);
                        }

                        afterLoadAction = null;
                    } else if (timeProvider.isCurrent(program.getSince(), program.getTill())) {
                        log("ALA current program");
                        Epg epg = epgManager.getChannelById(startChannelId);
                        if (epg != null) {
                            log("play live");
                            getMainActivity().playLive(epg.getId(), epg.getTitle(), epg.getLogo());
                            afterLoadAction = null;
                        }
                    } else {
                        log("ALA not current, but no recording event id");
                    }
                } else if (!programDetailsManager.isLoading(programId)) {
                    log("ALA details NOT loaded, load now");
                    // The isLoading check prevents a second request while one is already running.
                    programDetailsManager.loadDetails(programId);
                }
                doOk = true;
            } else if (startChannelId >= 0) {
                log("ALA startChannelId=" + startChannelId);

                Epg epg = epgManager.getChannelById(startChannelId);
                if (epg != null) {
                    log("ALA has epg, play");
                    getMainActivity().playLive(epg.getId(), epg.getTitle(), epg.getLogo());
                    afterLoadAction = null;
                } else {
                    log("ALA no epg, wait");
                }
            }
        }
    }

    /**
     * Refreshes the pages, rebuilds the tabs, moves to the wanted channel both now and again in a
     * posted runnable, sets the loading indicator, and then tries afterLoadAction.
     */
    private void update() {
        adapter.notifyDataSetChanged();
        // Copied first because later pager calls can fire onPageSelected and overwrite
        // currentChannelId before the posted runnable runs.
        final int channelToSetId = currentChannelId;

        // A Handler created here posts to the current thread's queue, so the page is set again
        // after the pending work in that queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int newPage = epgManager.getChannelIndexById(channelToSetId);
                // The view may be gone by the time this runs, so the fragment state and the pager
                // reference are checked.
                if (newPage >= 0 && programsPager != null && isAdded()) {
                    // The channel list can shrink between the post and the run, so an index past
                    // the adapter count is skipped.
                    if (newPage >= adapter.getCount()) return;

                    programsPager.setCurrentItem(newPage, false);
                    programsTabLayout.setScrollPosition(newPage, 0, false);
                }
            }
        });

        setupTabLayout();

        int channelPage = epgManager.getChannelIndexById(channelToSetId);
        log("page to set: " + channelPage);

        if (channelPage >= 0) {
            try {
                programsPager.setCurrentItem(channelPage, false);
            } catch (Exception e) {
            }
        }

        // The indicator shows only while loading with no channels. For example, loading with 0
        // channels shows it, and loading with 5 channels hides it.
        loading.setVisibility(epgManager.isLoading() && epgManager.countChannels() == 0 ? View.VISIBLE : View.GONE);

        dispatchAfterLoadAction();
    }

    /**
     * Recreates the tabs from the pager, then gives each tab a logo view with a progress
     * placeholder. This relies on the tab count matching the manager's channel count, since tab i
     * reads getChannel(i).
     */
    private void setupTabLayout() {
        programsTabLayout.setupWithViewPager(programsPager);

        for (int i = 0; i < programsTabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = programsTabLayout.getTabAt(i);
            tab.setCustomView(R.layout.channel_tab_image);
            View view = tab.getCustomView();

            final ProgressBar placeholder = (ProgressBar) view.findViewById(R.id.placeholder);
            placeholder.setOutAnimation(AnimUtils.Style.None);
            final ImageView logoView = (ImageView) view.findViewById(R.id.image);

            placeholder.setVisibility(View.VISIBLE);

            String url = epgManager.getChannel(i).getLogo();

            log("HERRE " + epgManager.getChannel(i).getTitle() + " " + epgManager.getChannel(i).getId() + " " + url);

            // Without a logo URL, the image is cleared and the placeholder hidden at once.
            if (url == null) {
                logoView.setImageDrawable(null);
                placeholder.setVisibility(View.GONE);
            } else {
                ImageLoaderBridge.get().load(logoView, url, ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
                    @Override
                    public void onSuccess() {
                        if (placeholder != null) {
                            placeholder.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed load is handled like a success so the placeholder does not stay
                        // visible.
                        onSuccess();
                    }
                });
            }
        }
    }

    @Subscribe
    public void onEvent(EpgManager.ChannelsChanged event) {
        log("provider date changed");
        // A changed channel list needs a full refresh of pages, tabs and page position.
        update();
    }

    @Subscribe
    public void onEvent(EpgProgramDetailsManager.Changed event) {
        log("program details loaded");
        // This is how a pending Play continues after loadDetails finishes.
        dispatchAfterLoadAction();
    }
}
