/*
 * Shows a horizontal gallery of images whose URLs and count come from a ProductClickListener. Each
 * holder sizes its image on creation, shows a progress placeholder while an image loads through
 * ImageLoaderBridge, and hides the placeholder when loading ends, whether it succeeds or fails. A
 * click on an item reports the position it was last bound to. The listener must be set before the
 * adapter is attached, because getItemCount and binding call it without a null check.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;
import carbon.widget.ProgressBar;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.DimensionRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

@EBean
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /**
     * Both dimensions are pixel values read from resources when the instance is set up.
     */
    @DimensionRes(R.dimen.gallery_thumbnail_container_size)
    float itemSize;
    @DimensionRes(R.dimen.gallery_thumbnail_size)
    float imageSize;
    @RootContext
    Activity activity;

    public void setProductClickListener(ProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    /**
     * Supplies the URL for each position, the item count, and receives the index of a clicked
     * image.
     */
    public interface ProductClickListener {

        String get(int position);

        void imageClicked(int position);

        int size();
    }

    private ProductClickListener productClickListener;


    /**
     * Stores the position it was last bound to; a click reports that stored index, not the
     * current adapter position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View view;
        private final ImageView image;
        private final ProgressBar placeholder;
        private String url;
        /**
         * Updated on every bind, so a recycled holder reports its newest position.
         */
        private int index;

        public ImageView getImage() {
            return image;
        }

        public View getView() {
            return view;
        }

        public ProgressBar getPlaceholder() {
            return placeholder;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            image = (ImageView) itemView.findViewById(R.id.img);
            placeholder = (ProgressBar) itemView.findViewById(R.id.placeholder);
            placeholder.setOutAnimation(AnimUtils.Style.None);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // This is the only place that checks the listener for null; it lets clicks arrive
            // before a listener is set without crashing.
            if (productClickListener != null) {
                productClickListener.imageClicked(index);
            }
        }

        public void showPlaceholder() {
            placeholder.setVisibility(View.VISIBLE);
        }

        public void hidePlaceholder() {
            placeholder.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        ImageView image = (ImageView) view.findViewById(R.id.img);
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        // The width keeps a 169:113 ratio to the height, so an imageSize of 113 px gives an image
        // that is 169 px wide and 113 px tall.
        lp.width = (int) (imageSize * 169 / 113);
        lp.height = (int) (imageSize);
        image.setLayoutParams(lp);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String url = productClickListener.get(position);
        // The index is stored before the early returns, so clicks report the right position even
        // when the image is not reloaded.
        holder.setIndex(position);
        // A null url clears the image a recycled holder still shows; the url this holder already
        // holds leaves the view unchanged.
        if (url == null || url.equals(holder.getUrl())) {
            if (url == null) {
                ImageLoaderBridge.get().cancel(holder.getImage());
                holder.getImage().setImageDrawable(null);
                holder.hidePlaceholder();
            }
            return;
        }
        // The placeholder stays visible until the load callback runs.
        holder.showPlaceholder();
        Timber.d("load image: " + url);
        ImageLoaderBridge.get().load(holder.getImage(), url, ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
                holder.hidePlaceholder();
            }

            @Override
            public void onError() {
                // A failed load also hides the placeholder, so the spinner does not stay on
                // screen.
                onSuccess();
            }
        });
    }

    @Override
    public int getItemCount() {
        return productClickListener.size();
    }
}
