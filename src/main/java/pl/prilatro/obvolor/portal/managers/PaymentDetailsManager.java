/*
 * Loads product details one product id at a time and tracks each id as absent, loading or loaded.
 * loadDetails marks an id as loading and fetches it off the UI thread. The reply either stores the
 * details (updateProduct) or drops the entry and hands the error to ErrorManager with a retry
 * (onLoadError). Each state change posts a Changed event carrying the product id, and listeners
 * read the state back through isLoading, isLoaded and getProductDetails.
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
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class PaymentDetailsManager implements ProductDetailsProvider
{
    @Bean
    RestClient client;
    @Bean
    ToastUtils toastUtils;
    @Bean
    Strings strings;
    @Bean
    ErrorManager errorManager;
    @Bean
    EventBus bus;

    /**
     * Per-product load state keyed by product id; an absent key means neither loading nor loaded.
     * Each write happens on the UI thread through the subclass wrappers.
     */
    private final Map<Integer, ProductLoader> products = Maps.newHashMap();

    public boolean isLoaded(int productId) {
        if (!products.containsKey(productId))
            return false;
        return products.get(productId).isLoaded();
    }

    /**
     * Expects an entry for the id: for an unknown id, get returns null before getProductDetails is
     * reached; while a product is still loading, its details are null.
     */
    public ProductDetails getProductDetails(int productId) {
        return products.get(productId).getProductDetails();
    }

    public boolean isLoading(int productId) {
        if (!products.containsKey(productId))
            return false;
        return products.get(productId).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(int productId) {
        // Only a load already in flight blocks a new one; a product that is already loaded is
        // fetched again.
        if (isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        // Replacing the entry drops any earlier details, so isLoaded is false until the reply
        // arrives. Example: loadDetails(7) leaves {7: Loading} and posts Changed(7).
        products.put(productId, new ProductLoader());
        notifyChanged(productId);

        loadProductInBkg(productId);
    }

    @Background
    void loadProductInBkg(int productId) {
        try {
            // An ApiException from either call goes to onLoadError.
            errorManager.maybeMockGeoError(productId);
            updateProduct(client.getApi().getLiveDetails(productId));
        }
        catch (ApiException e) {
            onLoadError(productId, e);
        }
    }
    @UiThread
    void onLoadError(final int productId, ApiException e) {
        // Removing the entry, rather than marking it failed, lets a later loadDetails, including
        // the retry below, start again.
        products.remove(productId);
        notifyChanged(productId);
        // The retry reruns loadDetails with the same id; in the example, a failed load for 7
        // leaves the map without 7 and offers a retry that restarts it.
        errorManager.onError(PaymentDetailsManager.this, e, strings.get(R.string.cant_load_data), new ErrorManager.ErrorRetry() {
			@Override
			public void retry() {
				PaymentDetailsManager.this.loadDetails(productId);
			}
		});
    }

    @UiThread
    void updateProduct(ProductDetails product) {
        // Keyed by the id inside the returned details, not by the id that was requested.
        products.put(product.getId(), new ProductLoader(product));
        notifyChanged(product.getId());
    }


    private void notifyChanged(int productId)
    {
        bus.post(new Changed(productId));
    }


    enum ProductState
    {
        Loading,
        Loaded;
    }

    private class ProductLoader
    {
        private ProductState state;
        ProductDetails productDetails;


        public ProductDetails getProductDetails()
        {
            return this.productDetails;
        }

        public ProductState getState()
        {
            return this.state;
        }

        ProductLoader()
        {
            this.state = ProductState.Loading;
        }

        ProductLoader(ProductDetails product)
        {
            this.productDetails = product;
            this.state = ProductState.Loaded;
        }

        public boolean isLoading()
        {
            return (this.state == ProductState.Loading);
        }

        public boolean isLoaded()
        {
            return (this.state == ProductState.Loaded);
        }

    }

    public class Changed
    {
    int id;

    public Changed(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return this.id;
    }
}

    @Override
    public void cancel(int productId) {
        // noop
    }

    @Override
    public boolean hasAdultProtectionError(int productId) {
        return false;
    }
}
