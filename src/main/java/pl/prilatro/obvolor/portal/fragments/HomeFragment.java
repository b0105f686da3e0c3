package pl.prilatro.obvolor.portal.fragments;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SectionsProvider;

/**
 * Main home screen built from the sections supplied by SectionsProvider, using the fragment_home
 * layout. MainActivity shows it over the pager and activates it.
 */
@EFragment(R.layout.fragment_home)
public class HomeFragment extends BaseSectionsFragment implements Activable {

    @Bean
    protected SectionsProvider sectionsProvider;

    @Override
    public SectionsProvider getProvider() {
        return sectionsProvider;
    }

    /**
     * Redraws whenever SectionsProvider posts Changed.
     */
    @Subscribe
    public void onSectionsLoadChange(SectionsProvider.Changed event) {
        update();
    }
}
