/*
 * Singleton category provider for series. It loads categories through the API's VOD category call
 * and turns the base class's two notifications into SelectionChanged and Changed bus events.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Category;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
@SuppressWarnings("WeakerAccess")
public class SeriesCategoryProvider extends BaseCategoryProvider {

    @Override
    protected void notifySelectionChanged() {
        bus.post(new SelectionChanged());
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    public class SelectionChanged {
    }

    public class Changed {
    }

    @Override
    protected List<Category> loadCategories() {
        return client.getApi().loadVodCategories();
    }

    /**
     * Logs at info level with a "category: " prefix.
     */
    private void log(String message) {
        Timber.i("category: " + message);
    }


}
