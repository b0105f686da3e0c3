/*
 * Shows one tab of search results in a RecyclerView, chosen by the source argument: TV and catchup
 * results as a vertical list, movies and series as a grid. Row data is read on demand from the
 * search manager that matches the source, through the listener callbacks get, size and
 * getEpgProduct. Updated events from that manager arrive only between onResume and onPause, and
 * each one refreshes the loading indicator and the adapter. Clicks go to the main activity or the
 * action helper, the first drag on the list asks the parent SearchPager to hide the keyboard, and
 * the manager is reset when the fragment is destroyed.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider;
import pl.prilatro.obvolor.portal.managers.ProductProvider;
import pl.prilatro.obvolor.portal.managers.SearchCatchupManager;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.managers.SearchSeriesManager;
import pl.prilatro.obvolor.portal.managers.SearchVodManager;
import pl.prilatro.obvolor.portal.models.EpgProduct;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.TvSearchResultsAdapter;
import pl.prilatro.obvolor.portal.views.adapters.TvSearchResultsAdapter_;

import timber.log.Timber;

@EFragment(R.layout.search_page)
public class SearchPageFragment extends BaseFragment implements CatalogAdapter.ProductClickListener, TvSearchResultsAdapter.ProductClickListener {
    @Bean
    protected LiveCategoryProvider liveCategoryProvider;
    @ViewById
    protected RecyclerView recyclerView;
    @ViewById
    protected View loading;
    @FragmentArg
    protected Source source;
    @DimensionRes(R.dimen.product_width)
    protected float productWidth;

    @Bean
    protected SearchVodManager searchVodManager;
    @Bean
    protected SearchCatchupManager searchCatchupManager;
    @Bean
    protected SearchEpgManager searchEpgManager;
    @Bean
    protected SearchSeriesManager searchSeriesManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected EpgProgramDetailsManager epgProgramDetailsManager;
    @Bean
    protected ActionHelper actionHelper;

    /**
     * Maps the source to the manager holding its results, and every data callback goes through
     * here. An unrecognised source throws instead of returning null.
     */
    private ProductProvider getProvider() {
        switch (source) {
            case Tv: return searchEpgManager;
            case Series: return searchSeriesManager;
            case Movies: return searchVodManager;
            case Catchup: return searchCatchupManager;
            default: throw new RuntimeException("unsupported source " + source);
        }
    }

    /**
     * Assigned in setup, which runs once the views are bound and so before onResume first calls
     * update.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Each of the four handlers ignores events from managers other than the one for this page's
     * source, so only the matching page refreshes.
     */
    @Subscribe
    public void onMoviesChanged(SearchVodManager.Updated ev) {
        if (source == Source.Movies)
            update();
    }

    @Subscribe
    public void onSeriesChanged(SearchSeriesManager.Updated ev) {
        if (source == Source.Series)
            update();
    }

    @Subscribe
    public void onCatchupChanged(SearchCatchupManager.Updated ev) {
        if (source == Source.Catchup)
            update();
    }

    @Subscribe
    public void onTvChanged(SearchEpgManager.Updated ev) {
        if (source == Source.Tv)
            update();
    }

    /**
     * Shows the loading view while the provider reports new results loading. In every case it then
     * rebinds all rows, because the adapters read counts and items straight from the provider
     * through this fragment.
     */
    private void update() {
        if (getProvider().isLoadingNew()) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        switch (source) {
            case Catchup:
            case Tv:
                // TV and catchup share the list adapter, and this fragment is its click listener,
                // whose interface also supplies items through getEpgProduct.
                TvSearchResultsAdapter tvAdapter = TvSearchResultsAdapter_.getInstance_(getActivity());
                this.adapter = tvAdapter;
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                tvAdapter.setProductClickListener(this);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(this.adapter);
                break;
            case Movies:
            case Series:
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
                CatalogAdapter catalogAdapter = CatalogAdapter_.getInstance_(getActivity());
                adapter = catalogAdapter;
                // The column count depends on the measured width, which is known only after
                // layout, so it is computed in a posted runnable. The adapter is attached there
                // too, so the grid is not filled while it still has the initial span count of 3.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be destroyed before the runnable runs, and onDestroyView in
                        // SearchPageFragment_ sets this field to null.
                        if (recyclerView == null) return;
                        int width = recyclerView.getWidth();
                        Timber.i("Screen W=" + width + ", cell W=" + productWidth + ", cols=" + (width/productWidth));
                        // as many columns as fit into the measured width, at least 3
                        int columns = (int) (width / productWidth);
                        // With productWidth 300, a width of 1080 gives 3.6, which is cut to 3, and
                        // 1500 gives 5; a width of 600 gives 2, which is raised to 3 here.
                        if (columns < 3) columns = 3;
                        gridLayoutManager.setSpanCount(columns);
                        recyclerView.setAdapter(adapter);
                    }
                });
                recyclerView.setLayoutManager(gridLayoutManager);
                catalogAdapter.setProductClickListener(this);
                break;
            default:
                throw new RuntimeException("no layout manager for" + source);
        }
        // Calls onScrolled on the parent pager once per drag: executed is set on the first MOVE
        // and cleared by any other action, such as DOWN or UP. Returning false leaves the event to
        // the RecyclerView, so scrolling still works.
        recyclerView .setOnTouchListener(new View.OnTouchListener() {
            boolean executed;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && !executed) {
                    getSearchPager().onScrolled();
                    executed = true;
                } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    executed = false;
                }
                return false;
            }
        });
    }

    /**
     * This fragment must be a child of a SearchPager, as SectionsPagerAdapter makes it, for this
     * cast to succeed.
     */
    private SearchPager getSearchPager() {
        return (SearchPager)getParentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events missed while paused are made
        // up for by the update call that follows.
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    /**
     * Passed as a Serializable fragment argument. SearchPager builds pages only for Tv, Catchup
     * and Movies.
     */
    public enum Source {
        Movies,
        Series,
        Tv,
        Catchup,
    }

    @Override
    public void productClicked(EpgProduct product) {
        Timber.i("Product clicked " + product);
        // Clears the live category selection, then opens program details with the channel id,
        // program id and start time taken from the EPG product.
        liveCategoryProvider.selectNone();
        getMainActivity().showTvProgramDetails(product.getLive().getId(), product.getId(), product.getSince());
    }

    @Override
    public EpgProduct getEpgProduct(int pos) {
        // Only Tv and Catchup pages serve EPG items; any other source throws.
        if (source == Source.Tv) {
            return searchEpgManager.getProduct(pos);
        } else if (source == Source.Catchup) {
            return searchCatchupManager.getProduct(pos);
        } else {
            throw new RuntimeException("unsupported mode");
        }
    }

    @Override
    public void productClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public Product get(int pos) {
        // The catalog callbacks read directly from the current provider, so items and counts
        // always reflect the manager's present state.
        return getProvider().getProduct(pos);
    }

    @Override
    public int size() {
        return getProvider().countProducts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls reset on this source's manager when the fragment itself is destroyed, not when
        // only its view is torn down.
        getProvider().reset();
    }
}
