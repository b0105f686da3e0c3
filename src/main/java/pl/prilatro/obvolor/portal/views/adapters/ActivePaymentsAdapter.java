/*
 * Shows a list of payments in a RecyclerView, taking both the row count and each payment from the
 * ItemClickListener, which also receives row clicks. onBindViewHolder fills a row from the
 * payment's product and its remaining time. It also stores the payment on the holder, so a later
 * click reports that same payment. The listener must be set before the list asks for its count or
 * binds rows, because getItemCount and onBindViewHolder call it without a null check; only onClick
 * allows it to be absent.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.widget.ProgressBar;
import carbon.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public class ActivePaymentsAdapter extends RecyclerView.Adapter<ActivePaymentsAdapter.ViewHolder> {

	/**
	 * This one collaborator is both the data source and the click target; it stays null until
	 * setItemClickListener is called.
	 */
	private ItemClickListener itemClickListener;

	@Bean protected Strings strings;

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Rebinds every row by asking the listener again for the count and each payment; no
	 * finer-grained change is reported.
	 */
	public void update() {
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.active_payment, parent, false);
		return new ViewHolder(view);
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position) {
		Payment p = itemClickListener.getPayment(position);
		Product product = p.getProduct();
		holder.setPayment(p);
		holder.title.setText(product.getTitle());
		holder.type.setText(strings.mapTypeName(product.getType()));
		boolean playable = product.isVod() || product.isLive();
		// INVISIBLE rather than GONE, so rows without a play icon keep the same layout width.
		holder.play.setVisibility(playable ? View.VISIBLE : View.INVISIBLE);
		// Progress is the elapsed fraction of the payment's duration, and the float casts make the
		// division fractional. For example, a duration of 3600 with 900 left gives 1 - 900/3600 =
		// 0.75.
		float progress = 1 - (float) p.getTimeLeftToEnd() / (float) p.getDuration();
		holder.progress.setProgress(progress);
		holder.time.setText(strings.formatLongDuration(p.getTimeLeftToEnd()));
	}

	@Override
	public int getItemCount() {
		return itemClickListener.countPayments();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView title;
		private final TextView type;
		private final TextView time;
		private final ImageView play;
		private final ProgressBar progress;

		private Payment payment;

		public void setPayment(Payment payment) {
			this.payment = payment;
		}

		public ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			type = (TextView) view.findViewById(R.id.type);
			time = (TextView) view.findViewById(R.id.time);
			play = (ImageView) view.findViewById(R.id.play);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Clicks that arrive before a listener is set are ignored.
			if (itemClickListener == null) return;
			// The switch has only a default branch, so a click anywhere on the row reports the
			// payment stored at bind time.
			switch (view.getId()) {
				default:
					itemClickListener.itemClicked(payment);
			}
		}
	}

	public interface ItemClickListener {
		int countPayments();

		Payment getPayment(int position);

		void itemClicked(Payment payment);
	}
}
