/*
 * Lists EPG search results in a RecyclerView. ProductClickListener supplies the count and each
 * EpgProduct by position, and receives clicks. Binding sets the title and a date line from the
 * product's start time, then loads the logo through ImageLoaderBridge, showing a placeholder until
 * the load ends. Each holder keeps its bound product, so a click anywhere on the row reports it.
 * The listener must be set before counting or binding.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.widget.TextView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.EpgProduct;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

@EBean
public class TvSearchResultsAdapter extends RecyclerView.Adapter<TvSearchResultsAdapter.ViewHolder> {
    @RootContext
    Activity activity;

    private ProductClickListener productClickListener;

    public void setProductClickListener(ProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_tv, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        EpgProduct product = productClickListener.getEpgProduct(position);
        holder.setProduct(product);

        holder.title.setText(product.getTitle());

        // The start time from getSince is formatted by ToStringHelper and placed after a fixed
        // prefix.
        holder.description.setText(String.format("Data: %s", ToStringHelper.formatDateAndTime(product.getSince())));

        String urlStr = product.getLogoUrl();

        // With no logo URL, the image is INVISIBLE rather than GONE, so it keeps its layout space,
        // and the placeholder is removed. The other branch resets both views to VISIBLE because
        // the holder may have been recycled from an empty row.
        if (TextUtils.isEmpty(urlStr)) {
            holder.getImage().setVisibility(View.INVISIBLE);
            holder.placeholder.setVisibility(View.GONE);
        } else {
            holder.getImage().setVisibility(View.VISIBLE);
            holder.placeholder.setVisibility(View.VISIBLE);

            // The callback captures the holder, which is why it is final, so that it can hide this
            // holder's placeholder once loading ends.
            ImageLoaderBridge.get().load(holder.getImage(), urlStr, ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
                @Override
                public void onSuccess() {
                    holder.placeholder.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // A failed load is handled like a success: the placeholder is hidden either
                    // way.
                    onSuccess();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return productClickListener.size();
    }


    public interface ProductClickListener {
        int size();
        EpgProduct getEpgProduct(int position);
        void productClicked(EpgProduct product);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView description;
        private final ImageView image;
        private final View placeholder;

        private EpgProduct product;

        public TextView getDescription() {
            return description;
        }

        public TextView getTitle() {
            return title;
        }

        public ImageView getImage() {
            return image;
        }

        public View getPlaceholder() {
            return placeholder;
        }

        public void setProduct(EpgProduct product) {
            this.product = product;
        }

        public EpgProduct getProduct() {
            return product;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            image = (ImageView) itemView.findViewById(R.id.image);
            placeholder = itemView.findViewById(R.id.placeholder);

            // The whole item view is the click target, unlike the special items list, where only
            // the background takes clicks.
            itemView.setOnClickListener(this);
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
