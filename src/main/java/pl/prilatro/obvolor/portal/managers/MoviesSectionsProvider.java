/*
 * Supplies the VOD sections to BaseSectionsProvider by fetching them with getVodSections and
 * announces updates with this class's own Changed event.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Section;

@EBean(scope = EBean.Scope.Singleton)
public class MoviesSectionsProvider extends BaseSectionsProvider {

    public class Changed {

    }

    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    @Override
    protected List<Section> getSectionsInBkg() {
        return client.getApi().getVodSections();
    }
}
