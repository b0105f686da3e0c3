/*
 * Tracks the loading of product details for each product id in a map of small state holders, and
 * posts a Changed event on the bus after every change. loadDetails marks an id as Loading and
 * starts a background fetch. The result or failure comes back through updateProduct or onLoadError
 * on the main thread, and each drops it if the entry was removed in the meantime. An adult-lock
 * failure leaves an AdultProtection entry. Any other failure removes the entry, and only for the
 * most recently requested id does it report an error with a retry.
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

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ProductDetailsManager
        implements ProductDetailsProvider
{

    /**
     * Keyed by requested product id. loadDetails, updateProduct and onLoadError change it on the
     * main thread; the background fetch only calls the API.
     */
    private final Map<Integer, ProductLoader> products = Maps.newHashMap();
    @Bean
    protected RestClient client;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected FavoritesManager favoritesManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected Strings strings;

    /**
     * Id from the latest loadDetails call. Failures for any other id change state without showing
     * an error.
     */
    int lastProductId;

    @Override
    public boolean isLoaded(int id)
    {
        if (!products.containsKey(id))
        {
            return false;
        }
        return products.get(id).isLoaded();
    }

    @Override
    public boolean hasAdultProtectionError(int id)
    {
        if (!products.containsKey(id))
        {
            return false;
        }
        return products.get(id).isParentLock();
    }

    public void cancel(int id)
    {
        // With the entry gone, a fetch still running for this id is discarded when it returns.
        products.remove(id);
        notifyChanged(id);
    }

    @Override
    public ProductDetails getProductDetails(int id)
    {
        // Valid only once isLoaded(id) is true. An id with no entry makes get return null and this
        // line throw, and a Loading or AdultProtection entry returns null.
        return products.get(id).getProductDetails();
    }

    @Override
    public boolean isLoading(int id)
    {
        if (!products.containsKey(id))
        {
            return false;
        }
        return products.get(id).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(int productId)
    {
        lastProductId = productId;
        // Only a Loading id returns early; a Loaded or AdultProtection entry is replaced. For
        // example, loadDetails(7) twice in a row starts one fetch, but a call after that fetch
        // finishes fetches again.
        if (isLoading(productId))
        {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        products.put(productId, new ProductLoader());
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    @Background
    void loadProductInBkg(int productId)
    {
        try
        {
            updateProduct(productId, client.getApi().getProductVod(productId));
        }
        catch (ApiException e)
        {
            onLoadError(productId, e);
        }
    }

    @UiThread
    void onLoadError(int productId, ApiException e)
    {
        // No entry means the id was cancelled after the fetch began, so the failure is ignored.
        if (!products.containsKey(productId))
        {
            return;
        }
        if (e.isAdultLock())
        {
            products.put(productId, new ProductLoader(true));
        }
        else
        {
            products.remove(productId);
        }
        notifyChanged(productId);
        // The retry simply calls loadDetails again for the same id.
        if (productId == lastProductId)
            errorManager.onError(ProductDetailsManager.this, e, strings.get(R.string.cant_load_vod_details),
                    new ErrorManager.ErrorRetry()
                    {
                        @Override
                        public void retry()
                        {
                            loadDetails(productId);
                        }
                    });
    }

    @UiThread
    protected void updateProduct(int productId, ProductDetails product)
    {

        // Same cancel check as onLoadError: a late result for a removed id is dropped and
        // favorites are left untouched.
        if (!products.containsKey(productId))
        {
            return;
        }

        favoritesManager.setFavorite(product.getId(), product.isFavorite());
        // The entry and the notification use the requested product id.
        products.put(productId, new ProductLoader(product));
        notifyChanged(productId);
    }

    private void notifyChanged(int vodId)
    {
        bus.post(new Changed(vodId));
    }

    /**
     * Subscribers compare getId() with the product they show and then query this provider for the
     * new state.
     */
    public class Changed
    {
        int id;

        public Changed(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

    enum ProductState
    {
        Loading,
        Loaded,
        AdultProtection
    }

    private class ProductLoader
    {
        ProductDetails productDetails;
        private ProductState state;

        public ProductDetails getProductDetails()
        {
            return productDetails;
        }

        public ProductState getState()
        {
            return state;
        }

        ProductLoader()
        {
            state = ProductState.Loading;
        }

        ProductLoader(ProductDetails details)
        {
            this.productDetails = details;
            state = ProductState.Loaded;
        }

        /**
         * The argument is not read; every call builds an AdultProtection entry.
         */
        public ProductLoader(boolean adultProtection)
        {
            state = ProductState.AdultProtection;
        }

        public boolean isLoading()
        {
            return state == ProductState.Loading;
        }

        public boolean isLoaded()
        {
            return state == ProductState.Loaded;
        }

        public boolean isParentLock()
        {
            return state == ProductState.AdultProtection;
        }
    }
}
