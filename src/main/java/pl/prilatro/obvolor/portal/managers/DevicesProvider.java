/*
 * Keeps the logged-in user's device list in memory and loads it from the REST API on request.
 * reload starts a background fetch only when no fetch is running and the user is logged in. The
 * result replaces the list on the UI thread and posts Changed. On ApiException the login manager
 * may first retry through doRetry or cancelRetry, which this class implements; otherwise the error
 * manager reports the failure with a retry that calls reload again.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class DevicesProvider
    implements MmLoginManager.RetryRunner
{

    @Bean
    EventBus bus;
    @Bean
    MmLoginManager mmLoginManager;
    @Bean
    RestClient client;
    @Bean
    ErrorManager errorManager;

    @Bean
    MmLoginManager loginManager;

    @RootContext
    Context context;
    @Bean
    ToastUtils toastUtils;
    /**
     * Guards against overlapping fetches; it is set before the request starts and cleared by every
     * outcome path.
     */
    boolean loading;
    final List<Device> devices = Lists.newArrayList();

    public boolean isLoading() {
        return loading;
    }

    public int size() {
        return devices.size();
    }

    public Device getDevice(int index) {
        return devices.get(index);
    }

    /**
     * Returns without fetching while a fetch is running or no user is logged in, and leaves the
     * current list as is.
     */
    public void reload() {
        if (loading) {
            return;
        }
        if (!loginManager.isLoggedIn()) {
            return;
        }
        loading = true;
        notifyChanged();
        loadInBackground();
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    /**
     * Clears the list without touching loading, so a fetch already running will still fill it
     * again.
     */
    public void reset() {
        devices.clear();
        notifyChanged();
    }

    /**
     * loading is cleared first because reload would otherwise return at once while the earlier
     * fetch still counts as running.
     */
    @Override
    public void doRetry() {
        loading = false;
        reload();
    }

    /**
     * Ends the retry attempt, shows a fixed short message to the user and lets listeners redraw.
     */
    @Override
    public void cancelRetry() {
        loading = false;
        toastUtils.displayShort("Nie udało się pobrać listy urządzeń");
        notifyChanged();
    }

    @Background
    void loadInBackground() {
        try {
            updateDevices(client.getApi().getDevices());
        }catch (ApiException e){
            onLoadError(e);
        }
    }

    @UiThread
    void onLoadError(ApiException e) {
        Timber.i("Error type: " + e.getType());
        // When the login manager takes over the retry it will later call doRetry or cancelRetry,
        // so loading stays true until then.
        if (mmLoginManager.tryRetry(e, this)) {
            return;
        }
        loading = false;
        notifyChanged();
        errorManager.onError(this, e, "Nie udało się pobrać listy urządzeń", new ErrorManager.ErrorRetry() {
            @Override
            public void retry() {
                reload();
            }
        });
    }

    /**
     * The whole list is replaced rather than merged, so devices missing from the response
     * disappear.
     */
    @UiThread
    void updateDevices(List<Device> devices) {
        loading = false;
        this.devices.clear();
        this.devices.addAll(devices);
        notifyChanged();
    }

    public class Changed {
        public Changed() {
        }
    }
}
