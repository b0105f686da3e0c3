/*
 * Shows payments in a RecyclerView, one row per payment with a title, price, status and date. The
 * adapter keeps no list of its own: the ItemClickListener supplies the count and each item, and it
 * also receives taps. That listener therefore has to be set before the RecyclerView counts or
 * binds rows. Each ViewHolder stores the payment it last showed, so a tap on a row reports that
 * payment.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import com.google.common.base.Joiner;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.ColorRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Payment;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.ViewHolder> {

    @Bean
    protected Strings strings;
    /**
     * Both color fields hold resolved color values, not resource ids, so they go straight into
     * setTextColor.
     */
    @ColorRes(R.color.golden)
    protected int activeColor;
    @ColorRes(R.color.grey_dark)
    protected int inactiveColor;
    /**
     * Acts as both data source and click target. getItemCount and onBindViewHolder call it without
     * a null check, while onClick tolerates null.
     */
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Redraws every row. Call it after the listener's data changes, since the adapter holds no
     * copy it could compare against.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Payment recording = itemClickListener.getPayment(position);

        String typename = strings.mapTypeName(recording.getProduct().getType());
        // An empty type name becomes null so that skipNulls drops it together with the separator.
        // A type "A" and title "B" give "A - B"; an empty type with title "B" gives just "B".
        if (TextUtils.isEmpty(typename)) typename = null;

        holder.title.setText(Joiner.on(" - ").skipNulls().join(
                typename,
                recording.getProduct().getTitle()
        ));
        holder.price.setText(strings.formatPrice(recording.getPrice()));
        holder.status.setText(getStatusDisplayName(recording));
        holder.date.setText(strings.formatFullDateNoSec(recording.getCreatedAt()));
        // The holder needs the payment for its onClick, which fires long after this bind returns.
        holder.setPayment(recording);
        // The color is set on every bind because holders are reused. Without this, a row recycled
        // from an active payment would keep the active color.
        holder.status.setTextColor(recording.isActive() ? activeColor : inactiveColor);

    }

    private String getStatusDisplayName(final Payment payment) {
        if (payment.isActive()) {
            return strings.get(R.string.payment_active);
        }
        return strings.get(R.string.payment_inactive);
    }

    @Override
    public int getItemCount() {
        return itemClickListener.countPayments();
    }

    /**
     * One object answers the list's size and items and also hears which payment was tapped.
     */
    public interface ItemClickListener {
        void itemClicked(Payment payment);

        Payment getPayment(int position);

        int countPayments();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView price;
        private final TextView status;
        private final TextView date;
        private final TextView type;
        private Payment payment;

        public void setPayment(Payment payment) {
            this.payment = payment;
        }

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            status = (TextView) view.findViewById(R.id.status);
            date = (TextView) view.findViewById(R.id.date);
            type = (TextView) view.findViewById(R.id.type);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before a listener is set are ignored.
            if (itemClickListener == null)
                return;

            itemClickListener.itemClicked(payment);
        }

    }
}
