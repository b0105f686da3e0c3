/*
 * Category provider for live content: it loads its list through the API's live-categories call and
 * posts its own SelectionChanged and Changed events, so subscribers can tell its updates apart. It
 * also holds sort and filter options that are meant to be read once and then cleared.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.List;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.SortOptions;

@EBean(scope = EBean.Scope.Singleton)
public class LiveCategoryProvider extends BaseCategoryProvider {
    private SortOptions sortOptions;
    private FilterOptions filterOptions;

    @Override
    public void reload() {
        super.reload();
    }

    /**
     * Stored until the next getAndClearSortOptions call; setting again before that overwrites the
     * earlier value.
     */
    public void setOneShotSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public void setOneShotFilterOptions(FilterOptions filterOptions) {
        this.filterOptions = filterOptions;
    }

    /**
     * Returns the pending value and resets it, so a second call returns null until new options are
     * set.
     */
    public SortOptions getAndClearSortOptions() {
        SortOptions so = sortOptions;
        sortOptions = null;
        return so;
    }

    public FilterOptions getAndClearFilterOptions() {
        FilterOptions f = filterOptions;
        filterOptions = null;
        return f;
    }

    /**
     * Empty marker events; subscribers react to the type alone. As inner classes, each one holds a
     * reference to this provider.
     */
    public class SelectionChanged {

    }

    public class Changed {

    }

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
        // Blocking network call; the subclass runs loadInBackground on a background thread.
        return client.getApi().loadLiveCategories();
    }
}
