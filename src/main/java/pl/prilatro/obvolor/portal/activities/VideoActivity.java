/*
 * Plays one stream full screen. setup reads the launch extras, builds an ObvoLorPlayer around a
 * styled media controller, starts tracking for some media types, adds authorization and licence
 * headers, and starts playback with a PlayOptions bundle. Player callbacks drive the buffering
 * spinner, the aspect ratio, the bitrate label and the error dialogs, and dismissing an error
 * dialog finishes the activity. onPause saves the position as a bookmark and releases the player,
 * and onResume prepares it again and re-registers the event bus. For live channels a program
 * watcher keeps the title current and is given the player position once buffering ends after a
 * seek.
 */
package pl.prilatro.obvolor.portal.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.prilatro.obvolor.player.controller.StyledMediaController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.ObvoLorPlayerListener;
import pl.obvolor.player.exceptions.NotifyDeveloperException;
import pl.obvolor.player.models.AtdsPlaybackError;
import pl.obvolor.player.models.PlaybackError;
import pl.obvolor.player.models.VideoFile;
import pl.obvolor.player.tracker.TrackerConfig;
import pl.obvolor.player.utils.PlayOptions;
import pl.obvolor.player.utils.PlayerEventLogger;
import pl.obvolor.player.utils.ObvoLorPlayerUtils;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BookmarkManager;
import pl.prilatro.obvolor.portal.managers.CurrentProgramWatcher;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.VideoSessionKeeper;
import pl.prilatro.obvolor.portal.models.Tracking;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AnswersWrapper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.MmGOStyledMediaController;

import timber.log.Timber;

/**
 * Full-screen player. It builds a ObvoLorPlayer from the intent extras, reacts to its playback,
 * error and DRM events, saves bookmarks on pause and keeps the video session alive.
 */
@EActivity(R.layout.activity_video)
public class VideoActivity extends BaseActivity implements ObvoLorPlayerListener,
        StyledMediaController.ActionListener, StyledMediaController.OnSeekLive {

    @Bean
    protected RestClient restClient;

    @Bean
    Strings strings;

    @Extra
    protected String externalStorage;
    @Extra
    protected String internalStorage;

    @ViewById(R.id.surface_container)
    protected View surfaceContainer;

    /**
     * Passed with videoSessionId to videoSessionKeeper.startKeepingAlive at the end of setup.
     */
    @Extra
    protected long sessionTimeout;

    /**
     * May be null; handed unchanged to PlayOptions.withMaxBitrate.
     */
    @Extra
    protected Long maxBitrate;

    /**
     * Required unless mediaType is LocalVod, otherwise setup finishes the activity. Intent data,
     * when present, takes precedence over it.
     */
    @Extra
    protected String url;
    /**
     * Movie title
     */
    @Extra
    protected String title;

    /**
     * Used for tracking, for bookmarks and for live program watching, so the media types that use
     * them expect it to be set.
     */
    @Extra
    protected Integer productId;

    /**
     * Parent id stored alongside productId whenever a bookmark is saved or removed.
     */
    @Extra
    protected Integer mainProductId;

    @Extra
    protected String logo;

    /**
     * Serialized Tracking, unwrapped in setup only for Live, Vod, Recording, Catchup and Episode.
     */
    @Extra
    protected String tracking;

    /**
     * Kept alive while playing; an AccessDenied event carrying this same id finishes the activity.
     */
    @Extra
    protected String videoSessionId;

    /**
     * For local VOD
     */
    @Extra
    protected String localContentId;


    @Extra
    protected Integer rating;

    @Extra
    protected Boolean hd;

    /**
     * Decides tracking, title style and where onPause stores the bookmark; defaults to Unknown,
     * which gets neither tracking nor a bookmark.
     */
    @Extra
    protected MediaType mediaType = MediaType.Unknown;

    @Bean
    protected BookmarkManager bookmarkManager;
    @Bean
    protected OfflineModeManager offlineModeManager;
    @Bean
    protected MmLoginManager loginManager;

    @ViewById
    protected SurfaceView playersurface;

    /**
     * Start position; applied only when it is non-null and greater than zero.
     */
    @Extra
    protected Integer bookmark;

    /**
     * Null before setup and after onDestroy, which is why callbacks and lifecycle methods check it
     * first.
     */
    private ObvoLorPlayer mPlayer;
    private MmGOStyledMediaController mediaController;

    /**
     * Applied with setRequestedOrientation in setup; defaults to sensor-driven landscape.
     */
    @Extra
    protected int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    @ViewById
    protected View buffer;

    /**
     * Saved instance state, so it survives recreate(): a decoder error code 13 triggers at most
     * one automatic recreation.
     */
    @InstanceState
    protected boolean error13dispatched;
    /**
     * Set once a type 0 error is handled so later type 0 errors return early; cleared just before
     * the delayed recreate.
     */
    @InstanceState
    protected boolean errorMessageDisplayed;

    @Bean
    ToastUtils toastUtils;

    /**
     * some additional parameters for Live channels
     */

    @Extra
    protected Boolean live;
    @Extra
    protected Boolean timeshift = false;
    /**
     * Counted in seconds, as setup passes it with TimeUnit.SECONDS.
     */
    @Extra
    protected Integer timeshiftDurationSeconds = 0;

    @Extra
    protected Boolean hardwareDecoding;

    @ViewById(R.id.video_frame)
    protected AspectRatioFrameLayout mVideoFrame;

    @ViewById
    protected TextView bitrate;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    /**
     * Set when playback ends so onPause does not write the final position back over the bookmark
     * that was just removed.
     */
    private boolean dontUpdateBookmark;

    @Bean
    protected EventBus bus;

    @Bean
    protected ProgramDetailsManager epgDetailsManager;

    @Bean
    protected CurrentProgramWatcher programWatcher;

    @Bean
    protected VideoSessionKeeper videoSessionKeeper;

    @Override
    public void seekLive() {
        // For Live, updateAfterBufferingEnd is raised so that the next non-buffering state hands
        // the new position to programWatcher.
        log("CPWather seekLive " );
        if(mPlayer == null) return;
        if(mediaType == MediaType.Live) updateAfterBufferingEnd = true;
        mPlayer.seekLive();
    }

    @AfterViews
    protected void setup() {

        // Nothing can play without a url except local content; finish is posted so it runs after
        // setup has returned.
        if (mediaType != MediaType.LocalVod && url == null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }

        Intent intent = getIntent();

        boolean urlFromData = intent.getData() != null;
        String activeUrl = urlFromData ? intent.getData().toString().replace("atende://", "") : url;

        Timber.w("START PLAYER: " + activeUrl);

        log("hardwareDecoding=" + hardwareDecoding);

        buffer.setVisibility(View.INVISIBLE);

        buffer.setVisibility(View.INVISIBLE);

        setRequestedOrientation(orientation);

        // Any progress change on a live stream raises updateAfterBufferingEnd, so the watcher
        // learns the scrubbed position once buffering ends.
        mediaController = new MmGOStyledMediaController(this){
            @Override
            protected void progressChanged(int time){
                super.progressChanged(time);
                if(mPlayer == null) return;
                if(mediaType == MediaType.Live) updateAfterBufferingEnd = true;
            }
        };

        mediaController.setOnSeekLive(this);

        mPlayer = new ObvoLorPlayer(this, playersurface, surfaceContainer, mediaController);

        // Each player event is forwarded as an Answers custom event, with every entry of its
        // params map copied as an attribute.
        mPlayer.setServerSideLogging(new PlayerEventLogger() {
            @Override
            public void logEvent(String eventName, HashMap<String, String> params) {
                CustomEvent event = new CustomEvent(eventName);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    event.putCustomAttribute(entry.getKey(), entry.getValue());
                }
                AnswersWrapper.getInstance().logCustom(event);
            }
        });

        mPlayer.setRating(rating);
        mediaController.setActionListener(this);

        // Trailer, Series, LocalVod and Unknown get no tracker.
        if (mediaType == MediaType.Live
                || mediaType == MediaType.Vod
                || mediaType == MediaType.Recording
                || mediaType == MediaType.Catchup
                || mediaType == MediaType.Episode) {
            Tracking tracking = ToStringHelper.unwrap(this.tracking);
            log("TRACKING: " + tracking);
            mPlayer.initTracker(TrackerConfig.create(this)
                    .setCustomerId(tracking.getCustomerId())
                    .setSessionId(tracking.getSessionId())
                    .setSubscriberId(tracking.getSubscriberId())
                    .setCustomData(tracking.getCustomParams())
                    .setEndpointUrl(tracking.getUrl())
                    .setProductId(productId)
                    .setTerminal(isTablet() ? TrackerConfig.Terminal.Tablet : TrackerConfig.Terminal.Phone));
        }

        mediaController.setActionListener(this);

        mPlayer.prepare();

        mPlayer.setPlayerListener(this);

        Map<String, String> headers = new HashMap<>();

        // The REST client's credentials go in an Authorization header only when they are
        // non-empty.
        if (!TextUtils.isEmpty(restClient.getCredentials())) {
            headers.put("Authorization", restClient.getCredentials());
        }

        VideoFile videoFile;

        // For local content the player finds the media through the content id and storage paths in
        // PlayOptions, so this VideoFile has a fixed URI and no headers.
        if (localContentId != null) {

            videoFile = new VideoFile(Uri.parse("http://example.com"), VideoFile.TYPE_PLAYLIST);

        } else {
            videoFile = new VideoFile(Uri.parse(activeUrl), VideoFile.TYPE_PLAYLIST);
            // Headers are attached only when the URL came from the url extra, not from a launch
            // URI.
            if (!urlFromData) {
                videoFile.setRequestHeaders(headers);
            }
        }


        Map<String, String> licenceServerHeaders = new HashMap<>();
        // Licence requests carry the REST client's cookie; the header map is set through a static
        // setter on the player class, not on this instance.
        licenceServerHeaders.put("Cookie", RestClient.getCookie());

        ObvoLorPlayer.setLicenceServerHeader(licenceServerHeaders);

        // A null or zero bookmark starts playback from the beginning.
        if (bookmark != null && bookmark > 0) {
            mPlayer.setPlayerPosition(bookmark);
        }

        String[] localFileStorage = null;

        // Builds the array {internal, external}, repeating internal when external is empty; when
        // internal is empty the array stays null.
        if (!TextUtils.isEmpty(internalStorage)) {
            localFileStorage = TextUtils.isEmpty(externalStorage) ?
                    new String[]{internalStorage, internalStorage} :
                    new String[]{internalStorage, externalStorage};
        }

        Timber.i("fall13 status " + MediaCodecTrackRenderer.forceDecoderError);

        mPlayer.playVideo(
                PlayOptions.builder()
                        .withHasTimeshift(timeshift)
                        .withMaxBitrate(maxBitrate)
                        .withRootCheck(true)
                        .withTimberLog(false)
                        .withHardwareDecoding(true)
                        .withAdaptiveSeek(true)

                        .withVideoSessionId(videoSessionId)
                        .withLocalContentId(localContentId)
                        .withLocalFileStorage(localFileStorage)

                        .withTimeshiftDuration(timeshiftDurationSeconds, TimeUnit.SECONDS)

                        .withVideoFile(videoFile)

                        .build()
        );

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(final int flags) {
                        // re-hide the system bars a while after they were shown
                        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // Bars that reappear, for example after a swipe, are hidden again 3000
                            // ms later; if they are hidden before then, the pending hide is
                            // cancelled.
                            handler.postDelayed(hideUi, 3000);
                        } else {
                            handler.removeCallbacks(hideUi);
                        }
                    }
                });

        // Channels, catchups and recordings show the logo next to the title; other types show the
        // title alone.
        if (mediaType == MediaType.Live || mediaType == MediaType.Catchup || mediaType == MediaType.Recording) {
            mediaController.setTitle(title, logo);
        } else {
            log("set title " + title);
            mediaController.setTitle(title);
        }

        videoSessionKeeper.startKeepingAlive(videoSessionId, sessionTimeout);

        // The spinner stays up until onStateChange reports a state other than buffering.
        showBuffering(true);
    }

    /**
     * The same instance is posted and removed by the visibility listener; removeCallbacks only
     * cancels the exact Runnable that was posted.
     */
    final Runnable hideUi = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    /**
     * Created with the activity and used for the delayed bar hiding and the delayed recreate after
     * a decoder error.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flag used by hideSystemUi exists only from KitKat, so older versions skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        // Hides the status and navigation bars in immersive mode; a swipe shows them again and the
        // listener in setup hides them after a delay.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (mPlayer != null) {
            // The tracker is released before the player itself, and the field is cleared so later
            // callbacks see null.
            mPlayer.releaseTracker();
            mPlayer.release();
            mPlayer = null;
        }

        if (isFinishing() || videoSessionId != null) {
            // Keep-alive stops when the activity is finishing or when a session id was given.
            videoSessionKeeper.stop();
        }
    }

    @Override
    protected void onPause() {

        // Unregistered first so no watcher or session events arrive while the player is being
        // released.
        bus.unregister(this);

        super.onPause();
        if(mPlayer != null) {

            if(mPlayer.getPlayerControls() != null) {
                // Position in milliseconds turned into whole seconds by integer division, e.g.
                // 125400 ms becomes 125.
                int current = mPlayer.getPlayerControls().getCurrentPosition() / 1000;

                if (!dontUpdateBookmark) {

                    // LocalVod is saved through the offline manager and Vod, Recording, Catchup
                    // and Episode through the bookmark manager; Live, Trailer, Series and Unknown
                    // are not saved.
                    switch (mediaType) {
                        case LocalVod:
                            offlineModeManager.setBookmark(mainProductId, productId, current);
                            break;
                        case Vod:
                        case Recording:
                        case Catchup:
                        case Episode:
                            bookmarkManager.setVodWatched(productId, current, mainProductId);
                            break;
                    }
                }
            }
            // The player is released on every pause, and onResume calls prepare on the same
            // instance to bring it back.
            mPlayer.onPause(isFinishing());
            mPlayer.release();
        }


        if(mediaType == MediaType.Live) {
            programWatcher.stopWatching();
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        if(mPlayer != null){
            mPlayer.prepare();
        }

        bus.register(this);
        if(mediaType == MediaType.Live) {
            // Live title tracking runs only between onResume and onPause.
            programWatcher.startWatching(productId);
        }
    }

    private void loadDetails() {

        log("load details");

        epgDetailsManager.loadDetails(productId);
    }

    /**
     * Called when current program has been changed
     */
    @Subscribe
    public void onEvent(CurrentProgramWatcher.Changed event){

        // Events are ignored while the watcher is still loading, and the title changes only for
        // Live.
        if(programWatcher.isLoading()){
            return;
        }

        if(mediaType == MediaType.Live)
        mediaController.setTitle(programWatcher.getTitle(), logo);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mPlayer != null) mPlayer.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(mPlayer != null) mPlayer.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A touch shows the controller; returning false leaves the event unconsumed, and a
            // NullPointerException here is ignored.
            if (mPlayer != null && mPlayer.getMediaController() != null) {
                mediaController.show();
            }
        } catch (NullPointerException e) {}
        return false;
    }

    private void logException(Exception cause) {
        // Null causes are skipped, since some errors carry no exception.
        if (cause == null) {
            return;
        }
        Crashlytics.logException(cause);
    }

    @Override
    public void onError(PlaybackError error) {
        log("ERROR: " + error);

        // Only code 98 reports its cause to Crashlytics; all codes still go on to the checks
        // below.
        if (error.getCode() == 98) {
            logException(error.getException());
        }

        if (error.getType() == 0) {

            // Once an error of type 0 has been handled, further type 0 errors are ignored. Type 1
            // errors skip this check and rely only on errorDispatched inside showErrorDialogOnce.
            if(errorMessageDisplayed) return;

            // Code 13: the first time, the activity is recreated 2000 ms later with
            // forceDecoderError cleared; after that, it falls through to the error dialog.
            if (error.getCode() == 13) {
                logException(new NotifyDeveloperException("Decoder error, hardDeco="+ PlayOptions.isHardwareDecoding(), error.getException()));
                if (!error13dispatched) {
                    Timber.i("fall13 recreate "+ MediaCodecTrackRenderer.forceDecoderError);
                    toastUtils.dev("Recreate!");
                    error13dispatched = true;
                    errorMessageDisplayed = true;


                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageDisplayed = false;
                            MediaCodecTrackRenderer.forceDecoderError = false;
                            recreate();
                        }
                    }, 2000);


                    return;
                } else {
                    Timber.i("fall13 NO recreate "+ MediaCodecTrackRenderer.forceDecoderError);
                    toastUtils.dev("NO Recreate. can't fix 13");
                }
            }

            // Any other type 0 error marks the message as displayed and shows the one-time dialog,
            // ignoring RuntimeExceptions it throws.
            errorMessageDisplayed = true;

            try {
                showErrorDialogOnce(error);
            } catch(RuntimeException e){ }

            log("error " + error.getCode() + " " + error.getMsg());

        } else if (error.getType() == 1) {
            try {
                showErrorDialogOnce(error);
            } catch(RuntimeException e){
            }
        }
    }

    @Override
    public void onUrl(String url, int type, String streamId) {
        log("EVENT start " + url);
        log("onUrl: type=" + type + ", url=" + url);
        String channel;
        // Stream type mapping: 0 is DASH, 1 is SS, 2 is HLS, and any other value is shown as its
        // number.
        switch (type) {
            case 0:
                channel = "DASH";break;
            case 1:
                channel = "SS";break;
            case 2:
                channel = "HLS";break;
            default:
                channel = ""+type; break;
        }

        if(showDebugInfo()) {
            Toast.makeText(this, channel+": "+url, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean showDebugInfo(){
        loginManager.isTester();
        return false;
    }

    protected void log(String msg){
        Timber.i("VIDPLA "+msg);
    }

    /**
     * Raised by seekLive and by live progress changes; consumed by the first non-buffering state
     * in onStateChange.
     */
    private boolean updateAfterBufferingEnd;

    @Override
    public void onStateChange(int playWhenReady) {
        // Every state other than buffering hides the spinner and may hand the position to the
        // watcher.
        if(playWhenReady == ExoPlayer.STATE_BUFFERING){
            showBuffering(true);
        } else {
            showBuffering(false);
            if(updateAfterBufferingEnd){
                updateAfterBufferingEnd = false;
                if(mPlayer == null) return;
                programWatcher.setCurrentTime(mPlayer.getCurrentPosition());
            }
        }
    }

    private void showBuffering(boolean visibility) {
        // The rotation starts only on the change to visible; hiding just fades alpha to 0, so the
        // view stays visible and later shows only fade it back in.
        if (visibility) {
            if (buffer.getVisibility() != View.VISIBLE) {
                buffer.setVisibility(View.VISIBLE);

                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                rotation.setRepeatCount(Animation.INFINITE);
                buffer.startAnimation(rotation);
                buffer.setAlpha(0f);
            }

            buffer.animate().alpha(1).start();
        } else {
            buffer.animate().alpha(0).start();
        }
    }

    @Override
    public void onPlaybackEnd() {
        // The bookmark is removed only once, and onPause then stops saving positions.
        if (!dontUpdateBookmark) {
            dontUpdateBookmark = true;
            if (productId != null) {
                bookmarkManager.removeBookmark(productId, mainProductId);
            }
        }

        try {
            // Leaves the player when the stream ends; an IllegalStateException from it is ignored.
            onBackPressed();
        } catch(IllegalStateException e){
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // Width times pixel ratio over height, e.g. 1920 x 1080 with ratio 1 gives about 1.78; a
        // zero height uses 1.
        mVideoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void onBitrateChanged(int bitrate) {

        log("bitrate changed: "+bitrate);

        // The label is shown whenever the login manager reports a tester.
        if(showDebugInfo() || loginManager.isTester()) {
            this.bitrate.setVisibility(View.VISIBLE);
            // Integer division by 1000, e.g. 2500000 shows "2500 kbps".
            this.bitrate.setText((bitrate / 1000) + " kbps");
        }
    }

    @Override
    public void onDrmKeysLoaded() {

        log("onDrmKeysLoaded");

        if(showDebugInfo()) {
            Toast.makeText(this, "DRM keys loaded", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDrmKeysLoadError(Exception e) {

        log("onDrmKeysLoadError: " + e.getMessage());

        if(showDebugInfo()) {
            Toast.makeText(this, "DRM keys load ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // A key load failure becomes a type 4 PlaybackError with FAILED_FETCH_LICENSE and goes
        // through the same one-time dialog guard.
        showErrorDialogOnce(new PlaybackError(4, "", 0, e, ObvoLorPlayerUtils.isRooted(this), 0, AtdsPlaybackError.FAILED_FETCH_LICENSE));
    }

    private void showError(PlaybackError error) {
        try {

            if (isFinishing()) {
                return;
            }

            // Dismissing this dialog finishes the activity; a finishing activity gets no dialog,
            // and any exception is sent to Crashlytics.
            new MaterialDialog.Builder(this).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            })
                    .content(getString(R.string.cant_play_video, error.getDiagnosticCode()))
                    .positiveText(R.string.ok)
                    .show();
        } catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Saved instance state, so at most one error dialog is shown, even across a recreate.
     */
    @InstanceState
    protected boolean errorDispatched;

    private void showErrorDialogOnce(PlaybackError error) {

        if(errorDispatched) return;

        try {

            // When the activity is already finishing, it returns before the flag is set, so no
            // dialog appears and none is marked as shown.
            if (isFinishing()) {
                return;
            }

            errorDispatched = true;

            // Dismissal finishes the activity; the message includes both the diagnostic code and
            // the ATDS error code.
            new MaterialDialog.Builder(this).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            })
                    .content(getString(R.string.cant_play_video2, error.getDiagnosticCode(), ""+error.getAtdsErrorCode()))
                    .positiveText(R.string.ok)
                    .show();
        } catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the activity directly, for both key down and key up, without going through
        // onBackPressed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onPlaybackStarted() {
        // The controller is activated and shown once frames start playing.
        mediaController.setActive();
        mediaController.show();
    }

    @Subscribe
    public void onEvent(VideoSessionKeeper.AccessDenied event){
        // Only a denial for this activity's own session finishes it; events for other sessions are
        // ignored.
        if(videoSessionId != null && videoSessionId.equals(event.getCurrentVideoSessionId())) {
            finish();
        }
    }

    /**
     * Play types chosen by the launcher; they decide tracking, title style and bookmark storage.
     */
    public enum MediaType {

        /** Play VOD **/
        Vod,

        /** Play trailer **/
        Trailer,

        /** Play channel **/
        Live,

        /** Play series **/
        Series,

        /** Play catchup **/
        Catchup,

        /** Play series episode **/
        Episode,

        /** Play recording **/
        Recording,

        Unknown,

        LocalVod
    }
}
