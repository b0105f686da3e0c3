/*
 * Hosts a two-page ViewPager: page 0 lists the seasons and page 1 the episodes of the chosen
 * season. Both children get the product id from here, which reads it from the parent
 * ProductFragment. showSeason records the chosen season's id, slides to the episodes page and
 * refreshes it, and showSeasons slides back. Every page change asks ProductFragment to post a
 * seasons view update. getContentHeight reports the visible page's list height, and play and
 * showDetails pass episodes on to the main activity.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.models.Episode;
import pl.prilatro.obvolor.portal.network.RestClient;

import timber.log.Timber;

@EFragment(R.layout.seasons_pager)
public class SeasonsPager extends BaseFragment {

    @ViewById protected ViewPager pager;

    @Bean protected RestClient client;
    @Bean protected MmLoginManager loginManager;

    private SeasonsList seasonsList;
    private EpisodesList episodesList;

    /**
     * Id of the season last passed to showSeason, not a page position; it is 0 until a season is
     * chosen.
     */
    int currentSeason;

    public int getCurrentSeason() {
        return currentSeason;
    }

    protected int getProductId() {
        return ((ProductFragment) getParentFragment()).getProductId();
    }

    @AfterViews
    protected void setup() {

        pager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The visible page has changed, so the parent recomputes the height it gives this
                // pager.
                getProductFragment().postUpdateSeasonsView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private ProductFragment getProductFragment() {
        return (ProductFragment) getParentFragment();
    }

    public int getContentHeight() {

        log("pager=" + pager + ", seasonsList=" + seasonsList);

        // Until the view and the visible page's list exist, WRAP_CONTENT is returned instead of a
        // pixel height.
        if (pager == null)
            return ViewGroup.LayoutParams.WRAP_CONTENT;

        if (pager.getCurrentItem() == 0)
            if (seasonsList == null)
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                return seasonsList.getContentHeight();
        else
            if (episodesList == null)
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                return episodesList.getContentHeight();
    }

    private void log(String message) {
        Timber.i("SEAPGR " + message);
    }

    /**
     * episodesList must already have been built by the adapter's getItem, or the update call
     * fails.
     */
    public void showSeason(int id) {
        currentSeason = id;
        pager.setCurrentItem(1, true);
        episodesList.update();
    }

    public void showSeasons() {
        pager.setCurrentItem(0, true);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The children it creates are kept in fields so that getContentHeight and showSeason can
         * reach them. They are reused if the adapter asks for them again.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (seasonsList != null)
                        fragment = seasonsList;
                    else
                        fragment = seasonsList = SeasonsList_.builder().build();
                    break;
                case 1:
                    if (episodesList != null)
                        fragment = episodesList;
                    else
                        fragment = episodesList = EpisodesList_.builder().build();
                    break;
                default:
                    // getCount fixes the page count at 2, so any other position is an error.
                    throw new RuntimeException("unknown tab, position " + position);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles.
            return "";
        }
    }

    public void play(Episode episode) {

        // Users who are not logged in are sent to log in instead of to playback.
        if (loginManager.isLoggedIn())
            getMainActivity().playEpisode(episode.getId(), episode.getTitle(), getProductId());
        else getMainActivity().showLogIn();
    }

    public void showDetails(Episode episode) {

        getMainActivity().showVodDetails(episode.getId());
    }
}
