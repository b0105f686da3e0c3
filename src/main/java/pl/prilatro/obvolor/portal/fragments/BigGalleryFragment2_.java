/*
 * Subclass of BigGalleryFragment2 that fills in its arguments, manager beans and views, and
 * provides a builder for creating it with arguments. onCreate reads productId, isMovie and
 * startPosition from the arguments bundle and looks up both detail managers. Once the view exists,
 * onViewCreated triggers onViewChanged, which finds the pager and counter and then calls setup.
 * onDestroyView clears those view references again.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.views.HackyViewPager;

public final class BigGalleryFragment2_ extends BigGalleryFragment2
    implements HasViews, OnViewChangedListener
{

    /**
     * These bundle keys are shared by the builder, which writes them, and by
     * injectFragmentArguments_, which reads them.
     */
    public final static String PRODUCT_ID_ARG = "productId";

    public final static String IS_MOVIE_ARG = "isMovie";

    public final static String START_POSITION_ARG = "startPosition";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this fragment's own while init_ runs, so
        // registerOnViewChangedListener attaches to onViewChangedNotifier_. The previous notifier
        // is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the superclass supplies no view, the gallery layout is inflated instead.
        // internalFindViewById searches this view and returns null before it exists or after
        // onDestroyView.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_big_gallery, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        pager = null;
        counter = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Both managers are looked up regardless of isMovie, because the base class chooses
        // between them later through getProductManager.
        productDetailsManager = ProductDetailsManager_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on the listener registered in init_, which is this fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = ((HackyViewPager) hasViews.internalFindViewById(R.id.pager));
        counter = ((TextView) hasViews.internalFindViewById(R.id.counter));
        // setup runs only after pager and counter are assigned, because it uses both.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing key leaves its field at the Java default: productId 0, isMovie false,
        // startPosition 0.
        if (args_!= null) {
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                productId = args_.getInt(PRODUCT_ID_ARG);
            }
            if (args_.containsKey(IS_MOVIE_ARG)) {
                isMovie = args_.getBoolean(IS_MOVIE_ARG);
            }
            if (args_.containsKey(START_POSITION_ARG)) {
                startPosition = args_.getInt(START_POSITION_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, BigGalleryFragment2>
    {


        @Override
        public BigGalleryFragment2 build() {
            // The builder creates the concrete subclass so that the wiring above applies; args is
            // the bundle filled by the setter methods.
            BigGalleryFragment2_ fragment_ = new BigGalleryFragment2_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter returns the builder for chaining, as in
         * builder().productId(5).isMovie(true).startPosition(2).build().
         */
        public FragmentBuilder_ productId(int productId) {
            args.putInt(PRODUCT_ID_ARG, productId);
            return this;
        }

        public FragmentBuilder_ isMovie(boolean isMovie) {
            args.putBoolean(IS_MOVIE_ARG, isMovie);
            return this;
        }

        public FragmentBuilder_ startPosition(int startPosition) {
            args.putInt(START_POSITION_ARG, startPosition);
            return this;
        }

    }

}
