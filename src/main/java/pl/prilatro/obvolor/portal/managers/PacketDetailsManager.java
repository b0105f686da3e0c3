/*
 * Keeps a record for each packet id of its detail load and posts a Changed event on the bus
 * whenever a record is added, replaced or removed. loadDetails stores a Loading record and fetches
 * over the REST API on a background thread. On the main thread, the result then replaces that
 * record with a Loaded one holding the Packet; on failure the record is removed and the error is
 * reported with a retry that posts a product-selected event. An id with no record counts as
 * neither loading nor loaded.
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
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

/**
 * Loads packet details by id and posts a Changed event whenever the loading state of a packet changes.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PacketDetailsManager
{
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected Strings strings;

    /**
     * Keyed by packet id and changed only by loadDetails, updateProduct and onLoadError, which all
     * expect the main thread; it is a plain HashMap with no locking.
     */
    private final Map<Integer, ProductLoader> products = Maps.newHashMap();

    public boolean isLoaded(final int productId)
    {
        if(!products.containsKey(productId))
            return false;
        return products.get(productId).isLoaded();
    }

    /**
     * Throws NullPointerException when no record exists for the id, and returns null while the
     * record is still Loading, so check isLoaded first.
     */
    public Packet get(final int productId)
    {
        return products.get(productId).getProductDetails();
    }

    public boolean isLoading(final int productId)
    {
        if(!products.containsKey(productId))
            return false;
        return products.get(productId).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(final int productId)
    {
        // A repeat request while a load is pending is dropped. A Loaded record does not block a
        // new request, so calling again fetches the details again and replaces them.
        if(isLoading(productId))
        {
            Timber.e("already loading product details, id " + productId);
            return;
        }

        // The Loading record is stored and announced before the fetch starts, so listeners see the
        // Loading state before any result.
        products.put(productId, new ProductLoader());
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    @Background
    void loadProductInBkg(final int productId)
    {
        try
        {
            // updateProduct stores the result under details.getId(), not under productId.
            updateProduct(client.getApi().getPacketDetails(productId));
        }
        catch(final ApiException e)
        {
            onLoadError(productId, e);
        }
    }

    @UiThread
    void onLoadError(final int productId, final ApiException e)
    {
        // Removing the record makes isLoading and isLoaded both false, so loadDetails can start
        // again.
        products.remove(productId);
        notifyChanged(productId);

        errorManager.onError(this, e, strings.get(R.string.cant_load_packet_details), new ErrorManager.ErrorRetry()
        {

            @Override
            public void retry()
            {
                // The retry does not call loadDetails; it posts a product-selected event with
                // productId and true, and leaves the reload to whoever handles that event.
                bus.post(new CatalogProductSelectedEvent(productId, true, null));
            }

        });
    }

    @UiThread
    void updateProduct(final Packet details)
    {
        products.put(details.getId(), new ProductLoader(details));
        notifyChanged(details.getId());
    }

    private void notifyChanged(final int productId)
    {
        bus.post(new Changed(productId));
    }

    /**
     * The no-argument constructor makes a Loading record with no details; the Packet constructor
     * makes a Loaded one. Nothing changes a record after it is built.
     */
    private class ProductLoader
    {
        Packet productDetails;
        private ProductState state;

        public Packet getProductDetails()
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

        ProductLoader(final Packet details)
        {
            productDetails = details;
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

    enum ProductState
    {
        Loading, Loaded
    }

    /**
     * Carries only the id whose record changed; listeners query the manager for the new state.
     */
    public class Changed
    {
        int id;

        public Changed(final int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

}
