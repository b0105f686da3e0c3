/*
 * Shows wallet payments in a RecyclerView without keeping a list of its own: the item count and
 * each item come from the ItemClickListener, and taps on a row go back to that same listener.
 * onCreateViewHolder inflates a row. onBindViewHolder fills the row's price, status and date
 * through Strings and colours them by payment state. The ViewHolder keeps the payment it was last
 * bound to, so a tap reports the right item. The listener must be set before the list lays out,
 * because getItemCount and onBindViewHolder call it directly.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.ColorRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.WalletItem;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.ViewHolder> {
    /**
     * Serves as both the data source and the click sink; only onClick tolerates it being null.
     */
    private ItemClickListener itemClickListener;
    @Bean
    protected Strings strings;

    @ColorRes(R.color.golden)
    protected int activeColor;

    @ColorRes(R.color.white)
    protected int whiteColor;

    @ColorRes(R.color.grey_dark)
    protected int inactiveColor;


    @ColorRes(R.color.red)
    protected int cancelledColor;


    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Refreshes the whole list, so every visible row is re-bound from the listener.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public WalletAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_item, parent, false);
        return new WalletAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WalletAdapter.ViewHolder holder, int position) {
        // The adapter position is passed unchanged to the listener, so the listener's ordering
        // defines the row order.
        WalletItem payment = itemClickListener.getPayment(position);
        holder.price.setText(strings.formatPriceNoCurrency(payment.getAmountFunded()));
        holder.status.setText(getStatusDisplayName(payment));
        holder.date.setText(strings.formatFullDateWithSec(payment.getCreatedAt()));
        holder.setPayment(payment);
        // The first matching state wins, checked in the order confirmed, waiting, refunded,
        // cancelled; a payment matching none gets the confirmed colours. getStatusDisplayName
        // checks cancelled before refunded, so a payment reporting both would get refunded colours
        // but cancelled text.
        if (payment.isConfirmed()) {
            holder.price.setTextColor(activeColor);
            holder.date.setTextColor(whiteColor);
            holder.status.setTextColor(whiteColor);
        } else if (payment.isWaiting()) {
            holder.price.setTextColor(inactiveColor);
            holder.date.setTextColor(inactiveColor);
            holder.status.setTextColor(inactiveColor);
        } else if (payment.isRefunded()) {
            holder.price.setTextColor(inactiveColor);
            holder.date.setTextColor(inactiveColor);
            holder.status.setTextColor(inactiveColor);
        } else if (payment.isCancelled()) {
            holder.price.setTextColor(cancelledColor);
            holder.date.setTextColor(inactiveColor);
            holder.status.setTextColor(cancelledColor);
        } else {
            holder.price.setTextColor(activeColor);
            holder.date.setTextColor(whiteColor);
            holder.status.setTextColor(whiteColor);
        }
    }

    /**
     * Returns an empty string when no state matches, which leaves the status blank while
     * onBindViewHolder still applies the golden and white colours.
     */
    private String getStatusDisplayName(WalletItem payment) {
        if (payment.isConfirmed()) {
            return strings.get(R.string.wallet_item_confirmed);
        }
        if (payment.isWaiting()) {
            return strings.get(R.string.wallet_item_waiting);
        }
        if (payment.isCancelled()) {
            return strings.get(R.string.wallet_item_cancelled);
        }
        if (payment.isRefunded()) {
            return strings.get(R.string.wallet_item_refunded);
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return itemClickListener.countPayments();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView date;
        private final TextView status;
        /**
         * Not final because holders are recycled: each bind overwrites it, so a tap reports
         * whichever payment was bound last.
         */
        private WalletItem payment;
        private final TextView price;

        public void setPayment(WalletItem payment) {
            this.payment = payment;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            price = (TextView) itemView.findViewById(R.id.price);
            status = (TextView) itemView.findViewById(R.id.status);
            date = (TextView) itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // A tap with no listener set is ignored.
            if (itemClickListener == null) return;
            itemClickListener.itemClicked(payment);
        }
    }

    /**
     * Implemented by the owning screen to supply the payments and receive row taps.
     */
    public interface ItemClickListener {
        int countPayments();

        WalletItem getPayment(int position);

        void itemClicked(WalletItem walletItem);
    }
}
