/*
 * Holds a list of categories fetched by a subclass loader and the slug of the selected one, where
 * the empty slug means no filter. Loading runs in the background, and update on the UI thread
 * rebuilds the list with an all-categories entry first. A selection by id that is not yet in the
 * list is remembered and applied when the next load finishes. Subclasses decide how to fetch and
 * how to announce list and selection changes.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public abstract class BaseCategoryProvider implements CategoryProvider {
  final List<Category> categories = Lists.newArrayList();

  @Bean protected EventBus bus;
  @Bean protected RestClient client;
  @Bean protected Strings strings;

  /**
   * Id waiting for a load to finish. update clears it whether or not the id is found, and a failed
   * load leaves it set.
   */
  Integer categoryToSelect;

  protected boolean loading;

  public boolean isLoading() {
    return loading;
  }

  private String selectedCategory = "";

  public String getSelectedCategory() {
    return selectedCategory;
  }

  public List<Category> getAllCategories() {
    return categories;
  }

  /**
   * Linear search by slug. After a load, the empty selection matches the leading all-categories
   * entry and returns 0; -1 means the slug is not in the list.
   */
  public int getSelectedCategoryIndex() {
    int index = 0;
    for (Category c : categories) {
      if (c.getSlug().equals(selectedCategory)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Choosing the current slug again clears it to the empty slug. Toggling while already empty
   * changes nothing and sends no notification.
   */
  public void toggleCategory(String slug) {
    if (selectedCategory.equals(slug)) {
      if (selectedCategory.equals("")) { // can't unselect if empty
        return;
      }
      selectedCategory = "";
    }
    else {
      selectedCategory = slug;
    }
    notifySelectionChanged();
  }

  public void selectCategory(String slug) {
    if (selectedCategory.equals(slug)) {
      return;
    }
    else {
      selectedCategory = slug;
    }
    notifySelectionChanged();
  }

  public int countCategories() {
    return categories.size();
  }

  public Category getCategory(int position) {
    return categories.get(position);
  }

  public void reload() {
    // A reload while one is in flight is ignored. A categoryToSelect stored meanwhile is applied
    // by the load already running.
    if (loading) return;
    loading = true;
    notifyChanged();
    loadInBackground();
  }

  /**
   * Clears only the list; the selected slug and any pending id stay.
   */
  public void reset() {
    categories.clear();
    notifyChanged();
  }

  public void loadIfNeeded() {
    if (countCategories() == 0) {
      reload();
    }
  }

  @Background protected void loadInBackground() {
    try {
      update(loadCategories());
    }
    catch (ApiException e) {
      onLoadError(e);
    }
  }

  @UiThread protected void onLoadError(ApiException e) {
    loading = false;
    notifyChanged();
  }

  @Override public boolean isSelected(Category c) {
    return selectedCategory.equals(c.getSlug());
  }

  @UiThread protected void update(List<Category> newCategories) {
    loading = false;
    categories.clear();

    // Entry with id -1 and an empty slug, so selectCategory(-1) finds it, and isSelected is true
    // for it when nothing else is chosen.
    categories.add(new Category(-1, strings.get(R.string.all_categories), ""));
    categories.addAll(newCategories);

    notifyChanged();

    if (categoryToSelect != null) {
      Category c = findById(categoryToSelect);
      categoryToSelect = null;

      if (c != null) {
        selectCategory(c.getSlug());
      }
    }
  }

  public boolean hasSelection() {
    return !categories.isEmpty();

  }

  public void selectNone() {
    selectCategory("");
  }

  public void selectCategory(Integer selectedId) {
    if (selectedId == null) {
      selectNone();
      return;
    }

    Category c = findById(selectedId);
    if (c != null) {
      selectCategory(c.getSlug());
    }
    else {

      // start downloading and wait for result
      categoryToSelect = selectedId;
      // The id is not in the list yet, so it is stored and a reload starts. update selects it if
      // the fresh list contains it.
      reload();
    }
  }


  @Nullable private Category findById(final int selectedId) {
    Optional<Category> first = Iterables.tryFind(categories, new Predicate<Category>() {

      @Override public boolean apply(@Nullable Category c) {
        if (c == null) return false;
        return c.getId() == selectedId;
      }
    });

    Category c = null;
    if (first.isPresent()) {
      c = first.get();
    }
    return c;
  }


  protected abstract List<Category> loadCategories();

  protected abstract void notifyChanged();

  protected abstract void notifySelectionChanged();

}
