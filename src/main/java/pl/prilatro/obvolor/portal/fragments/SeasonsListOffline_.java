/*
 * Wires the annotated fields of SeasonsListOffline into the fragment lifecycle. onCreate installs
 * this class's own notifier, then reads the dimension resources, the productId argument and the
 * manager, bus and toast instances. onCreateView inflates seasons_list if the base returns no
 * view. onViewCreated fires the notifier, whose onViewChanged callback looks up the views, hooks
 * the logo click and then calls setup. onDestroyView drops the view references, and the builder
 * stores productId in the arguments bundle.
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
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SeasonsListOffline_
    extends SeasonsListOffline
    implements HasViews, OnViewChangedListener
{

    public final static String PRODUCT_ID_ARG = "productId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ must run while this fragment's notifier is the current one, so that its listener
        // registration lands on it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate so that resources, arguments and beans are ready for any
        // code the base runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before a view exists and after onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.seasons_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views lets scrollToPosition see a null recyclerView and return.
        contentView_ = null;
        recyclerView = null;
        seasonsTitle = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        rowHeight = resources_.getDimensionPixelSize(R.dimen.season_row_height);
        size18sp = resources_.getDimensionPixelSize(R.dimen.size_18sp);
        size16dp = resources_.getDimensionPixelSize(R.dimen.tab);
        injectFragmentArguments_();
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
        eventBus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Called from onViewCreated, after the layout is inflated.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        seasonsTitle = hasViews.internalFindViewById(R.id.seasons_title);
        // The layout may have no logo view, in which case no click handler is set.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SeasonsListOffline_.this.logo();
                }

            }
            );
        }
        // Comes last because setup uses the recyclerView and seasonsTitle assigned above.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // Without this key productId keeps its previous value, which is 0 on a new fragment.
            if (args.containsKey(PRODUCT_ID_ARG)) {
                productId = args.getInt(PRODUCT_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SeasonsListOffline>
    {


        @Override
        public SeasonsListOffline build() {
            // Builds this subclass rather than the base type so that the injection above takes
            // place. args already holds anything set through productId.
            SeasonsListOffline_ fragment_ = new SeasonsListOffline_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ productId(int productId) {
            // Uses the same key that injectFragmentArguments_ reads back.
            args.putInt(PRODUCT_ID_ARG, productId);
            return this;
        }

    }

}
