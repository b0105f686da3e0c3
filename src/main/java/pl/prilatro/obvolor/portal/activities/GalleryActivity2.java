package pl.prilatro.obvolor.portal.activities;

import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.fragments.BigGalleryFragment2;
import pl.prilatro.obvolor.portal.fragments.BigGalleryFragment2_;
import pl.prilatro.obvolor.portal.fragments.GalleryFragment2;
import pl.prilatro.obvolor.portal.fragments.GalleryFragment2_;

/**
 * Full-screen gallery with a thumbnail strip that hides itself after a delay. It needs both the
 * productId and isMovie extras; if either is missing, it finishes without adding fragments.
 */
@EActivity(R.layout.activity_gallery2)
public class GalleryActivity2 extends BaseActivity {
    private static final String GALLERY_TAG = "gallery_tag";
    private static final String THUMBNAILS_TAG = "thum_frag";
    private static final long NORMAL_TIMEOUT = 3500;
    private static final long SHORT_TIMEOUT = 1500;
    private static final long ANIM_DURATION = 200;

    @ViewById
    protected FloatingActionButton fab;

    @ViewById
    protected FrameLayout thumbnails;

    @ViewById
    protected LinearLayout thumbnailsDrawer;

    @Extra
    protected Integer productId;

    @Extra
    protected Boolean isMovie;

    @DimensionRes(R.dimen.gallery_thumbnail_container_size)
    protected float thumbnailsHeight;

    private GalleryFragment2 thumbnailsFragment;
    private BigGalleryFragment2 galleryFragment;
    final Handler handler = new Handler();

    @InstanceState
    protected boolean thumbnailsVisible = true;

    @Click
    protected void fab() {
        // Every toggle restarts the hide timer, which is only posted when the strip ends up
        // visible.
        thumbnailsVisible = !thumbnailsVisible;
        animate(ANIM_DURATION);
        postHideThumbnails();
    }

    private void animate(long duration) {
        thumbnails
                .animate()
                .setDuration(duration)
                .alpha(thumbnailsVisible ? 1 : 0)
                .start();

        // translationY is absolute, so the drawer always ends at the shown or hidden position,
        // even when a call interrupts a running animation.
        thumbnailsDrawer
                .animate()
                .translationY(thumbnailsVisible ? 0 : thumbnailsHeight)
                .setDuration(duration)
                .start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the strip hides after the shorter 1.5 s. onPause cancels the timer, so it
        // never fires while paused.
        postHideThumbnails(SHORT_TIMEOUT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelHideThumbnails();
    }

    private void postHideThumbnails(long time) {
        // Cancelling first keeps at most one hide pending.
        cancelHideThumbnails();
        if (!thumbnailsVisible)
            return;
        handler.postDelayed(hidingRunnable, time);
    }

    private void postHideThumbnails() {
        postHideThumbnails(NORMAL_TIMEOUT);
    }

    final Runnable hidingRunnable = new Runnable() {
        @Override
        public void run() {
            hideThumbnails();
        }
    };

    private void hideThumbnails() {
        // Hiding goes through fab() so that the state, the animation and the timer all change
        // together.
        if (thumbnailsVisible)
            fab();
    }

    private void cancelHideThumbnails() {
        handler.removeCallbacks(hidingRunnable);
    }

    private void updateDrawerVisibility() {
        // A hidden state restored after recreation is applied instantly with zero duration. The
        // visible state needs no move.
        if (!thumbnailsVisible) {
            animate(0);
        }
    }

    @AfterViews
    protected void setup() {
        if (productId == null || isMovie == null) {
            // finish() is posted to run on a later turn of the message loop. The return skips all
            // fragment setup.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }

        // Fragments are looked up by tag first, so the ones restored after recreation are reused
        // instead of being added a second time.
        galleryFragment = (BigGalleryFragment2) getSupportFragmentManager().findFragmentByTag(GALLERY_TAG);
        if (galleryFragment == null) {

            galleryFragment = BigGalleryFragment2_.builder()
                    .productId(productId)
                    .isMovie(isMovie).build();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, galleryFragment, GALLERY_TAG)
                    .commit();
        }

        thumbnailsFragment = (GalleryFragment2) getSupportFragmentManager().findFragmentByTag(THUMBNAILS_TAG);
        if (thumbnailsFragment == null) {
            thumbnailsFragment = GalleryFragment2_.builder()
                    .productId(productId)
                    .isMovie(isMovie).build();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.thumbnails, thumbnailsFragment, THUMBNAILS_TAG)
                    .commit();
        }

        updateDrawerVisibility();
    }

    public void onThumbnailClicked(int pos) {
        galleryFragment.setCurrentItem(pos);
        postHideThumbnails();
    }

    public void onCurrentImageChanged(int pos) {
        thumbnailsFragment.setCurrentItem(pos);
    }

    /**
     * Touching the strip holds off auto-hide; lifting the finger restarts the full 3.5 s timer.
     */
    public void onThumbnailsTouchStarted() {
        cancelHideThumbnails();
    }

    public void onThumbnailsTouchFinished() {
        postHideThumbnails();
    }

    public void onImageClicked(Integer pos) {
        fab();
    }
}
