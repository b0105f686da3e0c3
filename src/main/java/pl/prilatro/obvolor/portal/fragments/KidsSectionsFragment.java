/*
 * Home-layout section list fed by ProgramsSectionsProvider: it redraws when that provider
 * announces a change and opens a section's app URL when its more action is picked.
 */
package pl.prilatro.obvolor.portal.fragments;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BaseSectionsProvider;
import pl.prilatro.obvolor.portal.managers.ProgramsSectionsProvider;

@EFragment(R.layout.fragment_home)
public class KidsSectionsFragment extends BaseSectionsFragment implements Activable {

    @Bean
    protected ProgramsSectionsProvider sectionsProvider;


    @Override
    public BaseSectionsProvider getProvider() {
        return sectionsProvider;
    }

    @Subscribe
    public void onSectionsLoadChange(ProgramsSectionsProvider.Changed event) {
        update();
    }

    @Override
    public void moreClicked(int sectionId) {
        // Ids the provider does not know are ignored, so getSectionById is only reached for an
        // existing section.
        if(!getProvider().hasSectionWithId(sectionId))
            return;
        actionHelper.follow(getProvider().getSectionById(sectionId).getUrlApp(), true);
    }
}
