package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carbon.animation.AnimUtils;
import carbon.widget.ProgressBar;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.GalleryActivity2;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager;
import pl.prilatro.obvolor.portal.managers.ProductDetailsProvider;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.views.HackyViewPager;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pages through a product's gallery images full screen. Page changes and taps are reported to the
 * host activity, which must be a GalleryActivity2.
 */
@EFragment(value = R.layout.fragment_big_gallery)
public class BigGalleryFragment2 extends android.support.v4.app.Fragment {

    /**
     * Main image URLs in gallery order. Pager positions index straight into this list.
     */
    final List<String> images = Lists.newArrayList();
    @FragmentArg
    int productId;
    @FragmentArg
    boolean isMovie;
    @FragmentArg
    int startPosition;
    @ViewById
    protected HackyViewPager pager;
    @ViewById
    protected TextView counter;
    @Bean
    protected SeriesDetailsManager seriesDetailsManager;
    @Bean
    protected ProductDetailsManager productDetailsManager;

    @AfterViews
    void setup() {
        // Without loaded details there is nothing to show, so the screen is closed. The back press
        // is posted so it runs after this setup returns, and it is skipped if the fragment has
        // been detached by then.
        if (!getProductManager().isLoaded(productId)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            return;
        }
        ProductDetails productDetails = getProductManager().getProductDetails(productId);
        // setup() runs again each time the view is recreated. Clearing first stops the list from
        // collecting duplicates.
        images.clear();
        // Iterables.transform gives a lazy view, and newArrayList copies it into a real list right
        // away.
        images.addAll(Lists
                              .newArrayList(Iterables

                                                    .transform(productDetails.getGallery(),
                                                               new Function<ProductDetails.GalleryItem, String>() {
                                                                   @Override
                                                                   public String apply(
                                                                           ProductDetails.GalleryItem input) {
                                                                       return input.getMainUrl();
                                                                   }
                                                               })));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The activity is told first, then the "n/total" counter is refreshed.
                getGalleryActivity().onCurrentImageChanged(position);
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter is set only after images is filled, because getCount reads its size.
        pager.setAdapter(new PhotosPagerAdapter());
        pager.setCurrentItem(startPosition, false);
        // Sets the counter for the initial page, since onPageSelected does not fire for it.
        updateTitle();
    }

    private GalleryActivity2 getGalleryActivity() {
        // Throws ClassCastException if the host is not a GalleryActivity2.
        return (GalleryActivity2) getActivity();
    }

    private void updateTitle() {
        // The position shown is 1-based: the first of 5 images reads " 1/5".
        counter.setText(String.format(" %d/%d", pager.getCurrentItem() + 1, images.size()));
    }

    private ProductDetailsProvider getProductManager() {
        // Movies use the product manager and everything else the series manager. The same provider
        // answers both isLoaded and getProductDetails.
        return isMovie ? productDetailsManager : seriesDetailsManager;
    }

    public void setCurrentItem(int itemPosition) {
        // Scrolls smoothly to the page rather than jumping.
        pager.setCurrentItem(itemPosition, true);
    }

    class PhotosPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        /**
         * Create the page for the given position. The adapter is responsible for adding the view to
         * the container given here, although it only must ensure this is done by the time it
         * returns from {@link #finishUpdate(android.view.ViewGroup)}.
         *
         * @param container
         *         The containing View in which the page will be shown.
         * @param position
         *         The page position to be instantiated.
         *
         * @return Returns an Object representing the new page. This does not need to be a View, but
         *         can be some other container of the page.
         */
        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            Timber.i("get view for position " + position);
            // Inflated without attaching, because the view is added to the container explicitly
            // below, as PagerAdapter requires.
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.big_gallery_item, container, false);
            PhotoView image = (PhotoView) v.findViewById(R.id.image);
            final ProgressBar placeholder;
            placeholder = ((ProgressBar) v.findViewById(R.id.placeholder));
            // Without an out animation, the spinner disappears at once when the image is ready.
            placeholder.setOutAnimation(AnimUtils.Style.None);
            ImageLoaderBridge.get().load(image, images.get(position), ImageLoaderBridge.Options.CENTER_INSIDE,
                                         new ImageLoaderBridge.ImageLoadedCallback() {
                                             @Override
                                             public void onSuccess() {
                                                 placeholder.setVisibility(View.GONE);
                                             }

                                             @Override
                                             public void onError() {
                                                 // A failed load also hides the spinner, so a broken
                                                 // image never leaves it spinning forever.
                                                 onSuccess();
                                             }
                                         });

            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                              ViewGroup.LayoutParams.MATCH_PARENT);
            image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // position is captured per page, so a tap reports the page that was tapped.
                    getGalleryActivity().onImageClicked(position);
                }
            });
            return v;
        }

        /**
         * Remove a page for the given position. The adapter is responsible for removing the view;
         * this method must always ensure the "removed" view is no longer visible.
         *
         * @param container
         *         The containing View from which the page will be removed.
         * @param position
         *         The page position to be removed.
         * @param object
         *         The same object that was returned by {@link #instantiateItem(android.view
         *         .ViewGroup, int)}.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page view returned by instantiateItem.
            container.removeView((View) object);
        }

        /**
         * Determines whether a page View is associated with a specific key object as returned by
         * {@link #instantiateItem(android.view.ViewGroup, int)}. This method is required for a
         * PagerAdapter to
         * function properly.
         *
         * @param view
         *         Page View to check for association with <code>object</code>
         * @param object
         *         Object to check for association with <code>view</code>
         *
         * @return true if <code>view</code> is associated with the key object <code>object</code>
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object returned by instantiateItem is the page view itself.
            return view == object;
        }
    }
}
