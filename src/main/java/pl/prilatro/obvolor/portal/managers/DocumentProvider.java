/*
 * Loads documents by alias from the REST API and keeps them in memory with their load state. load
 * marks an alias as loading, posts Changed and fetches the document together with the shared style
 * document in the background. Results and errors come back on the UI thread; both replace the
 * entry with a loaded one and post Changed. Only the failure of the most recently requested alias
 * is reported through the error manager, with a retry that calls load again.
 */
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

@EBean(scope = EBean.Scope.Singleton)
public class DocumentProvider
{

    @Bean protected EventBus bus;
    @Bean protected RestClient client;
    @Bean protected ErrorManager errorManager;
    @Bean protected Strings strings;

    /**
     * Keyed by alias; an entry is either loading with no content or loaded with a document and a
     * style.
     */
    private final Map<String, ProductLoader> documents = Maps.newHashMap();
    /**
     * The alias most recently passed to load; it decides whether a failure is shown to the user.
     */
    private String lastAlias;

    public boolean isLoaded(String alias) {
        if (!documents.containsKey(alias)) {
            return false;
        }
        else {
            return documents.get(alias).isLoaded();
        }
    }

    /**
     * Returns null while the alias is still loading and throws NullPointerException for an alias
     * never requested, so check isLoaded first.
     */
    public Document get(String id) {
        return documents.get(id).getDocument();
    }

    public Document getStyle(String id){
        return documents.get(id).getStyle();
    }

    public boolean isLoading(String alias) {
        if (!documents.containsKey(alias)) {
            return false;
        }
        else {
            return documents.get(alias).isLoading();
        }
    }

    @SupposeUiThread
    public void load(String alias) {
        if (isLoading(alias)) {
            return;
        }
        // A loaded entry is replaced with an empty loading one, so its content is unavailable
        // until the new fetch completes.
        documents.put(alias, new ProductLoader());
        lastAlias = alias;
        notifyChanged(alias);
        loadProductInBkg(alias);
    }

    @Background
    protected void loadProductInBkg(String alias) {
        try {
            // The document and the style are fetched one after the other; if either call fails,
            // nothing is stored and the error path runs.
            updateDocument( alias, client.getApi().getDocument(alias),client.getApi().getDocument("style"));
        }catch (ApiException e){
            onLoadError(alias, e);
        }
    }

    @UiThread
    protected void onLoadError(final String alias, ApiException e) {
        // Replies for aliases that no longer have an entry are ignored.
        if (!documents.containsKey(alias)) {
            return;
        }
        // A failure is stored as a loaded entry with empty documents, so isLoading turns false and
        // the getters return non-null values.
        documents.put(alias, new ProductLoader(new Document("",""), new Document("","")));
        notifyChanged(alias);
        // Compares with the same String object last passed to load, so a failure for an earlier
        // request is recorded without showing an error.
        if (alias == lastAlias) {
            errorManager.onError(this, e, "Nie udało się pobrać dokumentu", new ErrorManager.ErrorRetry() {
                public void retry() {
                    load(alias);
                }
            });
        }
    }

    @UiThread
    protected void updateDocument(String alias, Document document, Document style) {
        if (!documents.containsKey(alias)) {
            return;
        }
        documents.put(alias, new ProductLoader(document, style));
        notifyChanged(alias);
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

    /**
     * There is no error state; failures end as Loaded with empty content.
     */
    enum ProductState {Loading, Loaded}

    private class ProductLoader
    {

        Document document;
        Document style;

        public Document getDocument() {
            return document;
        }

        public Document getStyle(){
            return style;
        }

        private ProductState state;


        public ProductState getState() {
            return state;
        }

        /**
         * Used while a fetch is running; document and style stay null.
         */
        ProductLoader() {
            state = ProductState.Loading;
        }

        ProductLoader(Document document,Document style) {
            this.document = document;
            this.style = style;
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
