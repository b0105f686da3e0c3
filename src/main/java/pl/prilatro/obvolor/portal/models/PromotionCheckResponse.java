/*
 * Carries a promotion's name and type together with the since and till dates it holds, all
 * read-only.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class PromotionCheckResponse {
    private String name;
    private String type;
    private Date since;
    private Date till;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Date getSince() {
        return since;
    }

    public Date getTill() {
        return till;
    }
}
