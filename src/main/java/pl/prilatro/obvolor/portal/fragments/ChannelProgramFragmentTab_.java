/*
 * Subclass that does the wiring the annotations on ChannelProgramFragmentTab require. onCreate
 * reads the channelId argument and fetches every bean instance; onCreateView inflates the tab
 * layout; onViewCreated triggers onViewChanged, which binds the views, attaches click listeners
 * and then calls setup(). onDestroyView nulls every view field, which makes the null checks in
 * update, updateProgress and hidePlaceholder return early. builder() creates instances with the
 * channelId argument set.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import carbon.widget.ProgressBar;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.RecordingButton;
import pl.prilatro.obvolor.portal.views.adapters.ChannelProgramAdapterTab_;

public final class ChannelProgramFragmentTab_
        extends ChannelProgramFragmentTab
        implements HasViews, OnViewChangedListener
{

    public final static String CHANNEL_ID_ARG = "channelId";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed while init_ registers the listener, so
        // onViewCreated notifies this fragment; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so arguments and beans are set before the base class's
        // onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists and after it is destroyed.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here only when the superclass returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_channel_program_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the content view and every bound view makes lookups return null and lets the
        // fragment's null checks stop late callbacks from touching dead views.
        contentView_ = null;
        recyclerView = null;
        image = null;
        placeholder = null;
        play = null;
        reminder = null;
        detail = null;
        packetsFrame = null;
        channelName = null;
        info = null;
        description = null;
        record = null;
        channelFavorite = null;
        progress = null;
        packets = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Used by fillDetail to decide whether the play button appears for live programmes.
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        programDetailsManager = ProgramDetailsManager_.getInstance_(getActivity());
        adapter = ChannelProgramAdapterTab_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        timeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        provider = EpgManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, which binds views and runs setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        placeholder = hasViews.internalFindViewById(R.id.placeholder);
        play = hasViews.internalFindViewById(R.id.play);
        reminder = hasViews.internalFindViewById(R.id.reminder);
        detail = hasViews.internalFindViewById(R.id.detail);
        packetsFrame = hasViews.internalFindViewById(R.id.packets_frame);
        channelName = ((TextView) hasViews.internalFindViewById(R.id.channel_name));
        info = ((TextView) hasViews.internalFindViewById(R.id.info));
        description = ((TextView) hasViews.internalFindViewById(R.id.description));
        record = ((RecordingButton) hasViews.internalFindViewById(R.id.record));
        channelFavorite = ((FavoriteButton) hasViews.internalFindViewById(R.id.channel_favorite));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        packets = ((RecyclerView) hasViews.internalFindViewById(R.id.packets));
        loading = hasViews.internalFindViewById(R.id.loading);
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_contact = hasViews.internalFindViewById(R.id.contact);
        // Listeners are attached only to views present in the layout, so a layout without one of
        // them still works.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChannelProgramFragmentTab_.this.logo();
                }

            }
            );
        }
        if (view_contact!= null) {
            view_contact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChannelProgramFragmentTab_.this.contact();
                }

            }
            );
        }
        if (play!= null) {
            play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChannelProgramFragmentTab_.this.play();
                }

            }
            );
        }
        if (reminder!= null) {
            reminder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChannelProgramFragmentTab_.this.reminder();
                }

            }
            );
        }
        // Called last because setup uses recyclerView and packets, which are bound just above.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // Without the argument channelId keeps its current value, 0 for a new instance.
            if (args.containsKey(CHANNEL_ID_ARG)) {
                channelId = args.getInt(CHANNEL_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, ChannelProgramFragmentTab>
    {


        /**
         * Returns the subclass so the binding above applies, with the collected arguments
         * attached.
         */
        @Override
        public ChannelProgramFragmentTab build() {
            ChannelProgramFragmentTab_ fragment_ = new ChannelProgramFragmentTab_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ channelId(int channelId) {
            // Uses the same key that CHANNEL_ID_ARG holds, so injectFragmentArguments_ finds it.
            args.putInt("channelId", channelId);
            return this;
        }

    }

}
