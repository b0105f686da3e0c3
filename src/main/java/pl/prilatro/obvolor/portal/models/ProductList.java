/*
 * Holds one list of products with its meta data, as a plain container whose toString prints both
 * parts.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class ProductList {
    Meta meta;
    List<Product> items;

    public Meta getMeta() {
        return meta;
    }

    public List<Product> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "ProductList(" +
                "meta=" + getMeta() +
                ", items=" + getItems() +
                ")";
    }
}
