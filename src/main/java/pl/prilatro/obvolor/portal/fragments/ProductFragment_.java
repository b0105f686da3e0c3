/*
 * Sets up a product screen on top of ProductFragment by filling its fields: launch arguments,
 * saved state, two colours, shared managers and helpers, view references and click handlers. A
 * caller builds it with builder(), which stores productId, afterLoadAction and forMovie in the
 * arguments Bundle. onCreate runs init_, which registers this fragment for view-change callbacks,
 * resolves dependencies and reads the arguments and saved state, all before the superclass
 * onCreate. After the view exists, onViewCreated triggers onViewChanged, which looks up every
 * view, attaches listeners and finally calls setup(); onDestroyView drops those references again.
 * geocheck runs the superclass check on a background thread, and the two geo-IP error callbacks
 * are sent back to the UI thread.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import carbon.widget.ProgressBar;
import carbon.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.managers.LocalMediaManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager_;
import pl.prilatro.obvolor.portal.managers.ProductRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesRecommendationsManager_;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.AfterLoadAction;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.RatingView;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter_;

public final class ProductFragment_
    extends ProductFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the builder, injectFragmentArguments_ and the saved-state code;
     * AFTER_LOAD_ACTION_ARG is used both as an argument key and as the saved-instance-state key.
     */
    public final static String AFTER_LOAD_ACTION_ARG = "afterLoadAction";
    public final static String PRODUCT_ID_ARG = "productId";
    public final static String FOR_MOVIE_ARG = "forMovie";
    /**
     * Root view returned from onCreateView; it is null before the view is created and after
     * onDestroyView, so internalFindViewById returns null in those phases.
     */
    private View contentView_;
    /**
     * Per-instance notifier; listeners registered while it is the current notifier, during
     * onCreate, are attached to it and fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier the current one so the
        // registerOnViewChangedListener call inside init_ attaches to it; the previous notifier is
        // put back afterwards so later registrations elsewhere do not land here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so arguments, restored state and dependencies are
        // already assigned when the superclass onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
     * the result is assigned, not here.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; only when it returns null is fragment_product
        // inflated, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_product, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The superclass runs first so its teardown still sees the view fields; afterwards every
        // reference filled in onViewChanged is cleared so the fragment holds no views from the
        // destroyed hierarchy.
        super.onDestroyView();
        contentView_ = null;
        image = null;
        imageMask = null;
        packets = null;
        parentLock = null;
        placeholder = null;
        packetsContainer = null;
        rating = null;
        title = null;
        description = null;
        infoSection = null;
        downloadText = null;
        duration = null;
        genres = null;
        directors = null;
        actors = null;
        scriptwriters = null;
        categories = null;
        available = null;
        production = null;
        sectionGenres = null;
        sectionDirectors = null;
        sectionActors = null;
        sectionScriptwriters = null;
        sectionCategories = null;
        sectionAvailable = null;
        sectionProduction = null;
        buyFrame = null;
        playMovieFrame = null;
        downloadFrame = null;
        price = null;
        scroll = null;
        favoriteButton = null;
        platforms = null;
        platformsContainer = null;
        galleryButton = null;
        movieButton = null;
        mBtnTrailer = null;
        loading = null;
        recommended = null;
        recommendationsList = null;
        toolbar = null;
        trailerFrame = null;
        seasons = null;
    }

    /**
     * Runs inside onCreate, after the fragment is attached, so getActivity is non-null for the
     * colour lookups and getInstance_ calls. Arguments are injected before saved state is
     * restored, so a saved afterLoadAction replaces the one from the arguments.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        golden = ContextCompat.getColor(getActivity(), R.color.golden);
        white2 = ContextCompat.getColor(getActivity(), R.color.white2);
        injectFragmentArguments_();
        loginManager = MmLoginManager_.getInstance_(getActivity());
        recommendationsAdapter = CatalogAdapter_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        productDetailsManager = ProductDetailsManager_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        productRecommendationsManager = ProductRecommendationsManager_.getInstance_(getActivity());
        seriesRecommendationsManager = SeriesRecommendationsManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        localMediaManager = LocalMediaManager_.getInstance_(getActivity());
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
        errorManager = ErrorManager_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment, because init_ registered it with
        // onViewChangedNotifier_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProductFragment_.FragmentBuilder_ builder() {
        return new ProductFragment_.FragmentBuilder_();
    }

    /**
     * Each lookup yields null if the id is absent from the layout, and listeners are attached only
     * to views that were found. playMovie is bound to three views (movieButton, image and
     * play_movie_button). logo, buy, play_movie_button, showGallery and contact are kept only as
     * locals for their listeners.
     */
    public void onViewChanged(HasViews hasViews) {
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        imageMask = hasViews.internalFindViewById(R.id.imageMask);
        packets = hasViews.internalFindViewById(R.id.packets);
        parentLock = hasViews.internalFindViewById(R.id.parentLock);
        placeholder = ((ProgressBar) hasViews.internalFindViewById(R.id.placeholder));
        packetsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.packetsContainer));
        rating = ((RatingView) hasViews.internalFindViewById(R.id.rating));
        title = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.title));
        description = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.description));
        infoSection = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.infoSection));
        downloadText = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.download_text));
        duration = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.duration));
        genres = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.genres));
        directors = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.directors));
        actors = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.actors));
        scriptwriters = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.scriptwriters));
        categories = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.categories));
        available = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.available));
        production = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.production));
        sectionGenres = hasViews.internalFindViewById(R.id.sectionGenres);
        sectionDirectors = hasViews.internalFindViewById(R.id.sectionDirectors);
        sectionActors = hasViews.internalFindViewById(R.id.sectionActors);
        sectionScriptwriters = hasViews.internalFindViewById(R.id.sectionScriptwriters);
        sectionCategories = hasViews.internalFindViewById(R.id.sectionCategories);
        sectionAvailable = hasViews.internalFindViewById(R.id.sectionAvailable);
        sectionProduction = hasViews.internalFindViewById(R.id.sectionProduction);
        buyFrame = hasViews.internalFindViewById(R.id.buyFrame);
        playMovieFrame = hasViews.internalFindViewById(R.id.playMovieFrame);
        downloadFrame = hasViews.internalFindViewById(R.id.download_frame);
        price = ((carbon.widget.TextView) hasViews.internalFindViewById(R.id.price));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.scroll));
        favoriteButton = ((FavoriteButton) hasViews.internalFindViewById(R.id.favoriteButton));
        platforms = hasViews.internalFindViewById(R.id.platforms);
        platformsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.platformsContainer));
        galleryButton = hasViews.internalFindViewById(R.id.galleryButton);
        movieButton = hasViews.internalFindViewById(R.id.play_movie);
        mBtnTrailer = hasViews.internalFindViewById(R.id.play_trailer);
        loading = hasViews.internalFindViewById(R.id.loading);
        recommended = hasViews.internalFindViewById(R.id.recommended);
        recommendationsList = ((RecyclerView) hasViews.internalFindViewById(R.id.recommendationsList));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        trailerFrame = hasViews.internalFindViewById(R.id.trailerFrame);
        seasons = ((FrameLayout) hasViews.internalFindViewById(R.id.seasons));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_buy = hasViews.internalFindViewById(R.id.buy);
        View view_play_movie_button = hasViews.internalFindViewById(R.id.play_movie_button);
        View view_showGallery = hasViews.internalFindViewById(R.id.showGallery);
        View view_contact = hasViews.internalFindViewById(R.id.contact);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.logo();
                }

            });
        }
        if (view_buy!= null) {
            view_buy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.buy();
                }

            });
        }
        if (movieButton!= null) {
            movieButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.playMovie();
                }

            });
        }
        if (image!= null) {
            image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.playMovie();
                }

            });
        }
        if (view_play_movie_button!= null) {
            view_play_movie_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.playMovie();
                }

            });
        }
        if (view_showGallery!= null) {
            view_showGallery.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.showGallery();
                }

            });
        }
        if (view_contact!= null) {
            view_contact.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.showContactForm();
                }

            });
        }
        if (mBtnTrailer!= null) {
            mBtnTrailer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.playTrailer();
                }

            });
        }
        if (downloadFrame!= null) {
            downloadFrame.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.downloadFrame();
                }

            });
        }
        // setup is called last so that it sees every view field and listener already assigned.
        setup();
    }

    /**
     * A key missing from the arguments leaves the field at its current value, and with no
     * arguments at all nothing is assigned.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                productId = args_.getInt(PRODUCT_ID_ARG);
            }
            if (args_.containsKey(AFTER_LOAD_ACTION_ARG)) {
                // The stored value is deserialized and cast, so it must be an AfterLoadAction or
                // null.
                afterLoadAction = ((AfterLoadAction) args_.getSerializable(AFTER_LOAD_ACTION_ARG));
            }
            if (args_.containsKey(FOR_MOVIE_ARG)) {
                forMovie = args_.getBoolean(FOR_MOVIE_ARG);
            }
        }
    }

    /**
     * Only afterLoadAction is saved, possibly as null; productId and forMovie come back on
     * recreation from the arguments Bundle, which the fragment framework keeps.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(AFTER_LOAD_ACTION_ARG, afterLoadAction);
    }

    /**
     * On first creation the Bundle is null and the value from the arguments stays; on recreation
     * the saved value, written unconditionally by onSaveInstanceState, replaces it, even when it
     * is null.
     */
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        afterLoadAction = ((AfterLoadAction) savedInstanceState.getSerializable(AFTER_LOAD_ACTION_ARG));
    }

    @Override
    protected void onNoGeoIpError() {
        // Posts the superclass handler to the main thread with zero delay, so it may be invoked
        // from the background geocheck; the empty string is the task id.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProductFragment_.super.onNoGeoIpError();
            }

        }, 0L);
    }

    @Override
    protected void onGeoIpError(final ApiException e) {
        // Same main-thread hop as onNoGeoIpError, with the exception captured as final so the
        // Runnable can pass it on.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProductFragment_.super.onGeoIpError(e);
            }

        }, 0L);
    }

    @Override
    protected void geocheck(final int productId) {
        // Runs the superclass check on the AndroidAnnotations background executor with an empty
        // id, no delay and an empty serial key. Any Throwable is handed to the default
        // uncaught-exception handler so a failure is not silently swallowed by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProductFragment_.super.geocheck(productId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Fluent builder; each setter writes one key into the inherited args Bundle and returns the
     * builder for chaining.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<ProductFragment_.FragmentBuilder_, ProductFragment>
    {


        @Override
        public ProductFragment build() {
            // Always instantiates ProductFragment_, even though the declared return type is
            // ProductFragment, so the injection in onCreate and onViewChanged takes place.
            ProductFragment_ fragment_ = new ProductFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * An argument that is never set is absent from the Bundle, and injectFragmentArguments_
         * then leaves the matching field unassigned.
         */
        public ProductFragment_.FragmentBuilder_ productId(int productId) {
            args.putInt(PRODUCT_ID_ARG, productId);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ afterLoadAction(AfterLoadAction afterLoadAction) {
            args.putSerializable(AFTER_LOAD_ACTION_ARG, afterLoadAction);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ forMovie(boolean forMovie) {
            args.putBoolean(FOR_MOVIE_ARG, forMovie);
            return this;
        }

    }

}
