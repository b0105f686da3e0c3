/*
 * Lists the packets held by PacketsManager, one row per index, showing the title and either a
 * fixed paid label or a starting price. A tap on a row's image hands that row's Packet to the
 * listener set through setPacketClickedListener; without a listener the tap is ignored.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.ImageView;
import carbon.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PacketsManager;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public class PacketAdapter extends RecyclerView.Adapter<PacketAdapter.ViewHolder> {
    @RootContext
    Activity activity;

    /**
     * Null until setPacketClickedListener is called. ViewHolder.onClick reads it at tap time, so
     * it may be set or replaced after rows exist.
     */
    PacketClickedListener packetClickedListener;


    @Bean
    PacketsManager packetsManager;

    @Bean
    Strings strings;

    public void setPacketClickedListener(PacketClickedListener packetClickedListener) {
        this.packetClickedListener = packetClickedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.packet, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The adapter position is used directly as the PacketsManager index, so getCount and get
        // must describe the same list.
        Packet data = packetsManager.get(position);
        viewHolder.setData(data);

        viewHolder.getTitle().setText(data.getTitle());
        // Cleared on every bind, since holders are reused and would otherwise keep text from an
        // earlier row.
        viewHolder.getDescription().setText("");

        // A paid packet shows a fixed label. Otherwise a price of 0 leaves the field blank, and
        // any other price is formatted by Strings.formatPrice behind a fixed prefix.
        if(data.isPayed()) {
            viewHolder.getPrice().setText("Aktywny");
        }
        else {
            if (data.getSchedules().getPrice() == 0)
                viewHolder.getPrice().setText("");
            else
                viewHolder.getPrice().setText("od: " + strings.formatPrice(data.getSchedules().getPrice()));
        }
    }

    @Override
    public int getItemCount() {
        return packetsManager.getCount();
    }

    /**
     * Keeps the Packet it was last bound to, so onClick can report it without looking the position
     * up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Packet data;
        private final ImageView image;
        private final TextView title;
        private final TextView description;
        private final TextView price;

        public ImageView getImage() {
            return image;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getDescription() {
            return description;
        }

        public TextView getPrice() {
            return price;
        }

        public void setData(Packet data) {
            this.data = data;
        }

        public Packet getData() {
            return data;
        }

        public ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView)itemView.findViewById(R.id.image);
            title = (TextView)itemView.findViewById(R.id.title);
            description = (TextView)itemView.findViewById(R.id.description);
            price = (TextView)itemView.findViewById(R.id.price);

            // Only the image is the click target; title and price do not react to taps.
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(packetClickedListener != null) {
                packetClickedListener.onClicked(data);
            }
        }
    }

    public interface PacketClickedListener {
        void onClicked(Packet packet);
    }
}
