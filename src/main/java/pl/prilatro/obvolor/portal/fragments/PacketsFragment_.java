/*
 * Extends PacketsFragment to supply what its annotated fields and methods need. In onCreate it
 * fetches shared beans from the activity, and it inflates the packages layout when the parent
 * returns no view. Once the view exists, it binds the loading view, recycler view and toolbar,
 * hooks the logo click to logo(), and calls setup(). The lifecycle order matters: onCreate
 * registers this fragment with its own notifier, onViewCreated fires that notifier, and
 * onViewChanged does the binding. onDestroyView drops the view references, and builder() creates
 * instances that carry an arguments bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PacketsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.PacketAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace8dp_;

public final class PacketsFragment_
    extends PacketsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this fragment's own during init_, so the
        // listener registration lands in onViewChangedNotifier_. The previous one is restored
        // afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView, so view lookups then
        // yield null rather than failing.
        if (contentView_ == null) {
            return null;
        }
        return ((T)(contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the layout only when the parent class supplied no view.
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_packages, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the destroyed view tree be released while the fragment instance
        // lives on, for example on the back stack.
        contentView_ = null;
        loading = null;
        recyclerView = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Beans are fetched before super.onCreate runs, so they are already set when the parent's
        // onCreate executes.
        bus = EventBus_.getInstance_(getActivity());
        rowSpace8dp = RowSpace8dp_.getInstance_(getActivity());
        packetsManager = PacketsManager_.getInstance_(getActivity());
        adapter = PacketAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PacketsFragment_.FragmentBuilder_ builder() {
        return new PacketsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loading = hasViews.internalFindViewById(R.id.loading);
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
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
        // setup() runs last, after every view field is bound, and runs again each time a new view
        // is created.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PacketsFragment_.FragmentBuilder_, PacketsFragment>
    {


        @Override
        public PacketsFragment build() {
            // The builder's accumulated args bundle becomes the fragment's arguments.
            PacketsFragment_ fragment_ = new PacketsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
