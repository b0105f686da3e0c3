/*
 * Shows the offline seasons and episodes of one downloaded product in two child fragments, a
 * seasons list and an episodes list, under a toolbar with a back arrow and an edit toggle. setup
 * builds both children for serialId and puts them into their frames. onResume registers on the
 * bus, tries to scroll to the pending episodeId and sets the title from the offline details, or
 * removes the fragment if those details are gone. Manager events retry the scroll or close the
 * pager when its product is removed. currentSeasonId is exposed through getCurrentSeasonId and is
 * set either by showSeason or by a successful scroll.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EFragment(R.layout.seasons_pager_offline)
public class SeasonsPagerOffline extends BaseFragment {
	@Bean
	protected OfflineModeManager offlineModeManager;
    @Bean
    protected RestClient client;
	@Bean
	protected EventBus bus;

    @ViewById
	protected View loading;

	@ViewById
	protected Toolbar toolbar;

	/**
	 * A one-shot scroll target: null means nothing is left to scroll to. It is cleared after a
	 * successful scroll and kept in saved state, so a recreated fragment does not scroll again.
	 */
	@InstanceState
	@FragmentArg
	protected Integer episodeId;

	@FragmentArg
	protected int serialId;

	private ProductDetails productDetails;

	private SeasonsListOffline seasonsList;
	private EpisodesListOffline episodesList;
	int currentSeasonId;

	public int getCurrentSeasonId() {
        return currentSeasonId;
	}

	/**
	 * Returns without change while episodeId is null, while the manager is loading, or when
	 * indexOfEpisode gives a negative season or episode index. Only success clears episodeId, so
	 * later calls retry until the scroll lands. For example, a pair (2, 5) sets currentSeasonId to
	 * the id of the season at index 2, scrolls the seasons list with both indexes and the episodes
	 * list to index 5.
	 */
	private void scrollToEpisode() {
		if (episodeId == null) {
			log(" scrollToEpisode - no product");
			return;
		}
		// sanity check
		if (offlineModeManager.isLoading()) {
			log(" scrollToEpisode - loading");
			return;
		}
		log("scrollToEpisode " + serialId + " " + episodeId);
		final Pair<Integer, Integer> position = offlineModeManager
				.indexOfEpisode(serialId, episodeId);
		if (position.first < 0 || position.second < 0) {
			log(" scrollToEpisode - no position " + position);
			return;
		}
		log(" scrollToEpisode - scroll to " + position);
		currentSeasonId=offlineModeManager.getDetailsById(serialId).getSeason(position.first).getId();
		seasonsList.scrollToPosition(position.first, position.second);
		episodesList.scrollToEpisode(position.second);
		episodeId = null;
	}

	/**
	 * The toolbar block is skipped when the layout has no toolbar. The edit item flips the
	 * episodes list's editable mode and relies on episodesList being assigned later in this
	 * method. Both children go into one transaction for the same serialId.
	 */
	@AfterViews
    protected void setup() {
		if (toolbar != null) {
			toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			toolbar.inflateMenu(R.menu.edit);
			toolbar.getMenu().findItem(R.id.menu_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					episodesList.setEditable(!episodesList.isEditable());
					return true;
				}
			});
		}

        seasonsList = SeasonsListOffline_.builder()
                .productId(serialId)
                .build();
		episodesList = EpisodesListOffline_.builder()
				.productId(serialId)
				.build();


		getChildFragmentManager().beginTransaction()
				.replace(R.id.seasons_frame, seasonsList)
				.replace(R.id.episodes_frame, episodesList)
				.commit();
    }

    private void log(String s) {
        Timber.i("SEAPGR " + s);
    }

    /**
     * Stores the chosen season id before asking the episodes list to refresh, so setup must
     * already have created episodesList.
     */
    public void showSeason(int currentSeasonId) {
        this.currentSeasonId = currentSeasonId;
        episodesList.update();
    }

    public void showSeasons(){
    }

    /**
     * The scroll attempt runs before the details lookup. When the details are missing, the
     * fragment removes itself and the title is left unset.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        scrollToEpisode();

				productDetails = offlineModeManager.getDetailsById(serialId);
				if (productDetails == null){
					removeSelf();
					return;
				}
        if (toolbar != null)
            toolbar.setTitle(productDetails.getTitle());
    }

    private void update(){
    }

    /**
     * The pending scroll is retried on every state change, for any product, because the manager
     * may have just finished loading. update runs only for this product.
     */
    @Subscribe
    public void onEvent(OfflineModeManager.ItemStateChanged e) {
				if (serialId == e.getProductId())
        	update();
        scrollToEpisode();
    }

	/**
	 * Pairs with the register in onResume, so bus events reach this fragment only while it is
	 * resumed.
	 */
	@Override
	public void onPause() {
		bus.unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onEvent(OfflineModeManager.ItemRemoved e) {
		// Removing this product from offline storage closes the pager.
		if (e.getProductId() == serialId) {
			removeSelf();
		}
	}
}
