/*
 * Shows the user's favorites in a grid split into VOD, live-channel and series sections, and
 * serves as the data source and click handler for FavoritesAdapter. setup configures the toolbar
 * and grid and picks whether to reload, reload only if dirty, or leave the screen. update copies
 * the manager's products into three local lists, which the count, get and remove methods then
 * serve by index. The event bus is registered only from onResume to onPause, so login and
 * data-change events reach the fragment only while it is resumed. A StateChanged event rebuilds
 * the lists with update.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.FavoritesManager;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.FavoritesAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_remembered)
public class FavoritesFragment
        extends BaseFragment
        implements FavoritesAdapter.FavoritesDetailsProvider {
    @Bean protected ActionHelper actionHelper;
    @Bean protected EventBus bus;
    @Bean protected FavoritesManager favoritesManager;
    @Bean protected FavoritesAdapter favouritesAdapter;
    @Bean protected MmLoginManager loginManager;
    @Bean protected ToastUtils toastUtils;
    @DimensionRes(R.dimen.product_width) protected float productWidth;
    @ViewById protected RecyclerView favouritesRecyclerView;
    @ViewById protected View loading;
    /**
     * Saved and restored by the generated subclass, so a recreated fragment knows an earlier load
     * happened.
     */
    @InstanceState protected boolean loadedOnce;
    @ViewById protected Toolbar toolbar;

    /**
     * Rebuilt by update() from the manager, so a removal made here lasts only until the next
     * rebuild.
     */
    private final List<Product> vodList = Lists.newArrayList();
    private final List<Product> liveList = Lists.newArrayList();
    private final List<Product> seriesList = Lists.newArrayList();

    @AfterViews
    public void setup() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        toolbar.setTitle(R.string.remembered_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Three columns serve only as a starting value; the posted runnable below replaces them
        // once the width is known.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(favouritesAdapter.getSpanSizeLookup());

        // Posted so it runs after layout, when getWidth() returns the real width rather than 0.
        favouritesRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The generated subclass nulls this field in onDestroyView, so a runnable that
                // fires after the view is gone stops here.
                if (favouritesRecyclerView == null) {
                    return;
                }

                int width = favouritesRecyclerView.getWidth();
                Timber.i("Screen W=" + width
                                + ", cell W=" + productWidth
                                + ", cols=" + (float) width / productWidth
                );
                // Truncated to whole cells: a width of 1080 px with productWidth 300 gives 3.6, so
                // 3 columns; a width of 600 px gives 2, which the next check raises to 3.
                int columns = (int) ((float) width / productWidth);
                if (columns < 3) {
                    columns = 3;
                }
                layoutManager.setSpanCount(columns);
                // The adapter's span lookup needs the same maximum as the grid, so both get the
                // same column count.
                favouritesAdapter.setMaxSpan(columns);
                // The adapter is attached only here, after the span count is final, so no items
                // are laid out with the provisional 3 columns.
                favouritesRecyclerView.setAdapter(favouritesAdapter);
            }
        });


        favouritesAdapter.setDetailsProvider(this);
        favouritesRecyclerView.setLayoutManager(layoutManager);
        favouritesRecyclerView.setHasFixedSize(true);

        // A first run always forces a full reload and records it in loadedOnce. Later runs reload
        // only dirty data, and do so only if nothing was loaded yet or the user is still logged
        // in.
        if (isFirstRun()) {
            loadedOnce = true;
            favoritesManager.reload();
        } else if (!loadedOnce || loginManager.isLoggedIn()) {
            favoritesManager.reloadIfDirty();
        } else {
            // Loaded before but no longer logged in; go back
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(false);
    }

    @Subscribe
    public void onEvent(MmLoginManager.LoginStatusChanged event) {
        if (loginManager.isLoggedIn()) {
            favoritesManager.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before update() so a StateChanged event posted right after the refresh still
        // arrives.
        bus.register(this);

        update();
    }

    private void update() {
        // The spinner only reflects the manager's state at this moment; a later StateChanged event
        // calls update again to refresh it.
        loading.setVisibility(favoritesManager.isLoading() ? View.VISIBLE : View.GONE);

        vodList.clear();
        liveList.clear();
        seriesList.clear();

        // Each product goes into at most one list, checked in the order VOD, live, series;
        // products matching none of the three are not shown.
        for (int i = 0; i < favoritesManager.getCount(); i++) {
            if (favoritesManager.getProduct(i).isVod()) {
                vodList.add(favoritesManager.getProduct(i));
            } else if (favoritesManager.getProduct(i).isLive()) {
                liveList.add(favoritesManager.getProduct(i));
            } else if (favoritesManager.getProduct(i).isSerial()) {
                seriesList.add(favoritesManager.getProduct(i));
            }
        }

        // The adapter reads the new lists back through the count and get methods below.
        favouritesAdapter.update();
    }

    @Override
    public void onPause() {
        super.onPause();

        bus.unregister(this);
    }

    @Override
    public int countLive() {
        return liveList.size();
    }

    @Override
    public int countVod() {
        return vodList.size();
    }

    @Override
    public int countSeries() {
        return seriesList.size();
    }

    @Override
    public Product getVod(int i) {
        return vodList.get(i);
    }

    @Override
    public Product getSeries(int i) {
        return seriesList.get(i);
    }

    @Override
    public Epg getLive(int i) {
        // Live favorites are stored as Products, so an Epg is built on request from the active
        // flag, id, title and images.
        Product fav = liveList.get(i);
        return Epg.builder()
                .active(fav.isActive())
                .id(fav.getId())
                .title(fav.getTitle())
                .logos(fav.getImages())
                .build();
    }

    @Override
    public void onVodClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public void onLiveClicked(Epg epg) {
        getMainActivity().showTvChannel(epg.getId());
    }

    @Override
    public void onSeriesClicked(Product product) {
        actionHelper.onClicked(product);
    }

    @Override
    public void removeSeries(Product product, int idx) {
        // idx must be the item's position in seriesList as the adapter last saw it; the local list
        // shrinks at once, before the manager unfavorites the product.
        seriesList.remove(idx);

        favoritesManager.unfavorite(product.getId());
    }

    @Override
    public void removeVod(Product product, int idx) {
        vodList.remove(idx);

        favoritesManager.unfavorite(product.getId());
    }

    @Override
    public void removeChannel(final Epg product) {
        // Epg carries no list position, so the channel is found by id. It must be present in
        // liveList, because indexOf returns -1 when nothing matches.
        int idx = Iterables.indexOf(liveList, new Predicate<Product>() {
            @Override
            public boolean apply(@Nullable Product input) {
                return input.getId() == product.getId();
            }
        });
        liveList.remove(idx);

        favoritesManager.unfavorite(product.getId());
    }

    @Subscribe
    public void onDataChanged(FavoritesManager.StateChanged event) {
        update();
    }
}
