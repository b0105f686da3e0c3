/*
 * Contract for a list of selectable categories: counting and reading by position, toggling by
 * code, lazy loading, and querying the current selection.
 */
package pl.prilatro.obvolor.portal.managers;

import pl.prilatro.obvolor.portal.models.Category;

public interface CategoryProvider {

    public int countCategories();

    public Category getCategory(int position);

    void toggleCategory(String code);

    void loadIfNeeded();

    boolean isSelected(Category category);

    String getSelectedCategory();

    int getSelectedCategoryIndex();

    boolean hasSelection();
}
