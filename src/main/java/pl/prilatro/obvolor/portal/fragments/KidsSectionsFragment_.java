/*
 * Concrete subclass of KidsSectionsFragment that injects its helpers and binds its views. onCreate
 * installs this instance's notifier, registers the fragment as its listener and fetches the event
 * bus, action helper and sections provider before the parent's onCreate. Once the view exists,
 * onViewCreated fires the notifier, which calls onViewChanged to bind the loading view, the
 * sections container and the logo's click handler; onDestroyView clears those references again.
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
import pl.prilatro.obvolor.portal.managers.ProgramsSectionsProvider_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class KidsSectionsFragment_
    extends KidsSectionsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
   
    public static KidsSectionsFragment_.FragmentBuilder_ builder() {
        return new KidsSectionsFragment_.FragmentBuilder_();
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null when no view is held, that is before onCreateView or after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because this notifier is current while init_ runs, the listener registration there
        // attaches to this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        sectionsProvider = ProgramsSectionsProvider_.getInstance_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_home when the parent returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_home, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Bound views are cleared along with the root so none of them outlive the destroyed
        // hierarchy.
        loading = null;
        sections = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout yields null here; the logo listener is only set when that
        // view exists.
        loading = hasViews.internalFindViewById(R.id.loading);
        sections = ((LinearLayout) hasViews.internalFindViewById(R.id.sections));
        View _view_logo = hasViews.internalFindViewById(R.id.logo);
        if (_view_logo!= null) {
            _view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    KidsSectionsFragment_.this.logo();
                }
            });
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<KidsSectionsFragment_.FragmentBuilder_, KidsSectionsFragment>
    {


        @Override
        public KidsSectionsFragment build() {
            // A new fragment per build, carrying whatever arguments the builder collected.
            KidsSectionsFragment_ fragment_ = new KidsSectionsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
