/*
 * Shows a user's favorites as a grid of up to three sections, each included only when it has
 * items: films as a title plus one horizontal list, channels as a title plus one grid cell per
 * channel, and series as a title plus one horizontal list. All counts, items, clicks and removals
 * go through the FavoritesDetailsProvider. setup connects the inner catalog and channel adapters
 * to that provider, and wrapping adapters place a remove overlay around each inner item.
 * getDataSource maps every outer position to a section and an index, and getItemCount,
 * getItemViewType, binding and span sizes all depend on it. The provider must be set before the
 * adapter is asked for items, and maxSpan must be set before layout.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean
public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Positions passed to the get methods are indexes within one section, not outer adapter
     * positions. The remove callbacks are expected to drop the item from the data so that the
     * matching count shrinks by one.
     */
    public interface FavoritesDetailsProvider {
        int countLive();

        Epg getLive(int position);

        int countVod();

        Product getVod(int position);

        int countSeries();

        Product getSeries(int position);

        void onVodClicked(Product product);

        void onSeriesClicked(Product product);

        void onLiveClicked(Epg product);

        void removeVod(Product product, int pos);

        void removeSeries(Product product, int pos);

        void removeChannel(Epg product);
    }

    @RootContext
    protected Activity activity;

    @Bean
    protected CatalogAdapter intVodAdapter;
    @Bean
    CatalogAdapter intSeriesAdapter;
    @Bean
    ChannelGridAdapter intChannelAdapter;

    @Bean
    ToastUtils toastUtils;

    /**
     * The ordinal is used as the RecyclerView view type, and onCreateViewHolder turns it back with
     * values(), so getItemViewType and onCreateViewHolder must agree on this order.
     */
    enum ViewType {SectionHeader, Vod, Series, Epg}

    /**
     * These wrap the injected inner adapters and are built in setup, so they are null until setup
     * has run.
     */
    VodWrappingAdapter vodAdapter;
    SeriesWrappingAdapter seriesAdapter;
    ChannelWrappingAdapter channelAdapter;

    /**
     * Span width given to headers and the two horizontal lists; channel cells always take one
     * span.
     */
    protected int maxSpan;
    protected FavoritesDetailsProvider detailsProvider;

    /**
     * A single holder is kept for each horizontal list, so the list and its adapter are built once
     * and reused until update clears them.
     */
    HorizontalListHolder seriesHolder;
    HorizontalListHolder vodHolder;

    public void setMaxSpan(int maxSpan) {
        this.maxSpan = maxSpan;
    }

    public void setDetailsProvider(FavoritesDetailsProvider detailsProvider) {
        this.detailsProvider = detailsProvider;
    }

    /**
     * Attach this to the GridLayoutManager showing this adapter so channel cells share rows while
     * the other rows span maxSpan.
     */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    /**
     * Refreshes the inner lists first, then drops the cached list holders so that the outer
     * refresh builds new ones with fresh layout managers.
     */
    public void update() {
        vodAdapter.notifyDataSetChanged();
        seriesAdapter.notifyDataSetChanged();
        vodHolder = null;
        seriesHolder = null;
        notifyDataSetChanged();
    }

    /**
     * For example, with maxSpan 4, each header and list takes a whole row and up to four channels
     * fit side by side.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            Pair<ViewType, Integer> pair = getDataSource(position);
            switch (pair.first) {
                case Epg:
                    return 1;
                case Series:
                case Vod:
                case SectionHeader:
                    return maxSpan;
            }
            // Reached only if a new ViewType is added without a case here.
            throw new RuntimeException("can't get span getItemCount for item " + pair);
        }
    };

    /**
     * pos is the item's index in the horizontal film list. When the last film goes, the whole
     * outer list is refreshed so that the title and list rows disappear; otherwise only the inner
     * list animates the removal.
     */
    private void removeVod(Product product, int pos) {
        detailsProvider.removeVod(product, pos);
        if (detailsProvider.countVod() == 0)
            notifyDataSetChanged();
        else {
            vodAdapter.notifyItemRemoved(pos);
        }
    }

    /**
     * Unlike films and series, pos here is the outer adapter position, because channel holders
     * live directly in the outer list. For that reason the outer adapter is notified rather than
     * the channel adapter.
     */
    private void removeChannel(Epg product, int pos) {
        detailsProvider.removeChannel(product);
        if (detailsProvider.countLive() == 0)
            notifyDataSetChanged();
        else {
            notifyItemRemoved(pos);
        }
    }

    /**
     * Same flow as removeVod, but for the series list and its provider callbacks.
     */
    private void removeSeries(Product product, int pos) {
        detailsProvider.removeSeries(product, pos);
        if (detailsProvider.countSeries() == 0)
            notifyDataSetChanged();
        else {
            seriesAdapter.notifyItemRemoved(pos);
        }
    }

    /**
     * Each listener reads from detailsProvider only when it is called, so the provider may be set
     * after injection as long as it is set before the first layout.
     */
    @AfterInject
    protected void setup() {

        intVodAdapter.setProductClickListener(new CatalogAdapter.ProductClickListener() {
            @Override
            public void productClicked(Product product) {
                detailsProvider.onVodClicked(product);
            }

            @Override
            public Product get(int position) {
                return detailsProvider.getVod(position);
            }

            @Override
            public int size() {
                return detailsProvider.countVod();
            }
        });

        intChannelAdapter.setChannelProvider(new ChannelGridAdapter.ChannelProvider() {
            @Override
            public void channelClicked(Epg product) {
                detailsProvider.onLiveClicked(product);
            }

            @Override
            public Epg get(int position) {
                return detailsProvider.getLive(position);
            }

            @Override
            public int size() {
                return detailsProvider.countLive();
            }
        });

        intSeriesAdapter.setProductClickListener(new CatalogAdapter.ProductClickListener() {
            @Override
            public void productClicked(Product product) {
                detailsProvider.onSeriesClicked(product);
            }

            @Override
            public Product get(int position) {
                return detailsProvider.getSeries(position);
            }

            @Override
            public int size() {
                return detailsProvider.countSeries();
            }
        });

        // Wrapping must come after the providers are set, because each wrapper reports its
        // source's item count.
        vodAdapter = new VodWrappingAdapter(intVodAdapter);
        seriesAdapter = new SeriesWrappingAdapter(intSeriesAdapter);
        channelAdapter = new ChannelWrappingAdapter(intChannelAdapter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An out-of-range viewType throws ArrayIndexOutOfBoundsException here before the switch is
        // reached.
        switch (ViewType.values()[viewType]) {
            case SectionHeader:
                return new SectionHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.favourites_section_title_item, parent, false));
            case Vod:
                // Returns the same holder on every call for this type, because only one film row
                // exists at any position.
                if (vodHolder == null) {
                    vodHolder = new HorizontalListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_recycler, parent, false));
                    vodHolder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                    vodHolder.recyclerView.setAdapter(vodAdapter);
                }
                return vodHolder;
            case Series:
                if (seriesHolder == null) {
                    seriesHolder = new HorizontalListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_recycler, parent, false));
                    seriesHolder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                    seriesHolder.recyclerView.setAdapter(seriesAdapter);
                }
                return seriesHolder;
            case Epg:
                // The channel holder is created through the wrapper so it gets the remove overlay,
                // but the outer adapter binds it itself in onBindViewHolder.
                return channelAdapter.onCreateViewHolder(parent, 0);
        }
        throw new RuntimeException("Unsupported view type " + viewType);
    }

    /**
     * Its argument is still evaluated, and getDataSource relies on that to advance offset.
     */
    private void log(String s) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, int position) {
        // Each case checks the holder class first so that a mismatch between view type and holder
        // fails with a clear message instead of a ClassCastException.
        Pair<ViewType, Integer> pair = getDataSource(position);
        final ViewType viewType = pair.first;
        switch (viewType) {
            case SectionHeader: {
                if (!(hold instanceof SectionHeaderHolder))
                    throw new RuntimeException("bad impl. item " + viewType + " received holder " + hold);
                SectionHeaderHolder holder = (SectionHeaderHolder) hold;
                // For headers, pair.second is a string resource id rather than an index.
                holder.title.setText(activity.getString(pair.second));
                return;
            }
            case Vod: {
                // Nothing to bind, because the list holder already has its adapter attached from
                // creation.
                if (!(hold instanceof HorizontalListHolder))
                    throw new RuntimeException("bad impl. item " + viewType + " received holder " + hold);
                return;
            }
            case Series: {
                if (!(hold instanceof HorizontalListHolder))
                    throw new RuntimeException("bad impl. item " + viewType + " received holder " + hold);
                return;
            }
            case Epg: {
                if (!(hold instanceof ChannelWrappingAdapter.WrappingHolder))
                    throw new RuntimeException("bad impl. item " + viewType + " received holder " + hold);
                ChannelWrappingAdapter.WrappingHolder holder = (ChannelWrappingAdapter.WrappingHolder) hold;
                // The channel cell is bound with its index inside the channel section.
                intChannelAdapter.onBindViewHolder(holder.getItem(), pair.second);
                return;
            }
        }
        throw new RuntimeException("Unsupported view type " + pair);
    }

    // maps an adapter position to its view type and the index within that section
    private Pair<ViewType, Integer> getDataSource(int position) {
        // Sections are checked in the order films, channels, series, with offset counting the rows
        // already passed. For 3 films, 2 channels and 1 series: 0 is the films title, 1 the film
        // list, 2 the channels title, 3 and 4 are Epg indexes 0 and 1, 5 the series title and 6
        // the series list.
        int offset = 0;
        log("offset: " + offset);
        if (vodAdapter.getItemCount() > 0) {
            if (position == offset) return new Pair<>(ViewType.SectionHeader, R.string.favorites_films_title);
            // The increment inside the log argument moves offset past the header, so these calls
            // cannot be removed without moving the increment out first.
            log("+offset: " + ++offset);
            if (position == offset) return new Pair<>(ViewType.Vod, 0);
            ++offset;
        }
        log("offset: " + offset);
        if (channelAdapter.getItemCount() > 0) {
            if (position == offset) return new Pair<>(ViewType.SectionHeader, R.string.favorites_channels_title);
            log("+offset: " + ++offset);
            // Channels occupy one row each, so the index in the section is the distance from the
            // first channel row.
            if (position >= offset && position < offset + channelAdapter.getItemCount())
                return new Pair<>(ViewType.Epg, position - offset);
            offset += channelAdapter.getItemCount();
        }
        log("offset: " + offset);
        if (seriesAdapter.getItemCount() > 0) {
            if (position == offset) return new Pair<>(ViewType.SectionHeader, R.string.favorites_serials_title);
            log("+offset: " + ++offset);
            if (position == offset) return new Pair<>(ViewType.Series, 0);
            ++offset;
        }
        log("offset: " + offset);
        log("   vod: " + vodAdapter.getItemCount());
        log("  live: " + channelAdapter.getItemCount());
        log("series: " + seriesAdapter.getItemCount());
        // Reached for any position at or past getItemCount, including every position when all
        // three sections are empty.
        throw new RuntimeException("Unknown data source for item " + position);
    }

    @Override
    public int getItemViewType(int position) {
        // getDataSource runs again for each call, so any position the layout asks about must be
        // below getItemCount.
        return getDataSource(position).first.ordinal();
    }

    @Override
    public int getItemCount() {
        // Must match the rows getDataSource walks through. For 3 films, 2 channels and 1 series,
        // this gives 2 + 3 + 2 = 7.
        int count = 0;
        if (vodAdapter.getItemCount() > 0) {
            // section title and list
            count += 2;
        }
        if (channelAdapter.getItemCount() > 0) {
            // section channel title + channels
            count += channelAdapter.getItemCount() + 1;
        }
        if (seriesAdapter.getItemCount() > 0) {
            // section title and list
            count += 2;
        }
        return count;
    }

    /**
     * The title view is read only from the outer adapter's onBindViewHolder.
     */
    public class SectionHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        public SectionHeaderHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.sectionTitle);
        }
    }

    /**
     * The nested RecyclerView gets its layout manager and adapter once, in onCreateViewHolder.
     */
    public class HorizontalListHolder extends RecyclerView.ViewHolder {

        private final RecyclerView recyclerView;

        public HorizontalListHolder(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        }
    }

    /**
     * Adds a remove button overlay around every catalog item, while item creation, binding and
     * count come from the source adapter.
     */
    class VodWrappingAdapter extends RecyclerView.Adapter<VodWrappingAdapter.WrappingHolder> {

        private final CatalogAdapter source;

        public VodWrappingAdapter(CatalogAdapter source) {
            this.source = source;
        }

        /**
         * RecyclerView.NO_POSITION is reported when the holder is no longer tied to a position.
         * Such clicks are ignored.
         */
        protected void onRemoveClicked(Product product, int position) {
            if (position == RecyclerView.NO_POSITION)
                return;
            removeVod(product, position);
        }

        @Override
        public WrappingHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The overlay and the inner holder are inflated into the same parent, then the inner
            // view is moved into the overlay's container in WrappingHolder.
            return new WrappingHolder((ViewGroup) LayoutInflater.from(activity).inflate(R.layout.favorite_overlay, parent, false), source.onCreateViewHolder(parent, viewType));
        }

        @Override
        public void onBindViewHolder(WrappingHolder holder, int position) {
            source.onBindViewHolder(holder.getItem(), position);
        }

        @Override
        public int getItemCount() {
            return source.getItemCount();
        }

        /**
         * Keeps the inner holder so the source adapter can bind into it, while this holder's own
         * view is the overlay.
         */
        class WrappingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final CatalogAdapter.ViewHolder item;
            final FrameLayout container;

            public CatalogAdapter.ViewHolder getItem() {
                return item;
            }

            public WrappingHolder(ViewGroup group, CatalogAdapter.ViewHolder item) {
                super(group);
                this.item = item;
                container = (FrameLayout) group.findViewById(R.id.container);
                // Only the remove button reacts in this holder; clicks on the item itself are left
                // to the inner holder's own handling.
                group.findViewById(R.id.remove).setOnClickListener(this);
                container.addView(item.itemView);
            }

            @Override
            public void onClick(View view) {
                // The position is read at click time, so it reflects earlier removals in this
                // list.
                onRemoveClicked(item.getProduct(), getAdapterPosition());
            }
        }
    }

    /**
     * Reuses the overlay and binding logic and changes only which removal runs.
     */
    class SeriesWrappingAdapter extends VodWrappingAdapter {

        public SeriesWrappingAdapter(CatalogAdapter adapter) {
            super(adapter);
        }

        @Override
        protected void onRemoveClicked(Product product, int position) {
            if (position == RecyclerView.NO_POSITION)
                return;
            removeSeries(product, position);
        }
    }

    /**
     * Creates channel holders with the remove overlay for the outer grid; the outer adapter binds
     * them itself.
     */
    class ChannelWrappingAdapter extends RecyclerView.Adapter<ChannelWrappingAdapter.WrappingHolder> {

        private final ChannelGridAdapter source;

        public ChannelWrappingAdapter(ChannelGridAdapter source) {
            this.source = source;
        }

        protected void onRemoveClicked(Epg product, int position) {
            if (position == RecyclerView.NO_POSITION)
                return;
            removeChannel(product, position);
        }

        @Override
        public WrappingHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new WrappingHolder((ViewGroup) LayoutInflater.from(activity).inflate(R.layout.favorite_overlay, parent, false), source.onCreateViewHolder(parent, viewType));
        }

        @Override
        public void onBindViewHolder(WrappingHolder holder, int position) {
            source.onBindViewHolder(holder.getItem(), position);
        }

        @Override
        public int getItemCount() {
            return source.getItemCount();
        }

        class WrappingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ChannelGridAdapter.ViewHolder item;
            final FrameLayout container;

            public ChannelGridAdapter.ViewHolder getItem() {
                return item;
            }

            public WrappingHolder(ViewGroup group, ChannelGridAdapter.ViewHolder item) {
                super(group);
                this.item = item;
                container = (FrameLayout) group.findViewById(R.id.container);
                group.findViewById(R.id.remove).setOnClickListener(this);
                container.addView(item.itemView);
            }

            @Override
            public void onClick(View view) {
                // This holder sits in the outer RecyclerView, so the position is the outer row,
                // which removeChannel needs for notifyItemRemoved.
                onRemoveClicked(item.getChannel(), getAdapterPosition());
            }
        }
    }

}
