/*
 * Caches programme details by id and announces every change with a Changed event on the bus.
 * loadDetails stores details passed in by the caller as loaded unless the entry is marked as
 * loading. updateProduct and onLoadError, run on the UI thread, store a result or remove the
 * entry. The products map holds one ProductLoader per id, and its state answers isLoaded and
 * isLoading.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.EpgProgramDetails;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpgProgramDetailsManager {

    /**
     * Event carrying the id whose details entry was added, replaced or removed.
     */
    public class Changed {
        public Changed(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        int id;
    }

    @Bean EventBus bus;

    @Bean RestClient client;

    @Bean ToastUtils toastUtils;

    /**
     * Id to its loader; a missing id means neither loading nor loaded.
     */
    private final Map<Integer, ProductLoader> products = Maps.newHashMap();

    enum ProductState {
        Loading,
        Loaded,
    }

    public boolean isLoaded(int productId) {
        if (!products.containsKey(productId)) {
            return false;
        }
        return products.get(productId).isLoaded();
    }

    public EpgProgramDetails getProductDetails(int productId) {
        // Throws NullPointerException for ids not in the map, so callers check isLoaded first.
        return products.get(productId).getProductDetails();
    }

    public boolean isLoading(int productId) {
        if (!products.containsKey(productId)) {
            return false;
        }
        return products.get(productId).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(int productId, EpgProgramDetails productDetails) {
        // An entry in the Loading state blocks replacement, while a Loaded entry is overwritten.
        if (isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }
        products.put(productId, new ProductLoader(productDetails));
        notifyChanged(productId);
    }

    private class ProductLoader {

        EpgProgramDetails productDetails;

        private ProductState state;

        public EpgProgramDetails getProductDetails() {
            return productDetails;
        }

        public ProductState getState() {
            return state;
        }

        ProductLoader() {
            // Starts in Loading with no details.
            this.state = ProductState.Loading;
        }

        ProductLoader(EpgProgramDetails productDetails) {
            this.productDetails = productDetails;
            this.state = ProductState.Loaded;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }


    @Background(serial = "product_details_serial")
    void loadProductInBkg(int productId) {
    }

    @UiThread
    void onLoadError(int productId, ApiException e) {
        // Shows a short toast, then removes the entry so the id reads as neither loading nor
        // loaded.
        toastUtils.displayShort("Nie uda\u0142o si\u0119 pobra\u0107 opisu");
        products.remove(productId);
        notifyChanged(productId);
    }

    @UiThread
    void updateProduct(EpgProgramDetails productDetails) {
        // Keyed by the details' own id, replacing any earlier loader for that id.
        products.put(productDetails.getId(), new ProductLoader(productDetails));
        notifyChanged(productDetails.getId());
    }

    private void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }


}
