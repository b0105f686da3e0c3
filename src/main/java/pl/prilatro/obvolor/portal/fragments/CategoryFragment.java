/*
 * Shows a horizontal strip of categories from one of three category providers, picked in setup by
 * the source argument, and keeps the selected category centred. The adapter reads the count, the
 * items and the selection directly from the provider, and a tap on a title toggles that category
 * by slug and recentres. While resumed, the fragment listens on the bus: change and selection
 * events for its own source redraw the list, and selection events also recentre it. loadIfNeeded
 * and centerSelectedCategory are called by the hosting fragment and do nothing until setup has set
 * the provider.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.LinearLayout;
import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CategoryProvider;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider_;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.categories_fragment)
public class CategoryFragment extends BaseFragment {
    @Bean
    protected EventBus bus;

    /**
     * NotSet is the default and makes setup throw, so the creator must pass a real source.
     */
    @FragmentArg
    protected Source source = Source.NotSet;

    /**
     * Null until setup; loadIfNeeded and the centring methods return early while it is null.
     */
    private CategoryProvider categoryProvider;

    @ViewById protected RecyclerView recyclerView;

    public void loadIfNeeded() {
        if (categoryProvider == null)
            return;
        categoryProvider.loadIfNeeded();
    }
    @Bean
    protected ToastUtils toastUtils;

    /**
     * Created with the fragment, but it reads categoryProvider, so it is attached only after setup
     * has set the provider.
     */
    final CategoryAdapter adapter = new CategoryAdapter();

    @AfterViews
    protected void setup() {
        // Picks the provider for the source; each getInstance_ call uses the activity, so the
        // fragment must be attached.
        switch (source) {
            case Tv:
                categoryProvider = LiveCategoryProvider_.getInstance_(getActivity());
                break;
            case Vod:
                categoryProvider = VodCategoryProvider_.getInstance_(getActivity());
                break;
            case Series:
                categoryProvider = SeriesCategoryProvider_.getInstance_(getActivity());
                break;
            default:
                throw new RuntimeException("unsupported type of provider. current is " + source);
        }


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);


        // Centres smoothly when the strip is first shown; the public overload centres without
        // animation.
        centerSelectedCategory(true);
    }

    public void centerSelectedCategory() {
        centerSelectedCategory(false);
    }

    /**
     * scrollToPosition brings the item on screen, and the posted task waits for layout so the
     * item's view exists. It then scrolls by the gap between the item's centre and the list's
     * centre. Example: a list 1000 px wide and an item at left 800 that is 200 wide give -500 +
     * 800 + 100 = 400, moving the centre at 900 to 500; an item at left 0 gives -400, a scroll
     * toward the start.
     */
    private void centerSelectedCategory(final boolean smooth) {
        if (categoryProvider == null)
            return;
        if (recyclerView == null)
            return;
        if (categoryProvider.hasSelection()) {
            final int index = categoryProvider.getSelectedCategoryIndex();
            // A selection reported with a negative index is left unscrolled.
            if (index < 0)
                return;
            recyclerView.scrollToPosition(index);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView == null) return;
                    // findViewByPosition returns null when the item is not laid out, and then no
                    // scroll is made.
                    View v = recyclerView.getLayoutManager().findViewByPosition(index);
                    if (v != null) {
                        int target = (v.getLeft() == 0 ? -recyclerView.getWidth()/2 : -recyclerView.getWidth()/2 + v.getLeft()) + (v.getWidth() / 2);
                        if (smooth) {
                            recyclerView.smoothScrollBy(target, 0);
                        } else {
                            recyclerView.scrollBy(target, 0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Registered only while resumed; update and recentre here cover changes made while paused.
        super.onResume();
        bus.register(this);
        update();
        centerSelectedCategory(true);
    }

    /**
     * Each handler acts only when the event's provider matches source; the handlers share names
     * but differ by event type, which the bus uses to route each event.
     */
    @Subscribe
    public void onLiveCategoryChanged(LiveCategoryProvider.Changed event) {
        if (source == Source.Tv)
            update();
    }

    @Subscribe
    public void onVodCategoryChanged(VodCategoryProvider.Changed event) {
        if (source == Source.Vod)
            update();
    }

    /**
     * Unlike the Tv and Vod change handlers, a series content change also recentres the strip.
     */
    @Subscribe
    public void onVodCategoryChanged(SeriesCategoryProvider.Changed event) {
        if (source == Source.Series) {
            update();
            centerSelectedCategory(true);
        }
    }

    @Subscribe
    public void onLiveCategoryChanged(LiveCategoryProvider.SelectionChanged event) {
        if (source == Source.Tv) {
            update();
            centerSelectedCategory(true);
        }
    }

    @Subscribe
    public void onSeriesCategoryChanged(SeriesCategoryProvider.SelectionChanged event) {
        if (source == Source.Series) {
            update();
            centerSelectedCategory(true);
        }
    }


    @Subscribe
    public void onVodCategoryChanged(VodCategoryProvider.SelectionChanged event) {
        if (source == Source.Vod) {
            update();
            centerSelectedCategory(true);
        }
    }

    /**
     * Rebinds every row, which also refreshes the selected state of each button.
     */
    private void update() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    //
    // ADAPTER
    //

    public enum Source {
        Tv, Vod, Series, NotSet
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            // The selection is shown on the button container, not on the title.
            Category category = categoryProvider.getCategory(position);
            holder.setCategory(category);
            holder.button.setSelected(categoryProvider.isSelected(category));
        }

        @Override
        public int getItemCount() {
            // The provider's count is the list size; the adapter keeps no copy of the data.
            return categoryProvider.countCategories();
        }
    }

    //
    // VIEW HOLDER
    //

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title;
        private final LinearLayout button;

        private Category category;
        private Epg channel;

        public LinearLayout getButton() {
            return button;
        }

        public TextView getTitle() {
            return title;
        }

        public Category getCategory() {
            return category;
        }

        public void setChannel(Epg channel) {
            this.channel = channel;
        }

        public Epg getChannel() {
            return channel;
        }

        public CategoryViewHolder(View itemView) {
            super(itemView);

            button = (LinearLayout)itemView.findViewById(R.id.button);
            title = (TextView) itemView.findViewById(R.id.title);
            // Only the title takes clicks, not the whole item.
            title.setOnClickListener(this);
        }

        public void setCategory(Category category) {
            this.category = category;
            title.setText(category.getName());
        }

        @Override
        public void onClick(View view) {
            // Passes the slug of the category set by the last setCategory to the provider, then
            // recentres at once.
            categoryProvider.toggleCategory(category.getSlug());
            centerSelectedCategory(true);
        }
    }


}
