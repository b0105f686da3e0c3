/*
 * Caches one detail fetch per program id, and each entry records whether its fetch is still
 * running or has finished with an EpgProgram. loadDetails marks an id as Loading, posts Changed
 * and starts a background fetch. The result comes back on the UI thread: on success the entry is
 * replaced by a Loaded one, and on error it is removed and the error is reported. Each of these
 * state changes posts a Changed event carrying the id, so listeners can re-query isLoading,
 * isLoaded and get.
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
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ProgramDetailsManager {

    @Bean
    protected EventBus bus;

    @Bean
    protected RestClient client;

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected Strings strings;
    /**
     * A missing key means the program was never requested or its last fetch failed. Entries are
     * replaced rather than changed, since ProductLoader has no setters.
     */
    private final Map<Integer, ProductLoader> products = Maps.newHashMap();

    public boolean isLoaded(int id) {
        if (!products.containsKey(id)) {
            return false;
        }

        return products.get(id).isLoaded();
    }

    /**
     * Only meaningful after isLoaded(id) returns true. While the entry is Loading the details are
     * null, and for an id with no entry the map yields null, so this call throws
     * NullPointerException.
     */
    public EpgProgram get(int id) {
        return products.get(id).getProductDetails();
    }

    public boolean isLoading(int id) {
        if (!products.containsKey(id)) {
            return false;
        }

        return products.get(id).isLoading();
    }

    @SupposeUiThread
    public void loadDetails(final int productId) {
        // Zero is treated as no program and ignored.
        if (productId == 0) {
            return;
        }

        if (isLoading(productId)) {
            Timber.e("already loading product details, id " + productId);
            return;
        }

        // This also overwrites a Loaded entry, so calling loadDetails for an id that is already
        // loaded fetches it again.
        products.put(productId, new ProductLoader());
        notifyChanged(productId);

        loadProductInBkg(productId);
    }

    /**
     * Tasks that share this serial id run one after another, so fetches for different programs
     * never overlap.
     */
    @Background(serial = "program_details_task_sid")
    protected void loadProductInBkg(int productId) {
        try {
            updateProduct(client.getApi().getProgramDetails(productId));
        } catch (ApiException e) {
            onLoadError(productId, e);
        }
    }

    @UiThread
    protected void onLoadError(final int productId, ApiException e) {
        // Dropping the entry makes both isLoading and isLoaded false, so a later loadDetails can
        // start again. The retry action posts a selection event and does not call loadDetails
        // directly.
        products.remove(productId);
        notifyChanged(productId);
        errorManager.onError(this, e, strings.get(R.string.cant_load_program_details), new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                bus.post(new CatalogProductSelectedEvent(productId, true, null));
            }
        });
    }

    @UiThread
    protected void updateProduct(EpgProgram program) {
        // The entry is keyed by the id on the returned program, not by the id that was requested.
        products.put(program.getId(), new ProductLoader(program));
        notifyChanged(program.getId());
    }

    @SupposeUiThread
    protected void notifyChanged(int productId) {
        bus.post(new Changed(productId));
    }

    public class Changed {
        int id;

        public Changed(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private class ProductLoader {
        private ProductState state;
        private EpgProgram productDetails;

        public ProductState getState() {
            return state;
        }

        public EpgProgram getProductDetails() {
            return productDetails;
        }

        ProductLoader() {
            this.state = ProductState.Loading;
        }

        ProductLoader(EpgProgram product) {
            this.productDetails = product;
            this.state = ProductState.Loaded;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }

    enum ProductState {
        Loading, Loaded
    }
}
