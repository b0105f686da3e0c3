/*
 * Read-only access, per tab id, to recommendation counts, items and loading state.
 */
package pl.prilatro.obvolor.portal.managers;

import pl.prilatro.obvolor.portal.models.Product;

public interface RecommendationProvider {
    int getCount(int tabId);

    Product getRecommendation(int tabId, int position);

    boolean isLoading(int tabId);

    boolean isLoaded(int tabId);
}
