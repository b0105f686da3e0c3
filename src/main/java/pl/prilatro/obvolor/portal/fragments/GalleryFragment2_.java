/*
 * Supplies GalleryFragment2 with its arguments, beans, thumbnail size and recycler view. onCreate
 * makes this fragment's own notifier current and then runs init_, which registers the fragment
 * with that notifier, reads the dimension and arguments, and obtains the beans. onCreateView keeps
 * the root view, and onViewCreated fires the notifier, so onViewChanged binds recyclerView and
 * calls setup. onDestroyView clears the view references so the next view is bound afresh.
 * Instances come from FragmentBuilder_, which writes productId and isMovie into the arguments
 * bundle that init_ reads back.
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
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.GalleryAdapter_;

/**
 * Subclass that fills in the arguments, beans, thumbnail size and recycler view of
 * GalleryFragment2. Create it through builder() with productId and isMovie.
 */
public final class GalleryFragment2_
    extends GalleryFragment2
    implements HasViews, OnViewChangedListener
{

    /**
     * The builder writes under these keys and injectFragmentArguments_ reads them back, so both
     * sides must use the same constants.
     */
    public final static String PRODUCT_ID_ARG = "productId";
    public final static String IS_MOVIE_ARG = "isMovie";
    /**
     * Root view kept from onCreateView. It is null before that call and after onDestroyView.
     */
    private View contentView_;
    /**
     * Made current during onCreate so that init_ registers this fragment with it, then fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the process-wide current notifier and returns the old one.
        // Restoring it afterwards keeps later objects from registering with this fragment's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Injection comes first, so arguments and beans are already set when the superclass's
        // onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only when the superclass returns no view is fragment_gallery inflated, using container
        // for layout params but not attaching to it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_gallery, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setCurrentItem checks recyclerView for null, so it does nothing while no view exists.
        contentView_ = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() is dereferenced, so this runs only while the fragment is attached, as it
        // is in onCreate.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension gives the size in pixels as an unrounded float.
        galleryThumbnailSize = resources_.getDimension(R.dimen.gallery_thumbnail_size);
        injectFragmentArguments_();
        galleryAdapter = GalleryAdapter_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        productDetailsManager = ProductDetailsManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes the notifier call onViewChanged on this fragment now that contentView_ is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Example: builder().productId(12).isMovie(true).build() returns a fragment whose arguments
     * hold productId 12 and isMovie true.
     */
    public static GalleryFragment2_.FragmentBuilder_ builder() {
        return new GalleryFragment2_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookup yields null if no view exists or the layout has no R.id.recyclerView.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        // setup() dereferences recyclerView, so it runs only after the lookup.
        setup();
    }

    private void injectFragmentArguments_() {
        // getArguments is null only if setArguments was never called. build() always calls it.
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Missing keys leave the defaults: productId 0, isMovie false.
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                productId = args_.getInt(PRODUCT_ID_ARG);
            }
            if (args_.containsKey(IS_MOVIE_ARG)) {
                isMovie = args_.getBoolean(IS_MOVIE_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GalleryFragment2_.FragmentBuilder_, GalleryFragment2>
    {


        @Override
        public GalleryFragment2 build() {
            // The subclass is what gets created, so injection runs even though the declared return
            // type is GalleryFragment2.
            GalleryFragment2_ fragment_ = new GalleryFragment2_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter writes into the builder's args bundle and returns the builder for chaining.
         * Calling one twice keeps the last value.
         */
        public GalleryFragment2_.FragmentBuilder_ productId(int productId) {
            args.putInt(PRODUCT_ID_ARG, productId);
            return this;
        }

        public GalleryFragment2_.FragmentBuilder_ isMovie(boolean isMovie) {
            args.putBoolean(IS_MOVIE_ARG, isMovie);
            return this;
        }

    }

}
