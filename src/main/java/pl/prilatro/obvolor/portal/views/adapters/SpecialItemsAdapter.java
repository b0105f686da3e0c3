/*
 * Shows special products in a RecyclerView where ProductClickListener is both data source and
 * click handler. getItemCount asks it for the size. onBindViewHolder fetches each Product by
 * position, stores it on the holder and sets an icon and title. A tap on the holder's background
 * reports that stored product back. The listener must be set before the adapter is counted or
 * bound, since those paths call it without a null check.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.ImageView;
import carbon.widget.TextView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;

@EBean
public class SpecialItemsAdapter extends RecyclerView.Adapter<SpecialItemsAdapter.ViewHolder> {
    @RootContext
    protected Activity activity;

    private ProductClickListener productClickListener;

    public void setProductClickListener(ProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.special_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = productClickListener.get(position);
        holder.setProduct(product);

        // Icon priority follows the order of the checks, so a product that is both npvr and
        // catch-up gets the recording icon. Clearing the drawable in the last branch stops a
        // recycled holder from showing the previous product's icon.
        if (product.isNpvr()) {
            holder.image.setImageResource(R.drawable.img_special_rec);
        } else if (product.isCatchUp()) {
            holder.image.setImageResource(R.drawable.img_special_catchup);
        } else if (product.isTimeshift()) {
            holder.image.setImageResource(R.drawable.img_special_timeshift);
        } else {
            holder.image.setImageDrawable(null);
        }

        holder.title.setText(product.getTitle());
    }

    @Override
    public int getItemCount() {
        return productClickListener.size();
    }


    public interface ProductClickListener {
        int size();
        Product get(int position);
        void productClicked(Product product);
    }

    /**
     * Keeps the last bound product, so a click reports whatever currently occupies this recycled
     * holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View background;
        private final ImageView image;
        private final TextView title;

        private Product product;

        public ImageView getImage() {
            return image;
        }

        public TextView getTitle() {
            return title;
        }

        public View getBackground() {
            return background;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.background);
            image = (ImageView) itemView.findViewById(R.id.img);
            title = (TextView) itemView.findViewById(R.id.title);

            // Only the background view takes clicks, not the whole item view.
            background.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, the tap is ignored.
            if (productClickListener != null) {
                productClickListener.productClicked(product);
            }
        }
    }
}
