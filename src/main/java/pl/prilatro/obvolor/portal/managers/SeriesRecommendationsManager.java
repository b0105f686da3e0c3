/*
 * Caches recommendations per series id and loads each set from the REST API on demand.
 * loadRecommendations stores a Loading placeholder, posts Changed and starts a background fetch.
 * The UI-thread callbacks then store the loaded set or drop the entry on error, posting Changed
 * each time. getCount and getRecommendation read the stored set.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.Recommendations;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class SeriesRecommendationsManager implements RecommendationProvider {

  @Bean EventBus bus;
  @Bean RestClient client;

  /**
   * An absent key means the set is neither loaded nor loading.
   */
  private final Map<Integer, ProductRecommendationsLoader> products = Maps.newHashMap();


  @Override public boolean isLoaded(final int productId) {
    if (!products.containsKey(productId)) {
      return false;
    }
    return products.get(productId).isLoaded();
  }

  /**
   * Either a Loading placeholder or a Loaded entry holding the fetched recommendations.
   */
  private class ProductRecommendationsLoader {

    public Recommendations getProductDetails() {
      return productDetails;
    }

    public ProductState getState() {
      return state;
    }

    private ProductState state;
    Recommendations productDetails;

    ProductRecommendationsLoader() {
      state = ProductState.Loading;
    }

    ProductRecommendationsLoader(Recommendations productDetails) {
      this.productDetails = productDetails;
      state = ProductState.Loaded;
    }

    public boolean isLoading() {
      return state == ProductState.Loading;
    }

    public boolean isLoaded() {
      return state == ProductState.Loaded;
    }


  }

  enum ProductState {
    Loading,
    Loaded
  }

  public class Changed {


    public int getId() {
      return id;
    }

    int id;
    public Changed(int id) {
      this.id = id;
    }

  }


  /**
   * An entry must exist for productId, otherwise the lookup yields null and this throws
   * NullPointerException. While the entry is Loading it returns null.
   */
  public Recommendations getRecommendations(int productId) {
    return products.get(productId).getProductDetails();
  }

  /**
   * Checks isLoaded first, so an absent or Loading entry counts as zero items.
   */
  @Override public int getCount(final int productId) {
    if (!isLoaded(productId)) {
      return 0;
    }
    return getRecommendations(productId).size();
  }

  /**
   * Call only when getCount is above zero and index is below it.
   */
  @Override public Product getRecommendation(final int productId, final int index) {
    return getRecommendations(productId).get(index);
  }

  @Override public boolean isLoading(int productId) {
    if (!products.containsKey(productId)) {
      return false;
    }
    return products.get(productId).isLoading();
  }

  /**
   * Ignores a repeat call while a fetch for the same id is pending. A Loaded entry is replaced and
   * fetched again.
   */
  @SupposeUiThread public void loadRecommendations(final int productId) {
    if (isLoading(productId)) {
      Timber.e("already loading product details, id " + productId);
      return;
    }
    products.put(productId, new ProductRecommendationsLoader());
    notifyChanged(productId);
    loadProductInBkg(productId);
  }

  /**
   * Only ApiException is caught here, and the result is stored under the requested id.
   */
  @Background void loadProductInBkg(int productId) {
    try {
      Recommendations details = client.getApi().getSeriesRecommendation(productId);
      updateProduct(productId, details);
    } catch (ApiException e) {
      onLoadError(productId, e);
    }
  }

  /**
   * The error is not shown to the user; the entry is removed so a later loadRecommendations can
   * try again.
   */
  @UiThread void onLoadError(final int productId, final ApiException e) {
    products.remove(productId);
    notifyChanged(productId);
  }

  @UiThread void updateProduct(final int productId, final Recommendations recommendations) {
    products.put(productId, new ProductRecommendationsLoader(recommendations));
    notifyChanged(productId);
  }

  private void notifyChanged(int id) {
    bus.post(new Changed(id));
  }

}
