/*
 * Read-only view of each product's detail loading, looked up by id, plus cancel to drop an entry.
 */
package pl.prilatro.obvolor.portal.managers;

import pl.prilatro.obvolor.portal.models.ProductDetails;

public interface ProductDetailsProvider
{
    boolean isLoading(int id);

    ProductDetails getProductDetails(int id);

    boolean isLoaded(int id);

    boolean hasAdultProtectionError(int id);

    void cancel(int id);
}
