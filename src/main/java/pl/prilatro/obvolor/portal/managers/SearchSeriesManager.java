/*
 * Singleton series search built on SearchManager. Its search step always returns an empty page
 * with a total of 0, so a reload ends Idle with no products and paging stops at once. Each state
 * change posts an Updated event on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.ArrayList;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.FilterOptions;

@EBean(scope = EBean.Scope.Singleton)
public class SearchSeriesManager extends SearchManager {

    private boolean parentLock;

    @Override
    public boolean isParentLock() {
        return parentLock;
    }

    /**
     * Reloads only when nothing is loaded and no first load is running; because search yields no
     * items, every such call starts another reload.
     */
    @Override
    public void reloadIfNeeded() {

        if (!isLoadingNew()
                && countProducts() == 0) {
            reload();
        }
    }

    @Override
    protected String getTag() {
        return "series search: ";
    }

    @Override
    public void setFilters(FilterOptions options) {
    }

    /**
     * Series search is not implemented yet; always returns an empty result.
     */
    @Override
    Result search(int firstProduct, int pageSize, String query) {


        return new Result(
                new ArrayList<>(),
                0
        );
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    /**
     * Carries no data; listeners read the manager again to get the current list and state.
     */
    public class Updated {
    }
}
