/*
 * Singleton search over VOD products. Each page comes from the REST client's product search with
 * offset, page size and query, and the server's total count becomes totalResults on a first load.
 * Each state change posts an Updated event on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.ProductList;

@EBean(scope = EBean.Scope.Singleton)
public class SearchVodManager extends SearchManager {

    private boolean parentLock;

    @Override
    public boolean isParentLock() {
        return parentLock;
    }

    /**
     * Does nothing, so callers load data with reload or setQuery instead.
     */
    @Override
    public void reloadIfNeeded() {

    }

    @Override
    protected String getTag() {
        return "vod search: ";
    }

    @Override
    public void setFilters(FilterOptions options) {
    }

    /**
     * Runs on the background thread from load; a page with no items sets lastElementsCount to 0
     * and stops further paging.
     */
    @Override
    Result search(int firstProduct, int pageSize, String query) {
        ProductList list = client.getApi().searchProducts(firstProduct, pageSize, query);
        return new Result(
                list.getItems(),
                list.getMeta().getTotalCount()
        );
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }


    @Override
    public void clearFilters() {
    }

    /**
     * Carries no data; subscribers query the manager for the list and state.
     */
    public class Updated {
    }
}
