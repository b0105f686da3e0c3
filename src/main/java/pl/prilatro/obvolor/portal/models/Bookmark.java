/*
 * Pairs a product id with an optional play position; the one-argument constructor leaves playTime
 * null, which means no position.
 */
package pl.prilatro.obvolor.portal.models;

public class Bookmark {
    private int productId;
    private Integer playTime;

    public Bookmark(int productId, Integer playTime) {
        this.productId = productId;
        this.playTime = playTime;
    }

    public Bookmark(int productId) {
        this.productId = productId;
    }
}
