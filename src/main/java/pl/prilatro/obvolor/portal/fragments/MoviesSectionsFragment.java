/*
 * Home-style sections screen whose content comes from MoviesSectionsProvider; each Changed event
 * and each update first reloads the provider if it is marked dirty, then runs the shared section
 * rendering.
 */
package pl.prilatro.obvolor.portal.fragments;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MoviesSectionsProvider;

@EFragment(R.layout.fragment_home)
public class MoviesSectionsFragment extends BaseSectionsFragment implements Activable {
    @Bean
    protected MoviesSectionsProvider provider;

    @Override
    public MoviesSectionsProvider getProvider() {
        return provider;
    }

    @Subscribe
    public void onSectionsLoadChange(MoviesSectionsProvider.Changed event) {
        update();
    }

    @Override
    protected void update() {
        // The reload is requested before super.update() so the base rendering works with the
        // provider's latest state.
        provider.reloadIfDirty();
        super.update();
    }

    @Override
    public void activate() {
        super.activate();
        log("axc activated");
    }
}
