/*
 * Subclass that supplies SeasonsPagerOffline with its beans, arguments, views and saved state,
 * plus a builder that creates it with arguments. onCreate runs init_ under the fragment's own
 * view-change notifier; init_ reads the arguments, looks up the manager, client and bus instances
 * and restores episodeId. onViewCreated then fires onViewChanged, which binds toolbar and loading,
 * hooks the logo click and calls setup. onDestroyView drops the view references so the fragment
 * holds nothing from a destroyed view.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class SeasonsPagerOffline_ extends SeasonsPagerOffline
    implements HasViews, OnViewChangedListener {


    /**
     * Argument bundle keys shared by the builder setters and injectFragmentArguments_; changing
     * one side alone makes the argument silently read as its default.
     */
    public final static String SERIAL_ID_ARG = "serialId";
    public final static String EPISODE_ID_ARG = "episodeId";
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap brackets init_ so that registerOnViewChangedListener attaches this fragment to
        // its own notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the base class supplies no view. It is not attached to
        // the container, because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.seasons_pager_offline, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
        loading = null;
    }

    /**
     * Saved state is restored after the arguments are read, so a saved episodeId overrides the
     * argument. Example: argument 42, a scroll clears it to null, rotation saves null, restore
     * sets null, and no second scroll happens.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
        client = RestClient_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logo();
                }
            });
        }
        setup();
    }

    private void injectFragmentArguments_() {
        // A missing bundle or key leaves the defaults, serialId 0 and episodeId null. episodeId is
        // read as Serializable because it is a nullable Integer.
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(EPISODE_ID_ARG)) {
                episodeId = ((Integer) args_.getSerializable(EPISODE_ID_ARG));
            }
            if (args_.containsKey(SERIAL_ID_ARG)) {
                serialId = args_.getInt(SERIAL_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written to the state bundle, not the arguments. The key must match
        // restoreSavedInstanceState_.
        outState.putSerializable("episodeId", episodeId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh creation, so the argument value is kept.
        if (savedInstanceState == null) {
            return;
        }
        episodeId = ((Integer) savedInstanceState.getSerializable("episodeId"));
    }

    /**
     * Each setter puts one key into the inherited args bundle, and build attaches that bundle to a
     * new subclass instance. This is the only path by which injectFragmentArguments_ finds them.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SeasonsPagerOffline> {


        public SeasonsPagerOffline build() {
            SeasonsPagerOffline_ fragment_ = new SeasonsPagerOffline_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ episodeId(Integer episodeId) {
            args.putSerializable(EPISODE_ID_ARG, episodeId);
            return this;
        }

        public FragmentBuilder_ serialId(int serialId) {
            args.putInt(SERIAL_ID_ARG, serialId);
            return this;
        }

    }

}
