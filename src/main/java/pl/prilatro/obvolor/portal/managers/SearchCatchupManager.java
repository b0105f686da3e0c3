/*
 * SearchManager for catch-up search. search fetches one page from the catch-up search endpoint and
 * wraps its items and total count in a Result. notifyChanged announces changes by posting an
 * Updated event on the bus. The filter methods and reloadIfNeeded do nothing here.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.EpgProduct;
import pl.prilatro.obvolor.portal.models.EpgProductList;
import pl.prilatro.obvolor.portal.models.FilterOptions;

@EBean(scope = EBean.Scope.Singleton)
public class SearchCatchupManager extends SearchManager<EpgProduct> {

    public class Updated {
    }

    @Override
    public boolean isParentLock() {
        return parentLock;
    }

    private boolean parentLock;

    public void reloadIfNeeded() { }

    @Override
    public void setFilters(FilterOptions filters) { }

    @Override
    public void clearFilters() { }

    @Override
    SearchManager<EpgProduct>.Result search(int limit, int offset, String query) {
        // limit, offset and query go to the API unchanged. The page's items and the server's total
        // count are kept together in one Result.
        EpgProductList section = client.getApi().searchCatchup(limit, offset, query);
        return new Result(
            section
                .getEpgs()
                    .getItems(),
            section
                .getEpgs()
                    .getMeta()
                        .getTotalCount()
        );
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Updated());
    }

    @Override
    protected String getTag() {
        return "catchup search: ";
    }

    /**
     * Linear scan over the products already loaded. An id that has not been loaded throws instead
     * of returning null.
     */
    public EpgProduct getProductById(int id) {
        for (EpgProduct product : products)
            if (id == product.getId())
                return product;

        throw new RuntimeException("No such product, id=" + id);
    }

}
