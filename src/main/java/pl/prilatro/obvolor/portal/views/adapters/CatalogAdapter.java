/*
 * Displays products in a RecyclerView, using the item layout set in itemLayoutId;
 * ProductClickListener supplies the products and count and also receives clicks. Binding shows a
 * progress placeholder and then loads the cover through ImageLoaderBridge, hiding the placeholder
 * when loading ends either way. The holder remembers its product, so rebinding the same product
 * object skips all work and a click can report that product. The listener must be set before the
 * list asks for items, because getItemCount and onBindViewHolder call it without a null check.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import pl.prilatro.obvolor.portal.views.RatingView;

@EBean
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ViewHolder> {

	@RootContext
	protected Activity activity;
	private ProductClickListener productClickListener;
	/**
	 * Read only in onCreateViewHolder, so a change affects only holders created afterwards; rows
	 * that are already inflated keep their old layout.
	 */
	protected int itemLayoutId = R.layout.item_catalog_grid;

	public void setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
	}

	public void setProductClickListener(ProductClickListener productClickListener) {
		this.productClickListener = productClickListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
		return new ViewHolder(view);
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position) {
		Product product = productClickListener.get(position);
		// A reference comparison: if this holder already shows this exact object, the image and
		// text are left alone and the cover is not loaded again. A different object with equal
		// data is still rebound in full.
		if (product == holder.getProduct()) return;
		holder.setProduct(product);
		holder.showPlaceholder();
		holder.setRating(product.getRating());
		// With no cover, any pending load into this image view is cancelled, so a recycled holder
		// cannot receive a late image from its previous product; the image is then cleared.
		if (TextUtils.isEmpty(product.getCover())) {
			holder.hidePlaceholder();
			holder.setRating(product.getRating());
			ImageLoaderBridge.get().cancel(holder.image);
			holder.image.setImageDrawable(null);
		} else if (product.isLive()) {
			ImageLoaderBridge.get().load(holder.getImage(), product.getCover(), ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
				@Override
				public void onSuccess() {
					holder.hidePlaceholder();
				}

				@Override
				public void onError() {
					// A failed load hides the placeholder the same way a success does, so the
					// spinner never stays up.
					onSuccess();
				}
			});
		} else {
			ImageLoaderBridge.get().load(holder.getImage(), product.getCover(), ImageLoaderBridge.Options.CENTER_CROP, new ImageLoaderBridge.ImageLoadedCallback() {
				@Override
				public void onSuccess() {
					holder.hidePlaceholder();
				}

				@Override
				public void onError() {
					onSuccess();
				}
			});
		}
		holder.title.setText(product.getTitle());
	}

	@Override
	public int getItemCount() {
		return productClickListener.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final View view;
		private final ImageView image;
		private final TextView title;
		private final ProgressBar placeholder;
		private final RatingView rating;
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

		public RatingView getRating() {
			return rating;
		}

		public TextView getTitle() {
			return title;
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
			title = (TextView) view.findViewById(R.id.title);
			placeholder = (ProgressBar) view.findViewById(R.id.placeholder);
			// No out-animation, so hidePlaceholder removes the spinner without animating.
			placeholder.setOutAnimation(AnimUtils.Style.None);
			rating = (RatingView) view.findViewById(R.id.rating);
			this.view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Reports the product set by the last bind; clicks made while no listener is set are
			// dropped.
			if (productClickListener != null) productClickListener.productClicked(product);
		}

		public void showPlaceholder() {
			placeholder.setVisibility(View.VISIBLE);
		}

		public void hidePlaceholder() {
			placeholder.setVisibility(View.GONE);
		}

		public void setRating(Integer value) {
			rating.setRating(value);
		}

		public void hideRating() {
			rating.hide();
		}
	}

	public interface ProductClickListener {
		int size();

		Product get(int position);

		void productClicked(Product product);
	}

}
