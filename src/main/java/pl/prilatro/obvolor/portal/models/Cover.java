/*
 * Wraps one image link; the other models read the first cover of a list through getMainUrl.
 */
package pl.prilatro.obvolor.portal.models;

public class Cover {
    String mainUrl;

    public Cover(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public String getMainUrl() {
        return mainUrl;
    }
}
