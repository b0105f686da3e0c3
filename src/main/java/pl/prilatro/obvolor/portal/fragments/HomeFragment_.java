/*
 * Supplies HomeFragment with the bus, action helper and sections provider, and binds its loading
 * and sections views. onCreate makes this fragment's notifier current while init_ registers with
 * it and obtains the beans. onCreateView keeps the root view, inflating fragment_home if the
 * superclass returns none. onViewCreated fires the notifier, and onViewChanged binds the views and
 * the optional logo click. onDestroyView clears the view fields again.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SectionsProvider_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

/**
 * Subclass that injects the bus, action helper and provider and binds the loading and sections
 * views. Create it through builder().
 */
public final class HomeFragment_
        extends HomeFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * This fragment's own notifier, which onViewCreated fires to run onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The old current notifier is saved here and restored after onCreate, so beans created
        // later do not register with this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans must exist before super.onCreate runs the base fragment's lifecycle.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, because contentView_ is null
        // then.
        return ((contentView_ == null) ? null : ((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_home is inflated only when the superclass returns no view, and it is not
        // attached to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_home, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields releases the old hierarchy. The next onViewChanged assigns the
        // new views.
        contentView_ = null;
        loading = null;
        sections = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each bean is obtained with the activity as context, so getActivity() must be non-null
        // during onCreate.
        bus = EventBus_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        sectionsProvider = SectionsProvider_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass has set up the view, then binds loading and sections through
        // onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HomeFragment_.FragmentBuilder_ builder() {
        return new HomeFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Either field stays null if the layout lacks that id.
        loading = hasViews.internalFindViewById(R.id.loading);
        sections = ((LinearLayout) hasViews.internalFindViewById(R.id.sections));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        // The logo is optional in the layout. Nothing is attached when it is absent.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    logo();
                }
            });
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<HomeFragment_.FragmentBuilder_, HomeFragment> {


        @Override
        public HomeFragment build() {
            // A HomeFragment_ is returned, so its injection runs. The builder's arguments bundle
            // is attached unchanged.
            HomeFragment_ fragment_ = new HomeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
