/*
 * Shows recommended products as grid cells, each with a cover image, a loading spinner and an
 * optional rating. The RecommendationClickListener supplies the size and the items and receives
 * taps, so it must be set before the RecyclerView asks for rows. Binding starts a cover load
 * through ImageLoaderBridge and reveals the rating only after that load ends, whether it succeeds
 * or fails.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;
import carbon.widget.ProgressBar;
import carbon.widget.TextView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

@EBean
public class RecommendationsAdapter extends RecyclerView.Adapter<RecommendationsAdapter.ViewHolder> {

    private RecommendationClickListener productClickListener;

    @RootContext
    Activity activity;

    public void setProductClickListener(RecommendationClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_catalog_grid, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Product product = productClickListener.get(position);

        // Rebinding the same Product object to the same holder returns early, so the image load
        // does not restart and the spinner does not flash. The check compares identity, so an
        // equal but separate Product object still reloads.
        if (product == holder.getProduct())
            return;

        holder.setProduct(product);

        // The cell is reset before loading because a recycled holder may still show the previous
        // product's rating without a spinner.
        holder.showPlaceholder();
        holder.hideRating();

        Timber.d("load image: " + product.getCover());
        ImageLoaderBridge.get().load(holder.getImage(), product.getCover(),
                ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
                    @Override
                    public void onSuccess() {
                        holder.hidePlaceholder();
                        holder.setRating(product.getRating());
                    }

                    @Override
                    public void onError() {
                        // A failed load ends the same way as a success: the spinner is hidden and
                        // the rating shown, so a cell never stays in its loading state.
                        onSuccess();
                    }
                });

    }


    @Override
    public int getItemCount() {
        return productClickListener.size();
    }

    /**
     * Supplies the grid's size and items and receives the tapped product.
     */
    public interface RecommendationClickListener {
        int size();

        Product get(int position);

        void productClicked(Product product);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView image;
        private final View view;
        private final ProgressBar placeholder;
        private final TextView rating;
        private Product product;

        public ImageView getImage() {
            return image;
        }

        public View getView() {
            return view;
        }

        public ProgressBar getPlaceholder() {
            return placeholder;
        }

        public TextView getRating() {
            return rating;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            image = (ImageView) view.findViewById(R.id.img);

            placeholder = (ProgressBar) view.findViewById(R.id.placeholder);
            // With no exit animation, hidePlaceholder takes effect at once.
            placeholder.setOutAnimation(AnimUtils.Style.None);

            rating = (TextView) view.findViewById(R.id.rating);

            this.view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before a listener is set are dropped.
            if (productClickListener != null) {
                productClickListener.productClicked(product);
            }

        }

        public void showPlaceholder() {
            placeholder.setVisibility(View.VISIBLE);
        }

        public void hidePlaceholder() {
            placeholder.setVisibility(View.GONE);
        }

        /**
         * A rating of zero or below leaves the label hidden, as hideRating left it during bind. A
         * rating of 7 shows "7".
         */
        public void setRating(int value) {
            if (value <= 0)
                return;

            rating.setText("" + value);
            rating.setVisibility(View.VISIBLE);
        }

        public void hideRating() {
            rating.setVisibility(View.GONE);
        }
    }
}
