/*
 * Shows a grid of catalog products from one of two providers: the series manager when showSeries
 * is set, and the products manager otherwise. A category strip is hosted as a child fragment, with
 * filter and sort controls above the grid. After the views are bound, setup sizes the grid,
 * creates or reuses the child CategoryFragment and wires the filter and sort views to the active
 * provider. On a first run it also applies the sort and filter arguments and reloads. While
 * resumed the fragment is registered on the event bus, and each provider change or login change
 * calls update, which resets the loading, empty and parent-lock views and redraws the adapter.
 * Product clicks go out as a CatalogProductSelectedEvent on the same bus.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.Trace;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.events.CatalogProductSelectedEvent;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager;
import pl.prilatro.obvolor.portal.managers.ProductProvider;
import pl.prilatro.obvolor.portal.managers.ProductsManager;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.managers.SeriesManager;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FilterView;
import pl.prilatro.obvolor.portal.views.SortView;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_catalog)
public class CatalogFragment extends BaseFragment implements CatalogAdapter.ProductClickListener {

    /**
     * Cell width used to work out how many grid columns fit; it is read from the dimension
     * resource as a pixel value.
     */
    @DimensionRes(R.dimen.product_width)
    float productWidth;

    @ViewById(R.id.recycler_view)
    protected RecyclerView recyclerView;


    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected CatalogAdapter adapter;

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected SeriesManager seriesManager;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected ProductDetailsManager productManager;

    @Bean
    protected SeriesDetailsManager seriesDetailsManager;

    @ViewById
    protected View loading, categories, parentLock, noElements;

    @Bean
    protected EventBus bus;

    @Bean
    protected ToastUtils toastUtils;

    @ViewById protected FilterView filterView;

    @ViewById protected SortView sortView;

    /**
     * Optional item layout id for the adapter; null leaves the adapter's own layout in place.
     */
    @FragmentArg protected Integer itemLayout;
    /**
     * These defaults hold only when no matching fragment argument was supplied; setup replaces a
     * null sort, or one with no sort value, by TITLE on first run.
     */
    @FragmentArg protected SortOptions sortOptions = SortOptions.YEAR;
    @FragmentArg protected FilterOptions filterOptions = FilterOptions.DEFAULT;
    /**
     * Chooses the data source for the whole fragment: getProvider, the change handlers, the
     * category source and the click event all branch on it.
     */
    @FragmentArg boolean showSeries;

    private GridLayoutManager layoutManager;
    private static final String TAG_CATEGORIES = "categories_tag";
    /**
     * Kept so setup and onResume can ask the child to load and recentre its categories.
     */
    protected CategoryFragment categoryFragment;

    /**
     * Every provider call goes through here, so the choice follows showSeries at the moment of the
     * call.
     */
    private ProductProvider getProvider() {
        return showSeries ? seriesManager: productsManager;
    }

    /**
     * Each change event refreshes the screen only when it comes from the provider currently shown,
     * so a movie change does not redraw a series catalog and vice versa.
     */
    @Subscribe
    public void onMoviesChanged(ProductsManager.Changed event) {
        if (!showSeries)
            update();
    }

    @Subscribe
    public void onSeriesChanged(SeriesManager.Changed event) {
        if (showSeries)
            update();
    }

    /**
     * While loading, the empty notice is hidden so the two never show together; once loading ends,
     * the notice shows only when the provider holds zero products. The adapter is redrawn in every
     * case, and the filter bar follows the login state, which onEvent feeds back in on each login
     * change.
     */
    protected void update() {

        parentLock.setVisibility(getProvider().isParentLock() ? View.VISIBLE : View.GONE);
        if (getProvider().isLoadingNew()) {
            noElements.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
            if (getProvider().countProducts() == 0) {
                noElements.setVisibility(View.VISIBLE);
            } else
                noElements.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
        if (loginManager.isLoggedIn())
            filterView.setVisibility(View.VISIBLE);
        else
            filterView.setVisibility(View.GONE);

    }

    @Subscribe
    public void onEvent(MmLoginManager.StateChanged event) {
        update();
    }

    @AfterViews
    protected void setup() {

        // toolbar stays null when the layout has no view with that id, and then all toolbar setup
        // is skipped.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
            View logo = toolbar.findViewById(R.id.logo);
            if (logo != null) {
                logo.setVisibility(View.GONE);
            }

            toolbar.setTitle(R.string.movies);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().onBackPressed();
                }
            });
        }

        if (itemLayout != null) {
            adapter.setItemLayoutId(itemLayout);
        }

        recyclerView.setHasFixedSize(true);
        // Starts with three columns; the real count is set once the width is known.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // The RecyclerView has no width until it is laid out, so the column count and the adapter
        // are set in a posted task. Example: a width of 1080 px and a cell of 300 px give 3.6,
        // cast to 3; a width of 720 px gives 2, which the floor raises to 3.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The task can run after onDestroyView, when the subclass has already nulled
                // recyclerView.
                if (recyclerView == null)
                    return;
                int screenWidth = recyclerView.getWidth();
                Timber.i("Screen W="+screenWidth + ", cell W=" + productWidth + ", cols=" + screenWidth/productWidth);
                int spanCount = (int)(screenWidth/productWidth);
                spanCount = spanCount < 3 ? 3 : spanCount;

                layoutManager.setSpanCount(spanCount);
                // The adapter is attached only after the span count is set, so the first layout
                // uses the final column count.
                recyclerView.setAdapter(adapter);
            }
        });

        adapter.setProductClickListener(this);

        // Looking the child up by tag reuses the one the child manager already holds, for example
        // after the view is recreated, instead of adding a second copy into the categories
        // container.
        categoryFragment = (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);
        if (categoryFragment == null) {
            categoryFragment = CategoryFragment_.builder().source(showSeries ? CategoryFragment.Source.Series : CategoryFragment.Source.Vod).build();
            getChildFragmentManager().beginTransaction().add(R.id.categories, categoryFragment, TAG_CATEGORIES).commit();
        }

        // The filter view reads and flips both flags directly on the active provider, so its state
        // is whatever that provider holds.
        filterView.setSelectionChangedListener(new FilterView.SelectionChangedListener() {
            @Trace
            @Override
            public void toggleFavourite() {
                getProvider().setFavoriteFilter(!getProvider().isFilterFavorite());
            }

            @Trace
            @Override
            public void toggleAvailable() {
                getProvider().setAvailableFilter(!getProvider().isFilterAvailable());
            }

            @Override
            public boolean getFavourite() {
                return getProvider().isFilterFavorite();
            }

            @Override
            public boolean getAvailable() {
                return getProvider().isFilterAvailable();
            }
        });

        // Sort and filter arguments are pushed into the provider and a reload is started only when
        // isFirstRun() is true; later view creations keep the provider's current state.
        if (isFirstRun()) {
            // Falls back to TITLE when the argument is null or carries no sort value.
            if (sortOptions == null || sortOptions.getSort() == null) {
                sortOptions = SortOptions.TITLE;
            }
            sortView.select(sortOptions, false);
            getProvider().setSortOptions(sortOptions);
            getProvider().setFilters(filterOptions);
            log("first run - reload");
            getProvider().reload();
        }

        // Attached after the first-run select, so that initial selection cannot reach this
        // listener; each later choice sets the sort and reloads.
        sortView.setSelectionChangedListener(new SortView.SelectionChangedListener() {
            @Override
            public void selectionChanged(SortOptions newOptions) {
                log("sortOptions changed " + newOptions);
                getProvider().setSortOptions(newOptions);
                getProvider().reload();
            }
        });

        // If the child has not run its own setup yet, its provider is still null and both calls
        // return at once.
        categoryFragment.loadIfNeeded();
        categoryFragment.centerSelectedCategory();
    }

    private void log(String msg) {
        Timber.i("CATFR " + msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus registration lasts from onResume to onPause, so update here catches up on changes
        // made while the fragment was paused.
        bus.register(this);
        update();
        categoryFragment.loadIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter while recyclerView is still set; the subclass nulls the view fields
        // only after this method returns.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void productClicked(Product product) {
        if (showSeries) {
            bus.post(new CatalogProductSelectedEvent(product.getId(), false, product.getCover()));
        } else {
            bus.post(new CatalogProductSelectedEvent(product.getId(), true, product.getCover()));
        }
    }
    //
    // FRAGMENT DATA PROVIDER
    //

    @Override
    public Product get(int position) {
        return getProvider().getProduct(position);
    }

    @Override
    public int size() {
        return getProvider().countProducts();
    }
}
