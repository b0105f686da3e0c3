/*
 * Shows series products in a grid, with a child category strip and a toolbar back arrow. Product
 * data comes from seriesManager through getProvider(); the CatalogAdapter pulls items through this
 * fragment's get and size callbacks, and clicks are forwarded to ActionHelper. While resumed, the
 * fragment listens on the event bus for SeriesManager.Changed and then refreshes the loading
 * indicator and the adapter. setup() needs the injected beans and bound views in place before it
 * runs.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ProductProvider;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.managers.SeriesManager;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_series)
public class SeriesFragment
        extends BaseFragment
        implements CatalogAdapter.ProductClickListener {

    @ViewById
    protected View loading;

    @Bean
    protected SeriesManager seriesManager;

    @Bean
    protected SeriesDetailsManager seriesDetailsManager;

    @Bean
    protected CatalogAdapter adapter;

    @Bean
    protected EventBus bus;

    @Bean
    protected ActionHelper actionHelper;

    @Bean
    protected ToastUtils toastUtils;

    @DimensionRes(R.dimen.product_width)
    protected float productWidth;

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected RecyclerView recyclerView;
    private CategoryFragment categoryFragment;
    private GridLayoutManager layoutManager;
    private static final String TAG_CATEGORIES = "series_categories_tag";


    /**
     * Every product read and the loading check go through this single indirection, so swapping the
     * source means changing only this return.
     */
    private ProductProvider getProvider() {
        return seriesManager;
    }

    @Subscribe
    public void onSeriesChanged(SeriesManager.Changed changed) {
        update();
    }

    private void update() {
        // The spinner shows only while the provider reports a fresh load in progress; otherwise it
        // is removed from layout with GONE.
        if (getProvider().isLoadingNew())
            loading.setVisibility(View.VISIBLE);
        else
            loading.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        // Three columns is a placeholder, since the real width is unknown until the view has been
        // laid out.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // column count depends on the measured width, so it is set once the view is laid out
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after onDestroyView has nulled recyclerView, so it
                // stops instead of dereferencing null.
                if (recyclerView == null) return;
                int screenW = recyclerView.getWidth();
                float columns = (float) screenW / productWidth;
                Timber.i("Screen W=" + screenW + ", cell W=" + productWidth + ", cols=" + columns);
                // Integer truncation of width over cell width; for example 1080 px over a 300 px
                // cell gives 3.6, so 3 columns, while 720 px gives 2.4, which the floor below
                // raises to 3.
                int spanCount = (int) (screenW / productWidth);
                if (spanCount < 3)
                    spanCount = 3;
                layoutManager.setSpanCount(spanCount);
                // The adapter is attached only after the span count is set, so the first real
                // layout already uses the final column count.
                recyclerView.setAdapter(adapter);
            }
        });

        adapter.setProductClickListener(this);
        // After recreation the child fragment manager may already hold the category fragment under
        // this tag; reusing it avoids adding a second copy.
        categoryFragment = (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);
        if (categoryFragment == null) {
            categoryFragment = CategoryFragment_.builder().source(CategoryFragment.Source.Series).build();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.categories, categoryFragment, TAG_CATEGORIES)
                    .commit();
        }


        toolbar.setTitle(R.string.series);
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The provider reload and category centring run only when isFirstRun() returns true, not
        // on every setup call.
        if (isFirstRun()) {
            getProvider().reloadIfNeeded();
            categoryFragment.centerSelectedCategory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps events away from a paused screen;
        // the update() call then picks up any change missed while paused.
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void productClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public Product get(int position) {
        return getProvider().getProduct(position);
    }

    @Override
    public int size() {
        return getProvider().countProducts();
    }


}
