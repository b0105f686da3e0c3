/*
 * Subclass of TvChannelProgramFragment that wires its fields, arguments and views before and after
 * the base lifecycle runs. In onCreate it installs its own OnViewChangedNotifier, registers
 * itself, reads the channel id from the arguments and obtains each collaborator through
 * getInstance_. Once the view exists, the notifier calls onViewChanged, which looks up the views,
 * attaches the logo click handler and then calls setup(). onDestroyView drops every view
 * reference, and FragmentBuilder_ writes the channel id under the same key that
 * injectFragmentArguments_ reads back.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.ChannelProgramAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp_;

public final class TvChannelProgramFragment_ extends TvChannelProgramFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument key shared by the builder's channelId setter and injectFragmentArguments_, so the
     * two must stay identical.
     */
    public static final String CHANNEL_ID_ARG = "channelId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    /**
     * Returns null before onCreateView or after onDestroyView; the cast is unchecked, so a wrong
     * view type fails only where the result is assigned.
     */
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier makes registerOnViewChangedListener in init_ attach to this
        // fragment's notifier; the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected fields and arguments are already set when the
        // base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the base class wins; otherwise the layout is inflated without
        // attaching it, since the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_channel_program, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets a fragment kept on the back stack release its destroyed view
        // hierarchy; they are reassigned on the next onViewChanged.
        contentView_ = null;
        recyclerView = null;
        detail = null;
        loadingView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        rowSpace4dp = RowSpace4dp_.getInstance_(getActivity());
        programDetailsManager = ProgramDetailsManager_.getInstance_(getActivity());
        adapter = ChannelProgramAdapter_.getInstance_(getActivity());
        provider = EpgManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after contentView_ is set, so the lookups in onViewChanged can find views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these stays null if the layout lacks the id.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        detail = hasViews.internalFindViewById(R.id.detail);
        loadingView = hasViews.internalFindViewById(R.id.loadingView);
        {
            View view = hasViews.internalFindViewById(R.id.logo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        logo();
                    }

                }
                );
            }
        }
        // Called last so setup sees every view field already bound.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without this check channelId keeps its current value; getInt would otherwise yield 0
            // for a missing key.
            if (args_.containsKey(CHANNEL_ID_ARG)) {
                channelId = args_.getInt(CHANNEL_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TvChannelProgramFragment>
    {


        @Override
        public TvChannelProgramFragment build() {
            TvChannelProgramFragment_ fragment_ = new TvChannelProgramFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ channelId(int channelId) {
            args.putInt(CHANNEL_ID_ARG, channelId);
            return this;
        }

    }

}
