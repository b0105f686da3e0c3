/*
 * Singleton section provider that fills the base provider's hooks: it fetches the kids sections
 * from the API and signals updates with its own Changed event type.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Section;

@EBean(scope = EBean.Scope.Singleton)
public class ProgramsSectionsProvider extends BaseSectionsProvider {
    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    @Override
    protected List<Section> getSectionsInBkg() {
        return client.getApi().getKidsSections();
    }

    public class Changed {

    }
}
