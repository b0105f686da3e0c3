/*
 * Wraps a single promotion code string, fixed at construction.
 */
package pl.prilatro.obvolor.portal.models;

public class PromotionCode {

    private final String code;

    public PromotionCode(String code) {
        this.code = code;
    }
}
