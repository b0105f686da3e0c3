/*
 * Hosts the search screen: a search field above a tab strip and a ViewPager holding three
 * SearchPageFragment pages, TV, catchup and VOD, in that order. Query text changes and page
 * changes are sent to the search manager for the current page, and the other managers are cleared.
 * Updated events from all four managers, handled between onResume and onPause, rewrite the tab
 * labels with the current page's result count. Child pages call onScrolled to hide the keyboard,
 * and closing the search view acts as a back press.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SearchCatchupManager;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.managers.SearchSeriesManager;
import pl.prilatro.obvolor.portal.managers.SearchVodManager;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.MaterialSearchView;

@EFragment(R.layout.search)
public class SearchPager extends BaseFragment {
    @ViewById
    protected ViewPager pager;
    @ViewById
    protected TabLayout tabLayout;
    @ViewById
    protected MaterialSearchView search;
    @FragmentArg
    protected StartPage startPage = StartPage.Vod;

    /**
     * Called by child pages on the first drag of each touch gesture.
     */
    public void onScrolled() {
        AndroidUtils.hideKeyboard(search);
    }

    public enum StartPage {
        Live,
        Catchup,
        Vod,
        Series
    }

    @Bean
    protected SearchVodManager searchVodManager;


    @Bean
    protected SearchCatchupManager searchCatchupManager;

    @Bean
    protected SearchEpgManager searchEpgManager;

    @Bean
    protected SearchSeriesManager searchSeriesManager;

    @AfterViews
    protected void setup() {
        // The adapter has to be set before setCurrentItem and setupWithViewPager, which both work
        // from it.
        pager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(startPage.ordinal());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages immediately re-runs the current query, with true, against the
                // manager of the page now shown.
                onQueryChanged(search.getQuery(), true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(pager);
        search.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view; results already
                // follow each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing passes false, while page changes pass true.
                onQueryChanged(newText, false);
                return true;
            }
        });
        search.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Closing the search view leaves the screen through the activity's back handling.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * These indices match the page order in SectionsPagerAdapter.getItem and the tab indices used
     * in updateTabs.
     */
    private static final int TAB_TV = 0;
    private static final int TAB_CATCHUP = 1;
    private static final int TAB_VOD = 2;

    /**
     * Gives the query only to the manager of the visible page and clears the other managers. A
     * position outside 0 to 2 fails the assertion, and the series manager is only ever cleared
     * here.
     */
    private void onQueryChanged(String query, boolean now) {
        switch (pager.getCurrentItem()) {
            case TAB_VOD:
                searchVodManager.setQuery(query, now);
                searchEpgManager.clear();
                searchSeriesManager.clear();
                searchCatchupManager.clear();
                break;
            case TAB_TV:
                searchEpgManager.setQuery(query, now);
                searchVodManager.clear();
                searchSeriesManager.clear();
                searchCatchupManager.clear();
                break;
            case TAB_CATCHUP:
                searchCatchupManager.setQuery(query, now);
                searchVodManager.clear();
                searchEpgManager.clear();
                searchSeriesManager.clear();
                break;
            default:
                Assert.fail("unknown page");
        }
    }

    @Bean
    EventBus bus;

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Showing the search view and refreshing the labels here restores the screen each time the
        // fragment returns to the foreground.
        search.showSearch();
        updateTabs();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
        // Focus is cleared on pause, paired with the showSearch call in onResume.
        search.clearFocus();
    }

    @Subscribe
    public void onMoviesChanged(SearchVodManager.Updated ev) {
        // Every manager's event refreshes the labels whichever page is visible, because updateTabs
        // itself picks the count for the current page.
        updateTabs();
    }

    @Subscribe
    public void onTvChanged(SearchEpgManager.Updated ev) {
        updateTabs();
    }

    @Subscribe
    public void onCatchupChanged(SearchCatchupManager.Updated ev) {
        updateTabs();
    }

    @Subscribe
    public void onSeriesChanged(SearchSeriesManager.Updated ev) {
        updateTabs();
    }

    private void updateTabs() {
        // First resets all three tab texts to plain labels, so a count left on a page that is no
        // longer current disappears. With an empty query no count is shown. Otherwise only the
        // current tab's label is formatted with its manager's total; for example, the VOD label is
        // filled with 12 when getTotalResults returns 12.
        tabLayout.getTabAt(0).setText(getString(R.string.search_page_tv));
        tabLayout.getTabAt(2).setText(getString(R.string.search_page_vod));
        tabLayout.getTabAt(1).setText(getString(R.string.search_page_catchup));
        if (TextUtils.isEmpty(search.getQuery())) {
            return;
        }
        switch (pager.getCurrentItem()) {
            case TAB_VOD: {
                tabLayout.getTabAt(2).setText(String.format(
                        getString(R.string.search_page_vod_with_number),
                        searchVodManager.getTotalResults())
                );
                break;
            }
            case TAB_TV: {
                tabLayout.getTabAt(0).setText(String.format(
                        getString(R.string.search_page_tv_with_number),
                        searchEpgManager.getTotalResults())
                );
                break;
            }
            case TAB_CATCHUP: {
                tabLayout.getTabAt(1).setText(String.format(
                        getString(R.string.search_page_catchup_with_number),
                        searchCatchupManager.getTotalResults())
                );
                break;
            }
            default:
                Assert.fail("unknown page");
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment yet, and each
     * page it builds carries its source argument.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return SearchPageFragment_.builder().source(SearchPageFragment.Source.Tv).build();
                case 1: return SearchPageFragment_.builder().source(SearchPageFragment.Source.Catchup).build();
                case 2: return SearchPageFragment_.builder().source(SearchPageFragment.Source.Movies).build();
            }
            throw new RuntimeException("unknown tab, position " + position);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are left empty here; updateTabs writes the tab text.
            return "";
        }
    }
}
