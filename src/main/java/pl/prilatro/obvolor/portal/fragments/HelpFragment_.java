/*
 * Wires HelpFragment to its layout. onCreate makes this fragment's notifier current, and init_
 * registers with it and obtains the adapter. onCreateView keeps the root view, inflating
 * fragment_recycler if the superclass returns none. onViewCreated fires the notifier, so
 * onViewChanged binds recyclerView and toolbar, attaches the logo click and then calls setup.
 * onDestroyView drops the view references, and the next view is bound the same way.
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
import pl.prilatro.obvolor.portal.views.adapters.HelpAdapter_;

/**
 * Subclass that fills in the adapter and the views of HelpFragment. Create it through builder().
 */
public final class HelpFragment_
    extends HelpFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view kept from onCreateView. It is null before that call and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after init_, so only this fragment registers with
        // onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_recycler is inflated only when the superclass supplies no view. It is not
        // attached to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_recycler, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy be freed. A new view is bound
        // again through onViewChanged.
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter takes the activity as its root context.
        adapter = HelpAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged for this fragment after contentView_ exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HelpFragment_.FragmentBuilder_ builder() {
        return new HelpFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // The search covers the whole content view, so a logo nested in the toolbar is found. Its
        // click calls logo().
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        // setup() runs once the recycler view and toolbar are assigned.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<HelpFragment_.FragmentBuilder_, HelpFragment>
    {


        @Override
        public HelpFragment build() {
            // The subclass is created so injection and view binding happen. It receives the
            // builder's, possibly empty, arguments bundle.
            HelpFragment_ fragment_ = new HelpFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
