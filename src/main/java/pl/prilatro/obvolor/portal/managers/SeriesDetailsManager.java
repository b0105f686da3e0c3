/*
 * Keeps a cache of series details keyed by product id and fills missing entries from the REST API.
 * loadDetails stores a Loading entry, posts a Changed event and starts a background fetch. The
 * fetch hands its result or its ApiException to UI-thread methods, which replace or remove the
 * entry and post Changed again. The background method never touches the map itself; it reaches it
 * only through those UI-thread callbacks.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.events.CatalogProductSelectedEvent;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class SeriesDetailsManager implements ProductDetailsProvider {

  @Bean protected EventBus bus;
  @Bean protected ErrorManager errorManager;
  @Bean protected Strings strings;
  @Bean protected RestClient client;

  /**
   * Maps a product id to its loader entry. An absent key means nothing is loaded or loading for
   * that id, and every query then answers false or null.
   */
  private final Map<Integer, ProductLoader> products = Maps.newHashMap();


  @Override public boolean isLoaded(final int productId) {
    if (!products.containsKey(productId)) {
      return false;
    }
    return products.get(productId).isLoaded();
  }

  /**
   * True only for an entry that onLoadError created after an adult-lock error; such an entry holds
   * no details.
   */
  @Override public boolean hasAdultProtectionError(final int productId) {
    return products.containsKey(productId) && products.get(productId).isParentLock();
  }

  /**
   * Drops the entry without stopping a fetch already in flight. If that fetch completes,
   * updateProduct or onLoadError puts an entry back.
   */
  @Override public void cancel(final int productId) {
    products.remove(productId);
    notifyChanged(productId);
  }

  /**
   * Holds one product's load state: a Loading placeholder, a Loaded entry carrying details, or a
   * parent-lock marker built by the boolean constructor.
   */
  private class ProductLoader {

    public ProductDetails getProductDetails() {
      return productDetails;
    }

    public ProductState getState() {
      return state;
    }

    public boolean isParentLock() {
      return parentLock;
    }

    private ProductState state;
    ProductDetails productDetails;
    private boolean parentLock;

    ProductLoader() {
      state = ProductState.Loading;
    }

    ProductLoader(ProductDetails productDetails) {
      this.productDetails = productDetails;
      state = ProductState.Loaded;
    }

    /**
     * Sets only the lock flag and leaves state unset, so isLoading and isLoaded both report false
     * for this entry.
     */
    public ProductLoader(final boolean parentLock) {
      this.parentLock = parentLock;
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
    Loaded,
    Error
  }

  /**
   * Bus event carrying the id of the product whose entry was added, replaced or removed.
   */
  public class Changed {


    public int getId() {
      return id;
    }

    int id;
    public Changed(int id) {
      this.id = id;
    }

  }


  @Override public ProductDetails getProductDetails(int productId) {
    if (products.containsKey(productId)) {
      return products.get(productId).getProductDetails();
    }
    return null;
  }

  @Override public boolean isLoading(int productId) {
    if (!products.containsKey(productId)) {
      return false;
    }
    return products.get(productId).isLoading();
  }

  /**
   * A second call while a fetch for the same id is pending is logged and ignored, so this path
   * starts at most one request per id. A Loaded or locked entry does not block the call; it is
   * replaced by a fresh Loading entry and fetched again.
   */
  @SupposeUiThread public void loadDetails(final int productId) {
    if (isLoading(productId)) {
      Timber.e("already loading product details, id " + productId);
      return;
    }
    products.put(productId, new ProductLoader());
    notifyChanged(productId);
    loadProductInBkg(productId);
  }

  /**
   * Runs off the UI thread. Only ApiException is caught here, so any other failure propagates out
   * of this method.
   */
  @Background protected void loadProductInBkg(int productId) {
    try {
      ProductDetails details = client.getApi().getSeriesDetails(productId);
      updateProduct(details);
    } catch (ApiException e) {
      onLoadError(productId, e);
    }
  }

  /**
   * An adult-lock error keeps a locked marker so hasAdultProtectionError reports true. Any other
   * error removes the entry, so isLoaded and isLoading both return false. The retry action posts a
   * catalog-selection event for the same id instead of calling loadDetails directly.
   */
  @UiThread protected void onLoadError(final int productId, final ApiException e) {
    if (e.isAdultLock()) {
      products.put(productId, new ProductLoader(true));
    } else {
      products.remove(productId);
    }
    notifyChanged(productId);

    errorManager.onError(this, e, strings.get(R.string.cant_load_series_details),
        new ErrorManager.ErrorRetry() {
          @Override public void retry() {
            bus.post(new CatalogProductSelectedEvent(productId, true, null));
          }
        });
  }

  /**
   * Keys the entry by details.getId(), so the entry replaced is the one for the id carried in the
   * returned details.
   */
  @UiThread protected void updateProduct(final ProductDetails details) {
    products.put(details.getId(), new ProductLoader(details));
    notifyChanged(details.getId());
  }

  private void notifyChanged(int id) {
    bus.post(new Changed(id));
  }

}
