/*
 * Singleton that supplies the main sections from the REST API to BaseSectionsProvider and posts a
 * Changed event whenever that base class reports a change.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Section;

@EBean(scope = EBean.Scope.Singleton)
public class SectionsProvider extends BaseSectionsProvider {

    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    public class Changed {
    }

    @Override
    protected List<Section> getSectionsInBkg() {
       return client.getApi().getMainSections();
    }
}
