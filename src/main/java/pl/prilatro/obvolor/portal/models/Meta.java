package pl.prilatro.obvolor.portal.models;

/**
 * Paging metadata of a list page.
 */
public class Meta {
    int totalCount;

    public int getTotalCount() {
        return totalCount;
    }
}
