package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Maps;

import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

/**
 * Caches documents by id with their load state. Each entry also carries the "style" document
 * fetched with it.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DocumentProvider
{

    @Bean protected EventBus bus;
    @Bean protected RestClient client;
    @Bean protected ErrorManager errorManager;
    @Bean protected Strings strings;

    /**
     * An id appears only after load(). A Loading entry means a fetch is in flight.
     */
    private final Map<String, ProductLoader> documents = Maps.newHashMap();
    private String lastProductId;

    public boolean isLoaded(String productId) {
        if (!documents.containsKey(productId)) {
            return false;
        }
        else {
            return documents.get(productId).isLoaded();
        }
    }

    /**
     * Requires a prior load(id), or this throws NullPointerException. Both fields are null while
     * the entry is loading.
     */
    public Document get(String id) {
        return documents.get(id).getProductDetails();
    }

    public Document getStyle(String id){
        return documents.get(id).getStyle();
    }

    public boolean isLoading(String productId) {
        if (!documents.containsKey(productId)) {
            return false;
        }
        else {
            return documents.get(productId).isLoading();
        }
    }

    /**
     * Ignored while the same id is loading. An already loaded id is fetched again and its entry
     * reset to Loading.
     */
    @SupposeUiThread
    public void load(String productId) {
        if (isLoading(productId)) {
            return;
        }
        documents.put(productId, new ProductLoader());
        lastProductId = productId;
        notifyChanged(productId);
        loadProductInBkg(productId);
    }

    @Background
    protected void loadProductInBkg(String productId) {
        try {
            // Two sequential requests. If either fails, the whole entry fails.
            updateDocument( productId, client.getApi().getDocument(productId),client.getApi().getDocument("style"));
        }catch (ApiException e){
            onLoadError(productId, e);
        }
    }

    @UiThread
    protected void onLoadError(final String productId, ApiException e) {
        if (!documents.containsKey(productId)) {
            return;
        }
        // On failure the entry becomes Loaded with empty documents, so isLoading turns false and
        // getters return non-null values.
        documents.put(productId, new ProductLoader(new Document("",""), new Document("","")));
        notifyChanged(productId);
        if (productId == lastProductId) {
            errorManager.onError(this, e, "Nie udało się pobrać dokumentu", new ErrorManager.ErrorRetry() {
                public void retry() {
                    load(productId);
                }
            });
        }
    }

    @UiThread
    protected void updateDocument(String productId, Document document, Document style) {
        if (!documents.containsKey(productId)) {
            return;
        }
        documents.put(productId, new ProductLoader(document, style));
        notifyChanged(productId);
    }

    private void notifyChanged(String id) {
        bus.post(new Changed(id));
    }

    public class Changed {
        String id;

        public Changed(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    enum ProductState {Loading, Loaded}

    /**
     * Loading when built empty. Loaded when built with both documents.
     */
    private class ProductLoader
    {

        Document productDetails;
        Document style;

        public Document getProductDetails() {
            return productDetails;
        }

        public Document getStyle(){
            return style;
        }

        private ProductState state;


        public ProductState getState() {
            return state;
        }

        ProductLoader() {
            state = ProductState.Loading;
        }

        ProductLoader(Document p,Document s) {
            productDetails = p;
            style = s;
            state = ProductState.Loaded;
        }

        public boolean isLoading() {
            return state == ProductState.Loading;
        }

        public boolean isLoaded() {
            return state == ProductState.Loaded;
        }
    }
}
