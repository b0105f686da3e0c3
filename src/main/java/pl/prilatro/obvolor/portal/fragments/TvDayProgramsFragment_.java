/*
 * Subclass that wires TvDayProgramsFragment to its arguments, helpers, views and saved state, and
 * provides a builder. onCreate installs its own view notifier, then init_ registers the listener,
 * copies the arguments, obtains each helper through getInstance_ and restores saved fields, all
 * before the base onCreate. onCreateView inflates the layout when the base returns none.
 * onViewCreated fires the notifier, so onViewChanged looks up the views and then calls setup.
 * onDestroyView drops every view reference.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.Date;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.utils.AfterLoadAction;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class TvDayProgramsFragment_
        extends TvDayProgramsFragment
        implements HasViews, OnViewChangedListener {


    /**
     * Bundle keys shared by the builder methods and injectFragmentArguments_.
     */
    public static final String AFTER_LOAD_ACTION_ARG = "afterLoadAction";
    public static final String START_DATE_ARG = "startDate";
    public static final String START_CHANNEL_ID_ARG = "startChannelId";
    public static final String PROGRAM_ID_ARG = "programId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ adds to the currently installed notifier, so this
        // fragment's notifier is installed first and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate so arguments, helpers and restored fields are already set
        // when the base class uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists and after onDestroyView.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // When the base class supplies no view, the layout is inflated without attaching; the
        // fragment manager adds it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_all_channels, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references so the destroyed hierarchy can be released. Code running later sees
        // null, which is why update's posted runnable checks programsPager.
        contentView_ = null;
        programsPager = null;
        programsTabLayout = null;
        toolbar = null;
        spinner = null;
        mainContainer = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        timeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        epgManager = EpgManager_.getInstance_(getActivity());
        programDetailsManager = ProgramDetailsManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        // Runs after the arguments are copied, so saved values override them. For example, an
        // afterLoadAction cleared after playback stays null instead of returning to the argument's
        // Play.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, and through it setup, only once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        programsPager = (ViewPager) hasViews.internalFindViewById(R.id.programsPager);
        programsTabLayout = (TabLayout) hasViews.internalFindViewById(R.id.programsTabLayout);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        spinner = (Spinner) hasViews.internalFindViewById(R.id.spinner);
        mainContainer = hasViews.internalFindViewById(R.id.main_container);
        loading = hasViews.internalFindViewById(R.id.loading);
        // The logo view is optional in the layout; when present, a click calls logo().
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TvDayProgramsFragment_.this.logo();
                }
            });
        }
        // setup is called last so every view field above is already assigned.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Absent keys leave the field defaults: null action and date, and -1 for both ids.
        if (args != null) {
            if (args.containsKey(AFTER_LOAD_ACTION_ARG)) {
                afterLoadAction = ((AfterLoadAction) args.getSerializable(AFTER_LOAD_ACTION_ARG));
            }
            if (args.containsKey(START_DATE_ARG)) {
                startDate = ((Date) args.getSerializable(START_DATE_ARG));
            }
            if (args.containsKey(START_CHANNEL_ID_ARG)) {
                startChannelId = args.getInt(START_CHANNEL_ID_ARG);
            }
            if (args.containsKey(PROGRAM_ID_ARG)) {
                programId = args.getInt(PROGRAM_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read in restoreSavedInstanceState_.
        bundle.putSerializable("afterLoadAction", afterLoadAction);
        bundle.putInt("currentChannelId", currentChannelId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        afterLoadAction = ((AfterLoadAction) savedInstanceState.getSerializable("afterLoadAction"));
        currentChannelId = savedInstanceState.getInt("currentChannelId");
    }

    /**
     * Collects arguments in a Bundle; build creates a fresh fragment carrying them, and
     * injectFragmentArguments_ reads them back in onCreate.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, TvDayProgramsFragment> {

        @Override
        public TvDayProgramsFragment build() {
            TvDayProgramsFragment_ fragment_ =
                    new TvDayProgramsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ afterLoadAction(AfterLoadAction afterLoadAction) {
            args.putSerializable(AFTER_LOAD_ACTION_ARG, afterLoadAction);
            return this;
        }

        public FragmentBuilder_ startDate(Date startDate) {
            args.putSerializable(START_DATE_ARG, startDate);
            return this;
        }

        public FragmentBuilder_ startChannelId(int startChannelId) {
            args.putInt(START_CHANNEL_ID_ARG, startChannelId);
            return this;
        }

        public FragmentBuilder_ programId(int programId) {
            args.putInt(PROGRAM_ID_ARG, programId);
            return this;
        }
    }
}
