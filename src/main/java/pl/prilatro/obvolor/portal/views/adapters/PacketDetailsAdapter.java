/*
 * Shows one packet's details as a single grid. A main header with description and buy button comes
 * first, then special items, films, channels and series, with each non-empty section after the
 * specials led by a section header. Row creation and binding are delegated to four child adapters.
 * getDataSource maps each flat position to a view type plus an index inside its section. setup
 * gives each child a provider that forwards to the PacketDetailsProvider, which must be set before
 * rows are bound.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import com.google.common.base.Strings;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Product;

/**
 * Needs setMaxSpan and setDetailsProvider before the RecyclerView lays it out, and
 * getSpanSizeLookup should be given to the same GridLayoutManager.
 */
@EBean
public class PacketDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @RootContext
    protected Activity activity;

    @Bean
    protected ChannelGridAdapter liveAdapter;

    @Bean
    protected CatalogAdapter vodAdapter;

    @Bean
    protected CatalogAdapter seriesAdapter;

    @Bean
    protected SpecialItemsAdapter specialAdapter;

    /**
     * Read at bind and click time, never during setup, so it may be set after injection but must
     * be set once rows are bound.
     */
    private PacketDetailsProvider detailsProvider;

    /**
     * Width in grid columns given to header rows. It should equal the GridLayoutManager span count
     * so that headers fill a whole row.
     */
    protected int maxSpan;

    public void setMaxSpan(int maxSpan) {
        this.maxSpan = maxSpan;
    }


    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    /**
     * Section items take one column each and headers take maxSpan. With maxSpan 3 and three films,
     * the film section header fills one row and the three films share the next.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            Pair<ViewType, Integer> data = getDataSource(position);

            switch (data.first) {
                case Series:
                case Vod:
                case Epg:
                case Special:
                    return 1;
                case SectionHeader:
                case MainHeader:
                    return maxSpan;
                default:
                    // All six ViewType values are handled above, so this is reached only if a
                    // value is added without a case here.
                    throw new RuntimeException("can't get span getItemCount for item " + data);
            }
        }
    };

    public void setDetailsProvider(PacketDetailsProvider detailsProvider) {
        this.detailsProvider = detailsProvider;
    }

    /**
     * Each child adapter gets a small provider whose get, size and click methods look
     * detailsProvider up when they run, which is why the provider may be set after this method.
     * Films and series both use CatalogAdapter, but through separate instances and separate
     * provider methods.
     */
    @AfterInject
    protected void setup() {
        vodAdapter.setProductClickListener(new CatalogAdapter.ProductClickListener() {
            @Override
            public void productClicked(Product product) {
                detailsProvider.onVodClicked(product);
            }

            @Override
            public Product get(int i) {
                return detailsProvider.getVod(i);
            }

            @Override
            public int size() {
                return detailsProvider.countVod();
            }
        });

        liveAdapter.setChannelProvider(new ChannelGridAdapter.ChannelProvider() {
            @Override
            public void channelClicked(Epg channel) {
                detailsProvider.onChannelClicked(channel);
            }

            @Override
            public Epg get(int i) {
                return detailsProvider.getLive(i);
            }

            @Override
            public int size() {
                return detailsProvider.countLive();
            }
        });

        seriesAdapter.setProductClickListener(new CatalogAdapter.ProductClickListener() {
            @Override
            public void productClicked(Product product) {
                detailsProvider.onSeriesClicked(product);
            }

            @Override
            public Product get(int i) {
                return detailsProvider.getSeries(i);
            }

            @Override
            public int size() {
                return detailsProvider.countSeries();
            }
        });

        specialAdapter.setProductClickListener(new SpecialItemsAdapter.ProductClickListener() {
            @Override
            public void productClicked(Product product) {
                detailsProvider.onSpecialClicked(product);
            }

            @Override
            public Product get(int i) {
                return detailsProvider.getSpecial(i);
            }

            @Override
            public int size() {
                return detailsProvider.countSpecials();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The int received is the view type, a ViewType ordinal from getItemViewType, so values()
        // turns it back into the enum. The children are asked for their view type 0 holder.
        ViewType type = ViewType.values()[position];
        switch (type) {
            case Series:
                return seriesAdapter.onCreateViewHolder(viewGroup, 0);
            case Vod:
                return vodAdapter.onCreateViewHolder(viewGroup, 0);
            case Epg:
                return liveAdapter.onCreateViewHolder(viewGroup, 0);
            case Special:
                return specialAdapter.onCreateViewHolder(viewGroup, 0);
            case SectionHeader:
                return new SectionHeaderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.packet_details_section_header, viewGroup, false));
            case MainHeader:
                return new HeaderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.packet_details_header, viewGroup, false));
        }

        throw new RuntimeException("Unsupported view type " + position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bind derives the section from the position again and passes the child only the index
        // within its section, so each section's item count must not change between layout and
        // bind.
        Pair<ViewType, Integer> data = getDataSource(position);
        switch (data.first) {
            case Series: {
                // Guards the cast: a mismatch means the holder was created for a different view
                // type than the one getDataSource now reports for this position.
                if(!(holder instanceof CatalogAdapter.ViewHolder)) {
                    throw new RuntimeException("bad impl. item " + data.first + " received holder " + holder);
                }
                CatalogAdapter.ViewHolder viewHolder = (CatalogAdapter.ViewHolder) holder;
                seriesAdapter.onBindViewHolder(viewHolder, data.second);
                break;
            }
            case Vod: {
                if(!(holder instanceof CatalogAdapter.ViewHolder)) {
                    throw new RuntimeException("bad impl. item " + data.first + " received holder " + holder);
                }
                CatalogAdapter.ViewHolder viewHolder = (CatalogAdapter.ViewHolder) holder;
                vodAdapter.onBindViewHolder(viewHolder, data.second);
                break;
            }
            case Epg: {
                if(!(holder instanceof ChannelGridAdapter.ViewHolder)) {
                    throw new RuntimeException("bad impl. item " + data.first + " received holder " + holder);
                }
                ChannelGridAdapter.ViewHolder viewHolder = (ChannelGridAdapter.ViewHolder) holder;
                liveAdapter.onBindViewHolder(viewHolder, data.second);
                break;
            }
            case Special: {
                if(!(holder instanceof SpecialItemsAdapter.ViewHolder)) {
                    throw new RuntimeException("bad impl. item " + data.first + " received holder " + holder);
                }
                SpecialItemsAdapter.ViewHolder viewHolder = (SpecialItemsAdapter.ViewHolder) holder;
                specialAdapter.onBindViewHolder(viewHolder, data.second);
                break;
            }

            case SectionHeader: {
                if(!(holder instanceof SectionHeaderHolder)) {
                    throw new RuntimeException("bad impl. item " + data.first + " received holder " + holder);
                }
                SectionHeaderHolder viewHolder = (SectionHeaderHolder) holder;
                // The index is the one getDataSource assigned: 0 for films, 1 for channels, 2 for
                // series. Specials get no section header, so any other index throws.
                switch (data.second) {
                    case 0:
                        viewHolder.title.setText("Filmy");
                        return;
                    case 1:
                        viewHolder.title.setText("Telewizja");
                        return;
                    case 2:
                        viewHolder.title.setText("Seriale");
                        return;
                }
                throw new RuntimeException("not implemented");
            }

            case MainHeader: {
                if(!(holder instanceof HeaderHolder)) {
                    throw new RuntimeException("bad impl. item " + data.first + " received holder " + holder);
                }
                HeaderHolder viewHolder = (HeaderHolder)holder;
                // The header title is always hidden; only the description and the buy area vary.
                viewHolder.title.setVisibility(View.GONE);

                String desc = detailsProvider.getDescription();
                // The description is parsed as HTML. A null or empty description hides the view
                // instead of leaving an empty block.
                if(Strings.isNullOrEmpty(desc))
                    viewHolder.description.setVisibility(View.GONE);
                else {
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.description.setText(Html.fromHtml(desc));
                }

                // When the packet cannot be bought, the whole buy frame, which is also the click
                // target, is hidden.
                if(detailsProvider.isBuyable())
                    viewHolder.buyFrame.setVisibility(View.VISIBLE);
                else
                    viewHolder.buyFrame.setVisibility(View.GONE);

                viewHolder.buy.setText(detailsProvider.getBuyButtonText());
                break;
            }

            default:
                throw new RuntimeException("Unsupported view type " + data);
        }
    }

    /**
     * Walks the sections in display order and advances offset past each non-empty one. Example
     * with 2 specials, 3 films, 0 channels and 1 series: position 0 is MainHeader, 1 and 2 are
     * Special 0 and 1, and offset becomes 3. Position 3 is SectionHeader 0 and 4 to 6 are Vod 0 to
     * 2. Channels are skipped, so 7 is SectionHeader 2 and 8 is Series 0.
     */
    private Pair<ViewType, Integer> getDataSource(int position) {
        if(position == 0) {
            return new Pair<>(ViewType.MainHeader, 0);
        }

        int offset = 1;
        log("offset: " + offset);

        // specials follow the main header directly, without a section header
        if(specialAdapter.getItemCount() > 0) {
            log("+offset: " + offset);
            if (position >= offset && position < specialAdapter.getItemCount() + offset) {
                return new Pair<>(ViewType.Special, position - offset);
            }
            log("offset: " + offset);
            offset += specialAdapter.getItemCount();
        }

        if(vodAdapter.getItemCount() > 0) {
            // Testing position against offset before incrementing it puts the section header ahead
            // of that section's items.
            if (position == offset) {
                return new Pair<>(ViewType.SectionHeader, 0);
            }
            ++offset;
            log("+offset: " + offset);
            if (position >= offset && position < offset + vodAdapter.getItemCount()) {
                return new Pair<>(ViewType.Vod, position - offset);
            }
            log("offset: " + offset);
            offset += vodAdapter.getItemCount();
        }

        if(liveAdapter.getItemCount() > 0) {
            if (position == offset) {
                return new Pair<>(ViewType.SectionHeader, 1);
            }
            ++offset;
            log("+offset: " + offset);
            if (position >= offset && position < offset + liveAdapter.getItemCount()) {
                return new Pair<>(ViewType.Epg, position - offset);
            }
            log("offset: " + offset);
            offset += liveAdapter.getItemCount();
        }

        if(seriesAdapter.getItemCount() > 0) {
            if (position == offset) {
                return new Pair<>(ViewType.SectionHeader, 2);
            }
            ++offset;
            log("+offset: " + offset);
            if (position >= offset && position < offset + seriesAdapter.getItemCount()) {
                return new Pair<>(ViewType.Series, position - offset);
            }
            log("offset: " + offset);
            offset += seriesAdapter.getItemCount();
        }

        log("offset: " + offset);

        log("special:" + specialAdapter.getItemCount());
        log("   vod: " + vodAdapter.getItemCount());
        log("  live: " + liveAdapter.getItemCount());
        log("series: " + seriesAdapter.getItemCount());
        // Reached only for positions at or past getItemCount, or if a child's count changed
        // between that call and this one.
        throw new RuntimeException("Unknown data source for item " + position);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, and onCreateViewHolder decodes it with
        // values().
        return getDataSource(position).first.ordinal();
    }

    @Override
    public int getItemCount() {
        // the main header is always present
        int count = 1;
        // Specials add only their items, while each non-empty film, channel and series section
        // adds its items plus one header row. This must match getDataSource: for its example, 1 +
        // 2 + 4 + 0 + 2 gives 9 rows, positions 0 to 8.
        if(specialAdapter.getItemCount() > 0)
            count += specialAdapter.getItemCount();

        if(vodAdapter.getItemCount() > 0)
            count += vodAdapter.getItemCount() + 1;

        if(liveAdapter.getItemCount() > 0)
            count += liveAdapter.getItemCount() + 1;

        if(seriesAdapter.getItemCount() > 0)
            count += seriesAdapter.getItemCount() + 1;

        return count;
    }

    /**
     * Declaration order defines the integer view types through ordinal, and onCreateViewHolder
     * indexes values() with them.
     */
    enum ViewType {
        MainHeader,
        SectionHeader,
        Vod,
        Series,
        Epg,
        Special
    }

    /**
     * The count and get pairs back the four sections, and the matching click methods receive taps
     * from them. The remaining methods fill the main header and handle its buy button.
     */
    public interface PacketDetailsProvider {
        int countLive();
        Epg getLive(int i);
        void onChannelClicked(Epg epg);

        int countVod();
        Product getVod(int i);
        void onVodClicked(Product product);

        int countSeries();
        Product getSeries(int i);
        void onSeriesClicked(Product product);

        int countSpecials();
        Product getSpecial(int i);
        void onSpecialClicked(Product product);

        String getDescription();

        boolean isBuyable();
        boolean hasPayment();
        String getBuyButtonText();
        void onBuyClicked(boolean hasPayment);
    }

    public class SectionHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public SectionHeaderHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView description;
        private final TextView buy;
        private final View buyFrame;

        public HeaderHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.description = (TextView) view.findViewById(R.id.description);
            this.buy = (TextView) view.findViewById(R.id.buy);
            this.buyFrame = view.findViewById(R.id.buyFrame);

            this.buyFrame.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the buy frame is clickable in the header. hasPayment is read at tap time and
            // its answer is passed to onBuyClicked.
            detailsProvider.onBuyClicked(detailsProvider.hasPayment());
        }
    }

    private void log(String message) {
    }
}
