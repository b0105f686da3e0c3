/*
 * Builds the side menu as an expandable list: a fixed run of top-level sections, two of which
 * ("Telewizja" and "Filmy") list categories from the live and VOD category providers as children.
 * setContent rebuilds the whole list and a fresh adapter each time; onResume and every provider or
 * login-change event received while registered call it. Expanding or collapsing a childless
 * section sends the main activity to that section's screen, while tapping a child row selects its
 * category in the matching provider before navigating. The expanded field is shared between the
 * expand/collapse listener and the parent-row binding, and it decides which row is drawn
 * highlighted.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import carbon.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp;

/**
 * Uses the fragment_more layout; activate() from Activable is the hook that starts category
 * loading.
 */
@EFragment(R.layout.fragment_more)
public class MoreFragment extends BaseFragment implements Activable {
    @Bean
    protected EventBus bus;
    @Bean
    protected LiveCategoryProvider liveCategoryProvider;
    @Bean
    protected VodCategoryProvider vodCategoryProvider;
    @Bean
    protected SeriesCategoryProvider seriesCategoryProvider;
    @Bean
    protected RowSpace4dp rowSpace;
    @Bean
    protected Strings strings;
    @Bean
    protected MmLoginManager loginManager;
    @Bean
    protected ToastUtils toastUtils;
    @ViewById
    protected RecyclerView recyclerView;
    /**
     * Parent position currently drawn highlighted, or -1 for none; onBindParentViewHolder compares
     * it against each row's position.
     */
    private int expanded = -1;

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(rowSpace);
    }

    /**
     * Discards the previous adapter and sections, so any expansion state is lost and expanded is
     * reset to match.
     */
    private void setContent() {
        expanded = -1;
        final List<Section> sections = Lists.newArrayList();


        // One local is reused for every section; each is added to the list before its children are
        // set, which works because the list holds the same object.
        Section section;
        section = new Section("Strona Główna", Action.Home);
        sections.add(section);
        // Childless sections still get an empty list, never null, because onBindParentViewHolder
        // calls isEmpty() on it to hide the arrow.
        section.setChildObjectList(Lists.<Object>newArrayList());

        section = new Section("Telewizja");
        sections.add(section);
        List<TvCategory> tvChildren = Lists.newArrayList();
        // Wraps each provider category in TvCategory so ItemHolder.onClick can later tell which
        // provider it came from.
        for (Category category : liveCategoryProvider.getAllCategories()) {
            tvChildren.add(new TvCategory(category.getId(), category.getName(), category.getSlug()));
        }
        section.setChildObjectList(tvChildren);

        section = new Section("Filmy");
        sections.add(section);
        List<VodCategory> vodChildren = Lists.newArrayList();
        for (Category category : vodCategoryProvider.getAllCategories()) {
            vodChildren.add(new VodCategory(category.getId(), category.getName(), category.getSlug()));
        }
        section.setChildObjectList(vodChildren);

        section = new Section("Strefa dzieci", Action.ForKids);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        section = new Section("Dostępne", Action.Available);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        section = new Section(strings.get(R.string.remembered_title), Action.Remembered);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        section = new Section("Nagrania", Action.Recordings);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        // Offline appears only for a logged-in user, so every later section shifts by one
        // position; the listener indexes the same final sections list, so positions stay
        // consistent within one build.
        if (loginManager.isLoggedIn()) {
            section = new Section("Pobrane", Action.Offline);
            sections.add(section);
            section.setChildObjectList(Lists.<Object>newArrayList());
        }

        section = new Section("Transakcje", Action.Transactions);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        section = new Section("Ustawienia", Action.Settings);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        section = new Section(strings.get(R.string.help), Action.Help);
        sections.add(section);
        section.setChildObjectList(Lists.<Object>newArrayList());

        // Listener callbacks capture both this adapter and this sections list, so a later
        // setContent call gets its own pair.
        final ExpandableAdapter adapter = new ExpandableAdapter(sections);
        adapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                // Collapsing all parents first keeps at most one section open at a time.
                adapter.collapseAllParents();
                adapter.expandParent(position);
                // The previous position is kept so both the newly and the formerly highlighted
                // rows are re-bound; with previous = 2 and position = 5, rows 5 and 2 are
                // notified, and a previous of -1 skips the second call.
                int previous = expanded;
                expanded = position;
                adapter.notifyParentItemChanged(position);
                if (previous >= 0)
                    adapter.notifyParentItemChanged(previous);

                // Sections built without an action carry None, which has no case, so category
                // sections only open and keep their highlight.
                switch (sections.get(position).action) {
                    case Settings:
                        getMainActivity().showSettings();
                        // An action section navigates away instead of showing children, so its
                        // highlight is dropped again right away.
                        expanded = -1;
                        break;
                    case Home:
                        getMainActivity().showHome();
                        expanded = -1;
                        break;
                    case Packages:
                        getMainActivity().showPackages();
                        expanded = -1;
                        break;
                    case ForKids:
                        getMainActivity().showForKids();
                        expanded = -1;
                        break;
                    case Available:
                        getMainActivity().showAvailable();
                        expanded = -1;
                        break;
                    case Remembered:
                        getMainActivity().showRemembered();
                        expanded = -1;
                        break;
                    case Recordings:
                        getMainActivity().showRecordings();
                        expanded = -1;
                        break;
                    case Offline:
                        getMainActivity().showDownloads(null);
                        expanded = -1;
                        break;
                    case Transactions:
                        getMainActivity().showPaymentsList();
                        expanded = -1;
                        break;
                    case Help:
                        getMainActivity().showHelp();
                        expanded = -1;
                        break;
                }
            }

            @Override
            public void onListItemCollapsed(int position) {
                expanded = -1;
                adapter.notifyParentItemChanged(position);

                switch (sections.get(position).action) {
                    case Settings:
                        getMainActivity().showSettings();
                        break;
                    case Home:
                        getMainActivity().showHome();
                        break;
                    case Packages:
                        getMainActivity().showPackages();
                        break;
                    case ForKids:
                        getMainActivity().showForKids();
                        break;
                    case Available:
                        getMainActivity().showAvailable();
                        break;
                    case Remembered:
                        getMainActivity().showRemembered();
                        break;
                    case Recordings:
                        getMainActivity().showRecordings();
                        break;
                    case Offline:
                        getMainActivity().showDownloads(null);
                        break;
                    case Transactions:
                        getMainActivity().showPaymentsList();
                        break;
                    case Help:
                        getMainActivity().showHelp();
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Subscribe
    public void onEvent(LiveCategoryProvider.Changed event) {
        setContent();
    }

    @Subscribe
    public void onEvent(VodCategoryProvider.Changed event) {
        setContent();
    }

    @Subscribe
    public void onEvent(SeriesCategoryProvider.Changed event) {
        setContent();
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        setContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events are only handled while
        // resumed; the setContent right after covers changes missed while paused.
        bus.register(this);
        setContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes; the view-bound fields are re-bound
        // with the new view.
        setRetainInstance(true);
    }

    /**
     * None is the default for sections that only hold children and trigger no navigation.
     */
    public enum Action {None, Settings, Home, Packages, Remembered, Recordings, ForKids, Help, Transactions, Available, Offline}

    public class Section implements ParentListItem {
        String title;
        Action action = Action.None;
        private List<Object> children;

        public Section(String title) {
            this.title = title;
        }

        public Section(String title, Action action) {
            this.title = title;
            this.action = action;
        }

        @Override
        public List<?> getChildItemList() {
            return children;
        }

        /**
         * Raw List so that lists of TvCategory, VodCategory or Object can all be stored as the
         * child list.
         */
        public void setChildObjectList(List list) {
            children = list;
        }

        @Override
        public boolean isInitiallyExpanded() {
            // All sections start collapsed, matching expanded = -1 after each rebuild.
            return false;
        }
    }


    /**
     * Binds sections as parent rows (more_item layout) and categories as child rows (more_subitem
     * layout).
     */
    public class ExpandableAdapter extends ExpandableRecyclerAdapter<SectionHolder, ItemHolder> {

        public ExpandableAdapter(@NonNull List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
        }

        @Override
        public SectionHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
            return new SectionHolder(LayoutInflater.from(getActivity()).inflate(R.layout.more_item, parentViewGroup, false));
        }

        @Override
        public ItemHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
            return new ItemHolder(LayoutInflater.from(getActivity()).inflate(R.layout.more_subitem, childViewGroup, false));
        }

        @Override
        public void onBindParentViewHolder(final SectionHolder parentViewHolder, final int position, ParentListItem parentListItem) {
            Section section = (Section) parentListItem;
            parentViewHolder.text.setText(section.title);
            // The row whose position equals expanded gets the light background and black text;
            // every other row is reset to dark with white text, since holders are recycled.
            if (expanded == position) {
                parentViewHolder.view.setBackgroundResource(R.drawable.light_bkg);
                parentViewHolder.text.setTextColor(getResources().getColor(R.color.black));
            } else {
                parentViewHolder.view.setBackgroundResource(R.drawable.dark_bkg);
                parentViewHolder.text.setTextColor(getResources().getColor(R.color.white));
            }
            // The arrow appears only when the section has children, so here only the two category
            // sections show one.
            parentViewHolder.arrow.setVisibility(parentListItem.getChildItemList().isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onBindChildViewHolder(ItemHolder childViewHolder, int position, Object childListItem) {
            // Binds only Category children and stores the category in the holder for the click
            // handler; other objects leave the holder unchanged.
            if (childListItem instanceof Category) {
                Category c = (Category) childListItem;
                childViewHolder.text.setText(c.getName());
                childViewHolder.category = c;
            }
        }
    }

    public class SectionHolder extends ParentViewHolder {
        /**
         * Arrow rotation in degrees: 0 when collapsed, -180 when expanded.
         */
        private static final float INITIAL_POSITION = 0.0f;
        private static final float ROTATED_POSITION = -180f;
        public final TextView text;
        public final ImageView arrow;
        public final View view;
        boolean isAnimating;

        public SectionHolder(View itemView) {
            super(itemView);
            view = itemView;
            text = (TextView) itemView.findViewById(R.id.text);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
        }

        @Override
        public void setExpanded(boolean expanded) {
            // Sets the rotation statically, without animation, when the library applies a state
            // directly.
            super.setExpanded(expanded);
            if (expanded)
                arrow.setRotation(ROTATED_POSITION);
            else
                arrow.setRotation(INITIAL_POSITION);
        }

        @Override
        public void onExpansionToggled(boolean expanded) {
            // Plays a 300 ms rotation about the arrow's centre (pivot 0.5 of its own width and
            // height); fillAfter keeps the last frame in place after it ends.
            super.onExpansionToggled(expanded);
            RotateAnimation rotateAnimation;
            if (expanded) { // rotate clockwise
                // With the flag true the animation runs from -180 to 0 degrees.
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else { // rotate counterclockwise
                // With the flag false it runs from 180 to 0, turning the opposite way.
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            arrow.startAnimation(rotateAnimation);
        }
    }

    /**
     * Child row for one category; the whole row view is clickable and routes to the category's
     * provider.
     */
    class ItemHolder extends ChildViewHolder implements View.OnClickListener {
        Category category;
        public final TextView text;
        public final ImageView arrow;

        public ItemHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The subclass of the bound category picks the provider and screen: TvCategory selects
            // by slug in the live provider and shows TV, VodCategory selects in the VOD provider
            // and shows all movies sorted by year with default filters. Before any bind the
            // category is null and nothing happens.
            if (category instanceof TvCategory) {
                liveCategoryProvider.selectCategory(category.getSlug());
                getMainActivity().showTv();
            } else if (category instanceof VodCategory) {
                vodCategoryProvider.selectCategory(category.getSlug());
                getMainActivity().showAllMovies(SortOptions.YEAR, FilterOptions.DEFAULT);
            } else if (category instanceof SeriesCategory) {
                seriesCategoryProvider.selectCategory(category.getSlug());
                getMainActivity().showSeries();
            }
        }
    }

    /**
     * Subclasses add nothing to Category; they exist only so a child row's category type shows its
     * source in onClick.
     */
    class TvCategory extends Category {

        public TvCategory(int id, String name, String slug) {
            super(id, name, slug);
        }
    }

    class VodCategory extends Category {

        public VodCategory(int id, String name, String slug) {
            super(id, name, slug);
        }
    }

    class SeriesCategory extends Category {

        public SeriesCategory(int id, String name, String slug) {
            super(id, name, slug);
        }
    }

    /**
     * Asks the live and VOD providers to load their categories; their Changed events then rebuild
     * the menu while the fragment is registered.
     */
    @Override
    public void activate() {
        liveCategoryProvider.loadIfNeeded();
        vodCategoryProvider.loadIfNeeded();
    }
}
