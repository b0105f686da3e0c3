/*
 * SearchManager for EPG search. search requests one page from the EPG search endpoint and returns
 * its items together with the total count. Changes are announced by posting an Updated event on
 * the bus. Filtering and reloadIfNeeded are no-ops here.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.EpgProduct;
import pl.prilatro.obvolor.portal.models.EpgProductList;
import pl.prilatro.obvolor.portal.models.FilterOptions;

@EBean(scope = EBean.Scope.Singleton)
public class SearchEpgManager extends SearchManager<EpgProduct> {

    public class Updated {
    }

    @Override
    public boolean isParentLock() {
        return parentLock;
    }

    private boolean parentLock;
    @Override
    public void reloadIfNeeded() { }

    @Override
    public void setFilters(FilterOptions filters) { }

    @Override
    public void clearFilters() { }

    @Override
    SearchManager<EpgProduct>.Result search(int limit, int offset, String query) {
        // limit, offset and query are passed through unchanged. The returned Result pairs this
        // page's items with the server's total count.
        EpgProductList section = client.getApi().searchEpg(limit, offset, query);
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
        return "epg search: ";
    }

    /**
     * Scans only the products loaded so far. An id that is not among them throws rather than
     * returning null.
     */
    public EpgProduct getProductById(int id) {
        for (EpgProduct product : products)
            if (id == product.getId())
                return product;

        throw new RuntimeException("No such product, id=" + id);
    }

}
