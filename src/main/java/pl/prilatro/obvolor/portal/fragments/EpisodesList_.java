/*
 * Wires the episodes-list fragment to its layout, its helpers and a pixel row height, with the
 * annotated superclass holding the logic. onCreate makes this fragment's notifier current while
 * init_ registers the listener and fills the injected fields, then restores the previous notifier
 * after the superclass's onCreate. onCreateView keeps the root view. onViewCreated triggers
 * onViewChanged, which binds the RecyclerView and logo click and then calls setup(). Unlike the
 * offline variant, it reads no fragment arguments, and its builder adds none.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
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
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class EpisodesList_
    extends EpisodesList
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the static current one, so the
        // registerOnViewChangedListener call in init_ attaches to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Null before the view exists or after onDestroyView; callers then receive null for every
        // id.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating episodes_list unattached when the superclass returns no view;
        // the fragment manager adds it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.episodes_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Releases the view reference along with the root, so a destroyed hierarchy is not
        // retained.
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimensionPixelSize rounds the dimension to whole pixels, so rowHeight is already an
        // int pixel count for the current screen density.
        rowHeight = resources_.getDimensionPixelSize(R.dimen.season_row_height);
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
        eventBus = EventBus_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier dispatches to the onViewChanged registered in init_, binding views only
        // after the superclass has handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EpisodesList_.FragmentBuilder_ builder() {
        return new EpisodesList_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            });
        }
        // Called after binding, so setup() sees recyclerView and the logo listener in place.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EpisodesList_.FragmentBuilder_, EpisodesList>
    {


        @Override
        public EpisodesList build() {
            // No builder methods add arguments, so args holds only what the base FragmentBuilder
            // was given.
            EpisodesList_ fragment_ = new EpisodesList_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
