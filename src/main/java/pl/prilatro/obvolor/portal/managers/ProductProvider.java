/*
 * Describes a paged, filterable product list. Callers reload or reset it, page through it with
 * loadMore, read items by position below countProducts, and change the sorting and the favorite,
 * availability or full filter options.
 */
package pl.prilatro.obvolor.portal.managers;

import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.SortOptions;

public interface ProductProvider
{
    void reloadIfNeeded();

    void reload();

    boolean isIdle();

    int countProducts();

    Product getProduct(int position);

    boolean isFilterFavorite();

    boolean isFilterAvailable();

    boolean isParentLock();

    boolean isLoadingNew();

    void setSortOptions(SortOptions sortOptions);

    void setFavoriteFilter(boolean favoriteFilter);

    void setAvailableFilter(boolean availableFilter);

    void clearFilters();

    void setFilters(FilterOptions filterOptions);

    void reset();

    void loadMore();
}
