/*
 * Subclass of MoreFragment that supplies its dependencies, view lookups and the logo click
 * handler. In onCreate it installs its own view-change notifier while init_ runs, so only this
 * fragment's onViewChanged is registered on it, then restores the previous notifier. Once the view
 * is created, onViewChanged binds recyclerView and calls setup(), which happens before onResume
 * triggers setContent.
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
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp_;

public final class MoreFragment_
        extends MoreFragment
        implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no current view, such as before onCreateView or after
        // onDestroyView.
        return ((contentView_ == null) ? null : ((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from the superclass if it provides one, otherwise inflates fragment_more
        // without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_more, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to the destroyed view; with retained instances the fragment outlives
        // its views.
        contentView_ = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each dependency comes from getInstance_ with the activity as context, before the
        // superclass onCreate runs.
        rowSpace = RowSpace4dp_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        liveCategoryProvider = LiveCategoryProvider_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        vodCategoryProvider = VodCategoryProvider_.getInstance_(getActivity());
        seriesCategoryProvider = SeriesCategoryProvider_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MoreFragment_.FragmentBuilder_ builder() {
        return new MoreFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        // The logo click is wired only if the layout contains a logo view.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    logo();
                }
            });
        }
        // setup() runs only after recyclerView has been looked up, since it configures that view.
        setup();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<MoreFragment_.FragmentBuilder_, MoreFragment> {


        @Override
        public MoreFragment build() {
            // Builds this subclass, not MoreFragment itself, so injection and view binding take
            // place; builder arguments become the fragment's arguments.
            MoreFragment_ fragment_ = new MoreFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
