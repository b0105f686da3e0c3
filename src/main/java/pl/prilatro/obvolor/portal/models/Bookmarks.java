/*
 * Wraps a typed, titled list of products with their timestamps. size treats a missing item list as
 * empty, while get reads the list directly and needs a non-null list and a valid index.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;
import java.util.List;

public class Bookmarks {
    String type;
    String title;
    int id;

    List<ProductWrapper> items;

    public List<ProductWrapper> getItems() {
        return items;
    }

    public Product get(int index) {
        return items.get(index).product;
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * A non-static inner class, so every wrapper is tied to an enclosing Bookmarks instance.
     */
    public class ProductWrapper {

        Date modifiedAt, createdAt;

        Product product;

        public Product getProduct() {
            return product;
        }
    }
}
