/*
 * Shows channels as a grid of square tiles. Each tile shows the channel logo, with a spinner until
 * the image finishes loading. Paid channels get a play icon and an image mask. A ChannelProvider,
 * set through setChannelProvider before the RecyclerView queries the adapter, supplies the count
 * and the Epg for each position and receives tile clicks. Each ViewHolder remembers the Epg it
 * last showed, so a rebind of the same channel skips reloading the logo.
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
import carbon.widget.RelativeLayout;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.views.RatingView;

@EBean
public class ChannelGridAdapter extends RecyclerView.Adapter<ChannelGridAdapter.ViewHolder> {

    @RootContext Activity activity;

    /**
     * Must be set before the adapter is attached, because getItemCount and onBindViewHolder call
     * it without a null check.
     */
    private ChannelProvider channelProvider;

    public void setChannelProvider(ChannelProvider channelProvider) {
        this.channelProvider = channelProvider;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_grid_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Epg channel = channelProvider.get(position);

        // Play icon and mask are updated before the early return below, so a rebind of an already
        // shown channel still reflects its current isPaid value.
        holder.getPlay().setVisibility(channel.isPaid() ? View.VISIBLE : View.GONE);
        holder.getImageMask().setVisibility(channel.isPaid() ? View.VISIBLE : View.GONE);

        // If the holder already carries a channel equal to this one, the placeholder reset, rating
        // hide and logo reload are skipped, leaving the tile as it is.
        if (channel.equals(holder.getChannel()))
            return;

        holder.setChannel(channel);

        // The spinner stays visible until the image loader reports back through the callback
        // below.
        holder.showPlaceholder();

        holder.hideRating();

        // onError just delegates to onSuccess, so the spinner is hidden whether or not the logo
        // loaded.
        ImageLoaderBridge.get().load(holder.getImage(), channel.getLogo(), ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
                holder.hidePlaceholder();
            }

            @Override
            public void onError() {
                onSuccess();
            }
        });

        //make height the same as width
        holder.getView().post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout. The tile is only resized once it has a real
                // height that differs from its width, e.g. width 240 and height 180 gives height
                // 240; an unmeasured height of 0 is left alone.
                if (holder.getView().getWidth() != holder.getView().getHeight() && holder.getView().getHeight() > 0) {
                    ViewGroup.LayoutParams params = holder.getView().getLayoutParams();
                    params.height = holder.getView().getWidth();
                    holder.getView().setLayoutParams(params);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return channelProvider.size();
    }

    /**
     * Positions passed to get run from 0 to size() - 1. channelClicked receives whatever Epg the
     * clicked holder last bound.
     */
    public interface ChannelProvider {
        Epg get(int position);
        void channelClicked(Epg channel);
        int size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RelativeLayout view;
        private final View play;
        private final RatingView rating;
        private final ImageView image;
        private final ProgressBar placeholder;
        private final View imageMask;

        /**
         * Null until the first bind; onBindViewHolder compares it with the new channel and onClick
         * reports it.
         */
        private Epg channel;

        public ImageView getImage() {
            return image;
        }

        public RelativeLayout getView() {
            return view;
        }

        public ProgressBar getPlaceholder() {
            return placeholder;
        }

        public RatingView getRating() {
            return rating;
        }

        public View getPlay() {
            return play;
        }

        public View getImageMask() {
            return imageMask;
        }

        public void setChannel(Epg channel) {
            this.channel = channel;
        }

        public Epg getChannel() {
            return channel;
        }

        public ViewHolder(View view) {
            super(view);

            // The root of channel_grid_item must be a carbon RelativeLayout or this cast fails.
            this.view = (RelativeLayout) view;
            this.image = (ImageView) view.findViewById(R.id.img);
            this.placeholder = (ProgressBar) view.findViewById(R.id.placeholder);
            // No out animation, so hidePlaceholder removes the spinner at once.
            this.placeholder.setOutAnimation(AnimUtils.Style.None);
            this.rating = (RatingView) view.findViewById(R.id.rating);
            this.play = view.findViewById(R.id.play);
            this.imageMask = view.findViewById(R.id.imageMask);
            this.view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Guards against clicks before a provider is set; the channel sent may still be null
            // if nothing has been bound yet.
            if (channelProvider != null)
                channelProvider.channelClicked(channel);
        }

        public void showPlaceholder() {
            this.placeholder.setVisibility(View.VISIBLE);
        }

        public void hidePlaceholder() {
            this.placeholder.setVisibility(View.GONE);
        }

        public void setRating(int rate) {
            this.rating.setRating(rate);
        }

        public void hideRating() {
            this.rating.hide();
        }

    }
}
