/*
 * Caches regulations and a style document per alias, and announces each change to an alias's entry
 * on the event bus. load, expected on the UI thread, marks the alias as loading, posts a Changed
 * event and starts a background fetch. The fetch hands its outcome back on the UI thread to
 * updateDocument or onLoadError, which replace the entry and post again. The API calls take no
 * alias, so every alias caches the same fetched data.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.models.Regulation;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean(scope = EBean.Scope.Singleton)
public class RegulationsProvider {

    /**
     * Bus event naming the alias whose entry was just replaced; listeners re-read through
     * isLoaded, get and getStyle.
     */
    public class Changed {
        String id;

        public Changed(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    enum ProductState {
        Loading,
        Loaded,
    }

    /**
     * Per-alias entry. The no-argument constructor marks a fetch in flight and leaves regulations
     * and style null; the two-argument one marks the data, or an empty fallback, as ready.
     */
    private class ProductLoader {
        List<Regulation> regulations;
        Document style;

        public Document getStyle() {
            return style;
        }

        public List<Regulation> getRegulations() {
            return regulations;
        }

        private ProductState state;

        public ProductState getState() {
            return state;
        }

        ProductLoader() {
            state = ProductState.Loading;
        }

        ProductLoader(List<Regulation> regulations, Document style) {
            this.regulations = regulations;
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

    @Bean
    protected EventBus bus;

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected Strings strings;

    @Bean
    protected RestClient client;

    /**
     * Entries are only ever replaced, never removed, so once an alias is loaded it stays in the
     * map.
     */
    final private Map<String, ProductLoader> documents = Maps.newHashMap();

    /**
     * An alias never passed to load gives false here and from isLoading, instead of throwing like
     * get.
     */
    public boolean isLoaded(String alias) {
        if (!documents.containsKey(alias))
            return false;

        return documents.get(alias).isLoaded();
    }

    /**
     * Throws NullPointerException if load was never called for alias, and returns null while
     * the entry is still loading.
     */
    public List<Regulation> get(String alias) {
        return documents.get(alias).getRegulations();
    }

    /**
     * Like get, throws for an unknown alias and returns null while the entry is loading.
     */
    public Document getStyle(String alias) {
        return documents.get(alias).getStyle();
    }

    public boolean isLoading(String alias) {
        if (!documents.containsKey(alias))
            return false;

        return documents.get(alias).isLoading();
    }

    private String lastAlias;

    @SupposeUiThread
    public void load(String alias) {
        // A fetch already running for this alias is not duplicated. A loaded alias falls through
        // and is fetched again, and its old data is dropped at once.
        if (isLoading(alias))
            return;

        documents.put(alias, new ProductLoader());
        lastAlias = alias;
        // Listeners see the Loading state before the fetch starts.
        notifyChanged(alias);

        loadProductInBkg(alias);
    }

    @Background
    protected void loadProductInBkg(String alias) {
        // Both calls must succeed; an ApiException from either one turns the whole load into an
        // error.
        try {
            List<Regulation> regulations = client.getApi().getRegulations();
            Document style = client.getApi().getDocument("style");
            updateDocument(alias, regulations, style);
        } catch (ApiException e) {
            onLoadError(alias, e);
        }
    }

    @UiThread
    protected void onLoadError(final String alias, final ApiException e) {
        // Results for an alias with no entry are dropped.
        if (!documents.containsKey(alias))
            return;

        // A failed load still ends as Loaded, with an empty list and an empty document, so
        // isLoading stops returning true and a later load can start.
        documents.put(alias, new ProductLoader(Lists.<Regulation>newArrayList(), new Document("", "")));
        notifyChanged(alias);

        // only the most recently requested product reports the error
        if (alias == lastAlias) {
            errorManager.onError(this, e, "Nie udało się pobrać dokumentu", new ErrorManager.ErrorRetry() {
                @Override
                public void retry() {
                    // Retrying repeats the full load, which resets the entry to Loading and posts
                    // a new event.
                    load(alias);
                }
            });
        }
    }

    @UiThread
    protected void updateDocument(String alias, List<Regulation> regulations, Document style) {
        if (!documents.containsKey(alias))
            return;

        documents.put(alias, new ProductLoader(regulations, style));
        notifyChanged(alias);
    }

    private void notifyChanged(String alias) {
        bus.post(new Changed(alias));
    }

}
