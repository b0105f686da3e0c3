/*
 * Keeps recommended products for each product id in the same Loading/Loaded map used for product
 * details, but with no adult-lock state and no error reporting. loadRecommendations marks the id
 * as Loading, posts a Changed event and fetches in the background. updateProduct stores the result
 * and onLoadError deletes the entry, both on the main thread and each followed by another Changed
 * event.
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
public class ProductRecommendationsManager
        implements RecommendationProvider
{

    /**
     * Keyed by the product whose recommendations are held. An id with no entry counts as neither
     * loading nor loaded.
     */
    private final Map<Integer, ProductRecommendationsLoader> products = Maps.newHashMap();
    @Bean
    RestClient client;
    @Bean
    EventBus bus;

    @Override
    public boolean isLoaded(int id)
    {
        if (!products.containsKey(id))
        {
            return false;
        }
        return products.get(id).isLoaded();
    }

    private Recommendations getRecommendations(int id)
    {
        // Throws for an id with no entry and returns null while Loading, so callers check isLoaded
        // first.
        return products.get(id).getProductDetails();
    }

    @Override
    public int getCount(int productId)
    {
        // Zero covers absent, loading and failed ids. For example, after onLoadError removes an
        // entry, getCount returns 0.
        if (isLoaded(productId))
            return getRecommendations(productId).size();

        return 0;
    }

    @Override
    public Product getRecommendation(int productId, int position)
    {
        // The id must be loaded and position must be below getCount(productId).
        return getRecommendations(productId)
                .get(position);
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
    public void loadRecommendations(int productId)
    {
        // A Loading id is left alone; a Loaded one is replaced and fetched again.
        if (isLoading(productId))
        {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        products.put(productId, new ProductRecommendationsLoader());
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    @Background
    void loadProductInBkg(int productId)
    {
        try
        {
            updateProduct(productId, client.getApi().getProductRecommendation(productId));
        }
        catch (ApiException e)
        {
            onLoadError(productId, e);
        }
    }

    @UiThread
    void onLoadError(int productId, ApiException e)
    {
        // The failure is not reported. Listeners only see the entry vanish, so isLoading and
        // isLoaded both become false.
        products.remove(productId);
        notifyChanged(productId);
    }

    @UiThread
    void updateProduct(int productId, Recommendations product)
    {
        // There is no presence check, so the result is stored even if the entry was removed while
        // loading.
        products.put(productId, new ProductRecommendationsLoader(product));
        notifyChanged(productId);
    }

    private void notifyChanged(int vodId)
    {
        bus.post(new Changed(vodId));
    }

    /**
     * Posted after each change; subscribers use getId() to pick out their product.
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
        Loaded
    }

    private class ProductRecommendationsLoader
    {
        Recommendations productDetails;
        private ProductState state;

        public Recommendations getProductDetails()
        {
            return productDetails;
        }

        public ProductState getState()
        {
            return state;
        }

        ProductRecommendationsLoader()
        {
            state = ProductState.Loading;
        }

        ProductRecommendationsLoader(Recommendations details)
        {
            this.productDetails = details;
            state = ProductState.Loaded;
        }

        public boolean isLoading()
        {
            return state == ProductState.Loading;
        }

        public boolean isLoaded()
        {
            return state == ProductState.Loaded;
        }
    }

}
