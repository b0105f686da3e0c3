/*
 * Shows the current banners as swipeable pages, with a circle indicator under the pager. setup
 * attaches a FragmentStatePagerAdapter and the indicator to the pager, and on first run asks
 * BannersManager to reload. While resumed, the fragment listens on the event bus for
 * BannersManager.Changed and then refreshes: the indicator is hidden when there are no banners,
 * and the adapter rebuilds its pages. Each page is a NewsItemFragment given the banner's tablet or
 * phone image URL, plus its app URL.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import me.relex.circleindicator.CircleIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BannersManager;
import pl.prilatro.obvolor.portal.models.Banner;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EFragment(R.layout.fragment_news)
public class NewsFragment extends BaseFragment {

    @ViewById
    protected ViewPager pager;

    @ViewById
    protected View bannersContainer;

    @ViewById
    protected CircleIndicator indicator;

    @Bean
    protected BannersManager bannersManager;

    @Bean
    protected EventBus bus;

    private SectionsPagerAdapter adapter;
    private boolean isTablet;

    @AfterViews
    protected void setup() {
        // Read once per view setup, and getItem uses this cached flag, so every page picks the
        // same image variant.
        isTablet = getMainActivity().isTablet();

        adapter = new SectionsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

        // Only when isFirstRun() is true; later setups reuse whatever banners the manager already
        // holds.
        if (isFirstRun()) {
            bannersManager.reload();
        }
    }

    private void log(String message) {
        Timber.i("NEWSFR: " + message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events arrive only while resumed; the update()
        // call then picks up changes made while paused.
        bus.register(this);
        update();
    }

    private void update() {
        // GONE rather than INVISIBLE, so the indicator takes no space when the banner list is
        // empty.
        indicator.setVisibility(bannersManager.hasBanners() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(BannersManager.Changed e) {
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks only for positions from 0 to getCount()-1, so the banner exists for
            // each request.
            Banner banner = bannersManager.getBanner(position);
            return NewsItemFragment_.builder()
                    .url(isTablet ? banner.getTabletUrl() : banner.getPhoneUrl())
                    .appUrl(banner.getAppUrl())
                    .build();
        }

        @Override
        public int getCount() {
            return bannersManager.getCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return bannersManager.getBanner(position).getName();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so a replaced
            // banner at an unchanged position still shows its new image.
            return POSITION_NONE;
        }
    }
}
