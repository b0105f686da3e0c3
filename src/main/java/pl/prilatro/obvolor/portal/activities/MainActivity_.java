/*
 * Injects MainActivity's dependencies and views, saves its state and builds the Intent that opens
 * it. onCreate swaps in this activity's view notifier and runs init_ to set beans, pixel sizes,
 * system services and saved fields. It then calls the parent onCreate and finally setContentView.
 * setContentView fires onViewChanged, which binds the view fields, attaches the logo listeners and
 * calls setup(). onSaveInstanceState writes seven fields that restoreSavedInstanceState_ reads
 * back under the same keys, and IntentBuilder_ starts the activity from a support fragment, a
 * framework fragment or an activity context.
 */
package pl.prilatro.obvolor.portal.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.fragments.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.DevicesProvider_;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper_;
import pl.prilatro.obvolor.portal.managers.LocalMediaManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.managers.ParentPinManager_;
import pl.prilatro.obvolor.portal.managers.PaymentManager_;
import pl.prilatro.obvolor.portal.managers.PaymentsProvider_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager_;
import pl.prilatro.obvolor.portal.managers.ProductRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.ProductsManager_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.managers.SectionsProvider_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesManager_;
import pl.prilatro.obvolor.portal.managers.SeriesRecommendationsManager_;
import pl.prilatro.obvolor.portal.managers.Stats_;
import pl.prilatro.obvolor.portal.network.MmRestClient_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

/**
 * Adds bean, resource and view injection and state saving to MainActivity, and offers a builder
 * for the Intent that starts it.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during init_; this activity registers itself, and each
     * setContentView overload calls notifyViewChanged on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ so that registerOnViewChangedListener(this)
        // attaches to this activity's notifier. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so MainActivity.onCreate already sees the injected beans
        // and the restored state.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate. It triggers onViewChanged, so setup() runs only once the
        // views are bound.
        setContentView(R.layout.activity_main);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked because of erasure, so a view of the wrong type throws
        // ClassCastException where the result is assigned, as in onViewChanged; an id absent from
        // the layout gives null.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Fetched once and reused for the three dimension lookups below.
        Resources resources_ = this.getResources();
        // Registers on the notifier that onCreate swapped in, which is why this must run before
        // onCreate restores the previous notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Built with new, unlike the beans below, which all come from a getInstance_ call with
        // this activity as context.
        preferencesManager = new PreferencesManager_(this);
        // getDimensionPixelSize converts the dimensions to whole pixels.
        productWidth = resources_.getDimensionPixelSize(R.dimen.product_width);
        sizeOf4dp = resources_.getDimensionPixelSize(R.dimen.size_4dp);
        tabIconWidth = resources_.getDimensionPixelSize(R.dimen.tab_icon_width);
        // getSystemService returns Object, so each service is cast to the type named by its
        // constant.
        uiModeManager = ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE));
        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        httpSessionKeeper = HttpSessionKeeper_.getInstance_(this);
        restClient = RestClient_.getInstance_(this);
        mmRestClient = MmRestClient_.getInstance_(this);
        appStateController = AppStateController_.getInstance_(this);
        bus = EventBus_.getInstance_(this);
        epgProvider = CurrentEpgProvider_.getInstance_(this);
        epgProgramDetailsManager = EpgProgramDetailsManager_.getInstance_(this);
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(this);
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(this);
        toastUtils = ToastUtils_.getInstance_(this);
        seriesRecommendationsManager = SeriesRecommendationsManager_.getInstance_(this);
        errorManager = ErrorManager_.getInstance_(this);
        devicesProvider = DevicesProvider_.getInstance_(this);
        productsManager = ProductsManager_.getInstance_(this);
        seriesManager = SeriesManager_.getInstance_(this);
        productDetailsManager = ProductDetailsManager_.getInstance_(this);
        productRecommendationsManager = ProductRecommendationsManager_.getInstance_(this);
        sectionsProvider = SectionsProvider_.getInstance_(this);
        paymentsProvider = PaymentsProvider_.getInstance_(this);
        stats = Stats_.getInstance_(this);
        offlineModeManager = OfflineModeManager_.getInstance_(this);
        // Both loginManager and mmLoginManager receive the result of the same
        // MmLoginManager_.getInstance_ call.
        loginManager = MmLoginManager_.getInstance_(this);
        mmLoginManager = MmLoginManager_.getInstance_(this);
        parentPinManager = ParentPinManager_.getInstance_(this);
        paymentManager = PaymentManager_.getInstance_(this);
        localMediaManager = LocalMediaManager_.getInstance_(this);
        strings = Strings_.getInstance_(this);
        searchEpgManager = SearchEpgManager_.getInstance_(this);
        // Runs last in init_, so the saved fields are in place before super.onCreate; on a first
        // launch the bundle is null and the fields keep their defaults.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifies only after the layout is inflated, so findViewById in onViewChanged can find
        // the views. Each of the three overloads does the same, so every setContentView call
        // rebinds the fields and runs setup() again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The three factories differ only in which IntentBuilder_ constructor they call, and that
     * decides in startForResult who starts the activity and receives the result.
     */
    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null, since the cast of null succeeds; an id bound to
        // another view type throws ClassCastException here.
        mainFrame = ((FrameLayout) hasViews.internalFindViewById(R.id.mainFrame));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        info = ((TextView) hasViews.internalFindViewById(R.id.info));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        // Kept as plain View because only click listeners are set on them.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_logoImage = hasViews.internalFindViewById(R.id.logoImage);
        // Listeners are attached only to views the layout contains.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainActivity_.this.logo();
                }

            }
            );
        }
        if (view_logoImage!= null) {
            view_logoImage.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    MainActivity_.this.longLogo();
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }

            }
            );
        }
        // Runs after all view fields are assigned. setup() uses toolbar, info, pager and
        // tabLayout directly.
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // Called first, so the framework saves its own view state before the fields are added.
        super.onSaveInstanceState(bundle_);
        // The keys must match those read in restoreSavedInstanceState_.
        bundle_.putInt("videoId", videoId);
        // Integer and the enum go through putSerializable, so a null value is stored as null,
        // while the int and boolean use typed puts.
        bundle_.putSerializable("mainProductId", mainProductId);
        bundle_.putSerializable("mediaType", mediaType);
        bundle_.putString("videoTitle", videoTitle);
        bundle_.putString("videoLogo", videoLogo);
        bundle_.putString("videoType", videoType);
        bundle_.putBoolean("wasStarted", wasStarted);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // getInt and getBoolean return 0 and false when a key is absent.
        videoId = savedInstanceState.getInt("videoId");
        // The casts must match the types written in onSaveInstanceState; a missing key gives null
        // for these Serializable fields.
        mainProductId = ((Integer) savedInstanceState.getSerializable("mainProductId"));
        mediaType = ((VideoActivity.MediaType) savedInstanceState.getSerializable("mediaType"));
        videoTitle = savedInstanceState.getString("videoTitle");
        videoLogo = savedInstanceState.getString("videoLogo");
        videoType = savedInstanceState.getString("videoType");
        wasStarted = savedInstanceState.getBoolean("wasStarted");
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, by the constructor used; both stay null when built from a
         * plain context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context of the Intent, while the fragment
            // itself is kept to start it so the result returns to that fragment.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from the most specific caller: support fragment, then framework fragment,
            // then activity context. A context that is not an Activity just starts it.
            if (fragmentSupport_!= null) {
                // This path passes no options bundle; the other three pass lastOptions.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The result is delivered to this fragment's onActivityResult rather than to
                    // its activity's.
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode goes unused here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned on every path, built from the same context the builder was created with.
            return new PostActivityStarter(context);
        }

    }

}
