/*
 * Adapts the shared category provider to VOD. It supplies the API's VOD category list and posts
 * its own Changed and SelectionChanged types on the bus, so listeners can tell VOD events apart
 * from other categories.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Category;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class VodCategoryProvider extends BaseCategoryProvider {

    @Override
    protected void notifySelectionChanged() {
        bus.post(new SelectionChanged());
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    @Override
    protected List<Category> loadCategories() {
        // Called by the base class to fetch the list from the server.
        return client.getApi().loadVodCategories();
    }

    private void log(String string) {
        Timber.i("category: " + string);
    }

    public class SelectionChanged {
    }

    public class Changed {}


}
