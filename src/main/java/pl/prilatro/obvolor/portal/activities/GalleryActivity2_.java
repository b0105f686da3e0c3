package pl.prilatro.obvolor.portal.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper_;

/**
 * Generated subclass that wires up the injected fields, views, extras and saved state of
 * GalleryActivity2. Launch it with intent(...) and the productId and isMovie setters.
 */
public final class GalleryActivity2_ extends GalleryActivity2 implements HasViews, OnViewChangedListener {

    public static final String PRODUCT_ID_EXTRA = "productId";
    public static final String IS_MOVIE_EXTRA = "isMovie";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed only around init_ and super.onCreate, so the listener
        // registered in init_ attaches to this activity. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // setContentView fires onViewChanged, which binds the views and runs setup(). It must come
        // after init_ has loaded the extras and the saved state.
        setContentView(R.layout.activity_gallery2);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        thumbnailsHeight = resources_.getDimension(R.dimen.gallery_thumbnail_container_size);
        uiModeManager = ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE));
        this.httpSessionKeeper = HttpSessionKeeper_.getInstance_(this);
        // Saved state only restores thumbnailsVisible. Without a bundle the field keeps its
        // default of true.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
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

    public static GalleryActivity2_.IntentBuilder_ intent(Context context) {
        return new GalleryActivity2_.IntentBuilder_(context);
    }

    public static GalleryActivity2_.IntentBuilder_ intent(Fragment fragment) {
        return new GalleryActivity2_.IntentBuilder_(fragment);
    }

    public static GalleryActivity2_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new GalleryActivity2_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        fab = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fab));
        thumbnails = ((FrameLayout) hasViews.internalFindViewById(R.id.thumbnails));
        thumbnailsDrawer = ((LinearLayout) hasViews.internalFindViewById(R.id.thumbnailsDrawer));
        // The click listener is attached only if the layout has a fab, but setup() runs either
        // way.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fab();
                }
            });
        }
        setup();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(PRODUCT_ID_EXTRA)) {
                // A missing key leaves the field null, which makes setup() finish. An extra of
                // another type fails the cast with ClassCastException.
                productId = ((Integer) extras_.getSerializable(PRODUCT_ID_EXTRA));
            }
            if (extras_.containsKey(IS_MOVIE_EXTRA)) {
                isMovie = ((Boolean) extras_.getSerializable(IS_MOVIE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the fields are refreshed here; setup() is not run again, so the existing fragments
        // keep their old values.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The key must match the one read in restoreSavedInstanceState_.
        state.putBoolean("thumbnailsVisible", thumbnailsVisible);
    }

    private void restoreSavedInstanceState_(Bundle state) {
        if (state == null) {
            return ;
        }
        // If the key is absent from a non-null bundle, getBoolean returns false.
        thumbnailsVisible = (state.getBoolean("thumbnailsVisible"));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<GalleryActivity2_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, GalleryActivity2_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), GalleryActivity2_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), GalleryActivity2_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is tried first, then a platform fragment, so the result goes back
            // to the fragment. Otherwise an Activity context receives it. Any other context cannot
            // get a result and simply starts the activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public GalleryActivity2_.IntentBuilder_ productId(Integer productId) {
            return super.extra(PRODUCT_ID_EXTRA, productId);
        }

        public GalleryActivity2_.IntentBuilder_ isMovie(Boolean isMovie) {
            return super.extra(IS_MOVIE_EXTRA, isMovie);
        }

    }

}
