/*
 * Keeps one cached subscriber detail and fetches it on request. load() sets the loading flag,
 * posts Changed, then calls the API in the background. The result or error comes back on the UI
 * thread, clears the flag and posts Changed again. Calling load() while a fetch is running does
 * nothing, so only one request is ever in flight.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean(scope = EBean.Scope.Singleton)
public class SubscriberDetailManager {

    @Bean
    protected EventBus bus;

    @Bean
    protected RestClient client;

    @Bean
    protected ErrorManager errorManager;

    private boolean loading;

    private SubscriberDetail subscriberDetail;

    public boolean isLoading() {
        return loading;
    }

    public SubscriberDetail getSubscriberDetail() {
        return subscriberDetail;
    }

    public void load() {
        // Repeated calls during a fetch are ignored rather than queued.
        if (loading) {
            return;
        }
        this.loading = true;
        notifyChanged();
        startInBkg();
    }

    @Background
    protected void startInBkg() {
        try {
            onSuccess(client.getApi().getSubscriberDetail());
        } catch (ApiException e) {
            onError(e);
        }
    }

    @UiThread
    protected void onError(ApiException e) {
        // A failed fetch keeps whatever detail was cached before.
        loading = false;
        notifyChanged();
    }

    @UiThread
    protected void onSuccess(SubscriberDetail subscriberDetail) {
        // A reply that arrives when no load is running is dropped, and the cached detail stays
        // unchanged.
        if (!loading) {
            return;
        }
        loading = false;
        this.subscriberDetail = subscriberDetail;
        notifyChanged();
    }

    @SupposeUiThread
    protected void notifyChanged() {
        bus.post(new Changed());
    }

    public boolean hasDetails() {
        return subscriberDetail != null;
    }

    /**
     * Carries no data; listeners read isLoading(), hasDetails() and getSubscriberDetail() after
     * receiving it.
     */
    public class Changed {}
}
