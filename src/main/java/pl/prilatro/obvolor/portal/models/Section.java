/*
 * Groups products under a named section with an optional app URL. countProducts reads a null
 * product list as zero. hasMobileUrl is true only when urlApp is neither null nor empty, as
 * TextUtils.isEmpty defines it.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import java.util.List;

public class Section {
    int id;
    String name;
    List<Product> products;
    private String urlApp;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    public String getUrlApp() {
        return urlApp;
    }

    public int countProducts() {
        return products == null ? 0 : products.size();
    }

    public boolean hasMobileUrl() {
        return !TextUtils.isEmpty(urlApp);
    }
}
