/*
 * Launches and prepares the video playback screen by extending VideoActivity. It fills the base
 * class's manager fields, copies launch extras into its fields, binds the player views, and saves
 * and restores three error flags. On create, the steps run in a fixed order: this instance's
 * notifier is swapped in, init_ registers the listener, fetches singletons, reads extras and
 * restores state, then the base onCreate runs. After that, setContentView fires onViewChanged,
 * which binds the views and calls setup(). The nested IntentBuilder_ writes each extra under the
 * same key that injectExtras_ reads back.
 */
package pl.prilatro.obvolor.portal.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BookmarkManager_;
import pl.prilatro.obvolor.portal.managers.CurrentProgramWatcher_;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.VideoSessionKeeper_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

/**
 * The views are looked up through HasViews, and OnViewChangedListener receives the callback once a
 * content view is set.
 */
public final class VideoActivity_
    extends VideoActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each constant equals the string literal used in injectExtras_ and in IntentBuilder_, so
     * renaming a key means changing all three places together.
     */
    public final static String MEDIA_TYPE_EXTRA = "mediaType";
    public final static String URL_EXTRA = "url";
    public final static String TRACKING_EXTRA = "tracking";
    public final static String LOCAL_CONTENT_ID_EXTRA = "localContentId";
    public final static String INTERNAL_STORAGE_EXTRA = "internalStorage";
    public final static String EXTERNAL_STORAGE_EXTRA = "externalStorage";
    public final static String TITLE_EXTRA = "title";
    public final static String LOGO_EXTRA = "logo";
    public final static String PRODUCT_ID_EXTRA = "productId";
    public final static String MAIN_PRODUCT_ID_EXTRA = "mainProductId";
    public final static String HARDWARE_DECODING_EXTRA = "hardwareDecoding";
    public final static String SESSION_TIMEOUT_EXTRA = "sessionTimeout";
    public final static String ORIENTATION_EXTRA = "orientation";
    public final static String LIVE_EXTRA = "live";
    public final static String HD_EXTRA = "hd";
    public final static String BOOKMARK_EXTRA = "bookmark";
    public final static String VIDEO_SESSION_ID_EXTRA = "videoSessionId";
    public final static String TIMESHIFT_EXTRA = "timeshift";
    public final static String MAX_BITRATE_EXTRA = "maxBitrate";
    public final static String TIMESHIFT_DURATION_SECONDS_EXTRA = "timeshiftDurationSeconds";
    public final static String RATING_EXTRA = "rating";
    /**
     * Per-instance notifier that holds the listeners registered during init_ and fires them each
     * time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance's notifier the current one means the registerOnViewChangedListener
        // call in init_ lands here; the previous notifier is put back after super.onCreate so
        // later registrations elsewhere are not captured.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so managers, extras and restored flags are already in place
        // when the base class's onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Placed after super.onCreate, so onViewChanged and setup() run only once the base class
        // has finished creating.
        setContentView(R.layout.activity_video);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type only fails when the caller assigns
        // the result, as in onViewChanged.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whatever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        uiModeManager = ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE));
        // Each manager comes from its getInstance_ accessor with this activity as the context.
        httpSessionKeeper = HttpSessionKeeper_.getInstance_(this);
        loginManager = MmLoginManager_.getInstance_(this);
        restClient = RestClient_.getInstance_(this);
        bus = EventBus_.getInstance_(this);
        videoSessionKeeper = VideoSessionKeeper_.getInstance_(this);
        bookmarkManager = BookmarkManager_.getInstance_(this);
        offlineModeManager = OfflineModeManager_.getInstance_(this);
        programWatcher = CurrentProgramWatcher_.getInstance_(this);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(this);
        epgDetailsManager = ProgramDetailsManager_.getInstance_(this);
        strings = Strings_.getInstance_(this);
        toastUtils = ToastUtils_.getInstance_(this);
        // Extras are read before saved state is restored; the two touch different fields, so their
        // order does not change either result.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so each call rebinds the views and runs setup()
        // again.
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

    public static VideoActivity_.IntentBuilder_ intent(Context context) {
        return new VideoActivity_.IntentBuilder_(context);
    }

    public static VideoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new VideoActivity_.IntentBuilder_(fragment);
    }

    public static VideoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new VideoActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The ids are looked up in whatever layout was just set; an id missing from it leaves that
        // field null before setup() runs.
        mVideoFrame = ((AspectRatioFrameLayout) hasViews.internalFindViewById(R.id.video_frame));
        playersurface = ((SurfaceView) hasViews.internalFindViewById(R.id.playersurface));
        bitrate = ((TextView) hasViews.internalFindViewById(R.id.bitrate));
        buffer = hasViews.internalFindViewById(R.id.buffer);
        surfaceContainer = hasViews.internalFindViewById(R.id.surface_container);
        // Called only after all five view fields have been assigned, so setup() can use any of
        // them.
        setup();
    }

    private void injectExtras_() {
        // With no extras at all, every field keeps its current value.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // Each key is checked first, so a key absent from the intent leaves its field
            // unchanged instead of overwriting it.
            if (extras_.containsKey("mediaType")) {
                // Serializable-backed extras are cast straight to the field type; a value of
                // another type stored under the key throws ClassCastException here.
                mediaType = ((MediaType) extras_.getSerializable("mediaType"));
            }
            if (extras_.containsKey("url")) {
                url = extras_.getString("url");
            }
            if (extras_.containsKey("tracking")) {
                tracking = extras_.getString("tracking");
            }
            if (extras_.containsKey("localContentId")) {
                localContentId = extras_.getString("localContentId");
            }
            if (extras_.containsKey("internalStorage")) {
                internalStorage = extras_.getString("internalStorage");
            }
            if (extras_.containsKey("externalStorage")) {
                externalStorage = extras_.getString("externalStorage");
            }
            if (extras_.containsKey("title")) {
                title = extras_.getString("title");
            }
            if (extras_.containsKey("logo")) {
                logo = extras_.getString("logo");
            }
            if (extras_.containsKey("productId")) {
                productId = ((Integer) extras_.getSerializable("productId"));
            }
            if (extras_.containsKey("mainProductId")) {
                mainProductId = ((Integer) extras_.getSerializable("mainProductId"));
            }
            if (extras_.containsKey("hardwareDecoding")) {
                hardwareDecoding = ((Boolean) extras_.getSerializable("hardwareDecoding"));
            }
            if (extras_.containsKey("sessionTimeout")) {
                // Read as a primitive long, which matches the builder's sessionTimeout(long)
                // setter.
                sessionTimeout = extras_.getLong("sessionTimeout");
            }
            if (extras_.containsKey("orientation")) {
                // Read as a primitive int, which matches the builder's orientation(int) setter.
                orientation = extras_.getInt("orientation");
            }
            if (extras_.containsKey("live")) {
                live = ((Boolean) extras_.getSerializable("live"));
            }
            if (extras_.containsKey("hd")) {
                hd = ((Boolean) extras_.getSerializable("hd"));
            }
            if (extras_.containsKey("bookmark")) {
                bookmark = ((Integer) extras_.getSerializable("bookmark"));
            }
            if (extras_.containsKey("videoSessionId")) {
                videoSessionId = extras_.getString("videoSessionId");
            }
            if (extras_.containsKey("timeshift")) {
                timeshift = ((Boolean) extras_.getSerializable("timeshift"));
            }
            if (extras_.containsKey("maxBitrate")) {
                maxBitrate = ((Long) extras_.getSerializable("maxBitrate"));
            }
            if (extras_.containsKey("timeshiftDurationSeconds")) {
                timeshiftDurationSeconds = ((Integer) extras_.getSerializable("timeshiftDurationSeconds"));
            }
            if (extras_.containsKey("rating")) {
                rating = ((Integer) extras_.getSerializable("rating"));
            }
        }
    }

    /**
     * Re-reads extras whenever the intent is replaced; keys missing from the new intent keep their
     * earlier values.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these three error flags are saved; the rest of the screen's input is rebuilt from
        // the intent extras when the activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putBoolean("errorMessageDisplayed", errorMessageDisplayed);
        outState.putBoolean("error13dispatched", error13dispatched);
        outState.putBoolean("errorDispatched", errorDispatched);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh launch has no saved bundle, so the flags keep their field defaults.
        if (savedInstanceState == null) {
            return ;
        }
        // getBoolean returns false for a missing key, so a bundle without these entries resets
        // each flag to false.
        errorMessageDisplayed = savedInstanceState.getBoolean("errorMessageDisplayed");
        error13dispatched = savedInstanceState.getBoolean("error13dispatched");
        errorDispatched = savedInstanceState.getBoolean("errorDispatched");
    }

    /**
     * Fluent builder: each setter stores one extra under the key that injectExtras_ reads. Which
     * constructor was used decides how startForResult launches the activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<VideoActivity_.IntentBuilder_>
    {

        /**
         * Set only by the platform-fragment constructor; the support-fragment field is set only by
         * its own constructor, and both stay null for the Context constructor.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, VideoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder's context, while the fragment is kept so
            // the result can be routed back to it.
            super(fragment.getActivity(), VideoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), VideoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch targets are tried in this order: support fragment, then platform fragment,
            // then an Activity context, then any other context.
            if (fragmentSupport_!= null) {
                // This path passes no launch options, unlike the platform-fragment and Activity
                // paths.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Starting through the fragment delivers the result to that fragment rather
                    // than to its host activity.
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        // ActivityCompat takes the request code and the last options, so the
                        // calling activity receives the result.
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and a plain start is used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context that was used for the launch.
            return new PostActivityStarter(context);
        }

        /**
         * Stored as a Serializable, matching the getSerializable cast to MediaType on read.
         */
        public VideoActivity_.IntentBuilder_ mediaType(MediaType mediaType) {
            return super.extra("mediaType", mediaType);
        }

        /**
         * String extras are read back with getString under the same key.
         */
        public VideoActivity_.IntentBuilder_ url(String url) {
            return super.extra("url", url);
        }

        public VideoActivity_.IntentBuilder_ tracking(String tracking) {
            return super.extra("tracking", tracking);
        }

        public VideoActivity_.IntentBuilder_ localContentId(String localContentId) {
            return super.extra("localContentId", localContentId);
        }

        public VideoActivity_.IntentBuilder_ internalStorage(String internalStorage) {
            return super.extra("internalStorage", internalStorage);
        }

        public VideoActivity_.IntentBuilder_ externalStorage(String externalStorage) {
            return super.extra("externalStorage", externalStorage);
        }

        public VideoActivity_.IntentBuilder_ title(String title) {
            return super.extra("title", title);
        }

        public VideoActivity_.IntentBuilder_ logo(String logo) {
            return super.extra("logo", logo);
        }

        /**
         * Boxed Integer extras are read back with getSerializable; passing null stores null, and
         * the field then receives null.
         */
        public VideoActivity_.IntentBuilder_ productId(Integer productId) {
            return super.extra("productId", productId);
        }

        public VideoActivity_.IntentBuilder_ mainProductId(Integer mainProductId) {
            return super.extra("mainProductId", mainProductId);
        }

        /**
         * Boolean flags are boxed, so they go through getSerializable on read just like the
         * Integer extras.
         */
        public VideoActivity_.IntentBuilder_ hardwareDecoding(Boolean hardwareDecoding) {
            return super.extra("hardwareDecoding", hardwareDecoding);
        }

        /**
         * Primitive long, which pairs with the getLong read; a missing key leaves the field
         * untouched rather than zero.
         */
        public VideoActivity_.IntentBuilder_ sessionTimeout(long sessionTimeout) {
            return super.extra("sessionTimeout", sessionTimeout);
        }

        /**
         * Primitive int, which pairs with the getInt read in injectExtras_.
         */
        public VideoActivity_.IntentBuilder_ orientation(int orientation) {
            return super.extra("orientation", orientation);
        }

        public VideoActivity_.IntentBuilder_ live(Boolean live) {
            return super.extra("live", live);
        }

        public VideoActivity_.IntentBuilder_ hd(Boolean hd) {
            return super.extra("hd", hd);
        }

        public VideoActivity_.IntentBuilder_ bookmark(Integer bookmark) {
            return super.extra("bookmark", bookmark);
        }

        public VideoActivity_.IntentBuilder_ videoSessionId(String videoSessionId) {
            return super.extra("videoSessionId", videoSessionId);
        }

        public VideoActivity_.IntentBuilder_ timeshift(Boolean timeshift) {
            return super.extra("timeshift", timeshift);
        }

        /**
         * Boxed Long, read back by casting the result of getSerializable to Long.
         */
        public VideoActivity_.IntentBuilder_ maxBitrate(Long maxBitrate) {
            return super.extra("maxBitrate", maxBitrate);
        }

        /**
         * Integer extra, read back through getSerializable like the other boxed values.
         */
        public VideoActivity_.IntentBuilder_ timeshiftDurationSeconds(Integer timeshiftDurationSeconds) {
            return super.extra("timeshiftDurationSeconds", timeshiftDurationSeconds);
        }

        /**
         * Integer extra under the "rating" key, read back through getSerializable like the other
         * boxed values.
         */
        public VideoActivity_.IntentBuilder_ rating(Integer rating) {
            return super.extra("rating", rating);
        }

    }

}
