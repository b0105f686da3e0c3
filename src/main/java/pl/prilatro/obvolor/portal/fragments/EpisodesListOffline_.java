/*
 * Wires the offline episodes-list fragment to its layout, its helper objects and its "productId"
 * argument, with the annotated superclass holding the logic. onCreate makes this fragment's
 * notifier current, so that init_ can register this class as a view listener, inject the argument
 * and fetch the helpers before the superclass's onCreate runs. onCreateView keeps the inflated
 * root. onViewCreated then fires onViewChanged, which binds the RecyclerView and logo view from
 * that root and finally calls setup(). FragmentBuilder_ packs productId into the arguments bundle
 * that injectFragmentArguments_ reads back.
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
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class EpisodesListOffline_
    extends EpisodesListOffline
    implements HasViews, OnViewChangedListener
{

   /**
    * Bundle key shared by injectFragmentArguments_ and the builder; the builder's literal
    * "productId" must keep the same value or the argument is never read.
    */
   public final static String PRODUCT_ID_ARG = "productId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AndroidAnnotations keeps one static current notifier; swapping in this fragment's own
        // notifier makes the registration inside init_ attach to it rather than to another
        // component's.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored only after super.onCreate, so registrations made while the superclass creates
        // itself also land on this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, so onViewChanged then finds no
        // views.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Fragment's default onCreateView returns null, so unless the superclass supplies a view,
        // episodes_list is inflated without attaching, leaving the container to the fragment
        // manager.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.episodes_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Drops the view reference so the destroyed hierarchy is not held while the fragment
        // instance lives on.
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        eventBus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass's onViewCreated, so onViewChanged sees a fully created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EpisodesListOffline_.FragmentBuilder_ builder() {
        return new EpisodesListOffline_.FragmentBuilder_();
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
        // Called last, so setup() can rely on recyclerView and the logo listener already being
        // bound.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments or no key, productId keeps its field default.
        if (args_!= null) {
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                productId = ((int) args_.getInt(PRODUCT_ID_ARG));
            }
        }

    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EpisodesListOffline_.FragmentBuilder_, EpisodesListOffline>
    {


        @Override
        public EpisodesListOffline build() {
            EpisodesListOffline_ fragment_ = new EpisodesListOffline_();
            // The fragment receives whatever the builder's args bundle holds at build time, so
            // productId(...) must be called before build().
            fragment_.setArguments(args);
            return fragment_;
        }

        public EpisodesListOffline_.FragmentBuilder_ productId(int productId) {
            args.putInt("productId", productId);
            return this;
        }

    }

}
