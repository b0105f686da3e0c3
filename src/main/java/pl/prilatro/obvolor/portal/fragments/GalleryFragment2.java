/*
 * Shows a horizontal strip of gallery thumbnails for one movie or series, and reports touches and
 * thumbnail clicks to the hosting GalleryActivity2. The isMovie argument picks the details
 * manager. update() then either waits while that manager is loading, shows its loaded details, or
 * pops the back stack. The event bus is registered only while the fragment is resumed, and Changed
 * events with a matching id call update(). The adapter pulls thumbnail URLs through size() and
 * get(), which read the current product.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.GalleryActivity2;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager;
import pl.prilatro.obvolor.portal.managers.ProductDetailsProvider;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.GalleryAdapter;

@EFragment(R.layout.fragment_gallery)
public class GalleryFragment2
        extends Fragment
        implements GalleryAdapter.ProductClickListener {
    @Bean
    GalleryAdapter galleryAdapter;
    @Bean
    SeriesDetailsManager seriesDetailsManager;
    @Bean
    ProductDetailsManager productDetailsManager;
    @Bean
    EventBus bus;
    /**
     * Read from the fragment arguments; productId and isMovie together choose which manager entry
     * the gallery shows.
     */
    @FragmentArg
    int productId;
    @FragmentArg
    boolean isMovie;
    @DimensionRes(R.dimen.gallery_thumbnail_size)
    float galleryThumbnailSize;
    @ViewById
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private ProductDetails product;

    @AfterViews
    void setup() {
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(galleryAdapter);
        galleryAdapter.setProductClickListener(this);
        // UP and CANCEL end a touch, and every other action, such as DOWN or MOVE, counts as
        // ongoing. Returning false leaves the event to the RecyclerView, so scrolling still works.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    getGalleryActivity().onThumbnailsTouchFinished();
                } else {
                    getGalleryActivity().onThumbnailsTouchStarted();
                }
                return false;
            }
        });
    }

    private void setInterface(ProductDetails product) {
        // Events can arrive once the fragment is detached; skipping them avoids touching the
        // adapter or activity then.
        if (!isAdded()) {
            return;
        }
        // Replacing the product and then calling notifyDataSetChanged makes the adapter re-read
        // size() and get() from the new details.
        this.product = product;
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        bus.register(this);

        update();
    }

    private void update() {
        // Returns while the details are still loading; the manager's Changed event calls update
        // again once they are ready.
        if (getProductManager().isLoading(productId)) {
            return;
        }

        if (getProductManager().isLoaded(productId)) {
            setInterface(getProductManager().getProductDetails(productId));
        } else {
            // Neither loading nor loaded means there is nothing to show, so the fragment removes
            // itself from the back stack.
            getFragmentManager().popBackStack();
        }
    }

    private ProductDetailsProvider getProductManager() {
        // Movies use the product details manager, and all other items use the series manager,
        // behind the same provider interface.
        if (isMovie) {
            return productDetailsManager;
        } else {
            return seriesDetailsManager;
        }
    }

    @Subscribe
    public void onMovieDetailsChanged(ProductDetailsManager.Changed changed) {
        // Every Changed event on the bus arrives here, so those for other products are ignored.
        if (changed.getId() == productId) {
            update();
        }
    }

    @Subscribe
    public void onSeriesDetailsChanged(SeriesDetailsManager.Changed changed) {
        if (changed.getId() == productId) {
            update();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    GalleryActivity2 getGalleryActivity() {
        // The cast requires the host activity to be a GalleryActivity2, or the touch and click
        // callbacks fail.
        return (GalleryActivity2) getActivity();
    }

    @Override
    public void imageClicked(int idx) {
        getGalleryActivity().onThumbnailClicked(idx);
    }

    @Override
    public String get(int position) {
        // The adapter calls this only for position below size(), and size() is 0 while product is
        // null.
        return product.getGallery().get(position).getMiniUrl();
    }

    @Override
    public int size() {
        // Zero while no details are set, which keeps the adapter from calling get().
        return product == null ? 0 : product.getGallery().size();
    }

    public void setCurrentItem(int idx) {
        // Does nothing while no view is bound, so the host may call this at any point in the
        // lifecycle.
        if (recyclerView == null) {
            return;
        }

        recyclerView.smoothScrollToPosition(idx);
    }
}
