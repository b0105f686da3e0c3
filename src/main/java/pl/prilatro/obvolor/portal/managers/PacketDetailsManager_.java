/*
 * Creates the single PacketDetailsManager instance with the application context, wires its four
 * dependencies, and overrides the threaded methods. loadDetails checks that it is on the main
 * thread, loadProductInBkg queues the fetch on BackgroundExecutor, and updateProduct and
 * onLoadError post their parent bodies back to the main thread. As a result the parent's map
 * changes happen on the main thread while the network call runs elsewhere.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class PacketDetailsManager_
    extends PacketDetailsManager
{

    private static PacketDetailsManager_ instance_;
    private Context context_;

    private PacketDetailsManager_(Context context) {
        context_ = context;
    }

    /**
     * The notifier is swapped out during construction, so this bean is not attached to the
     * caller's view notifier. Unlike the offline manager, no setup method is called after wiring.
     */
    public static PacketDetailsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PacketDetailsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    /**
     * The task is queued rather than run inline, so the background fetch finishes before the map
     * changes on the main thread.
     */
    void onLoadError(final int productId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PacketDetailsManager_.super.onLoadError(productId, e);
            }

        }
            , 0L);
    }

    /**
     * The Packet reference is captured and applied on the main thread after the background task
     * returns.
     */
    void updateProduct(final Packet details) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                PacketDetailsManager_.super.updateProduct(details);
            }

        }
            , 0L);
    }

    /**
     * The parent catches ApiException itself; any other Throwable from the fetch reaches the
     * default uncaught handler here.
     */
    void loadProductInBkg(final int productId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    PacketDetailsManager_.super.loadProductInBkg(productId);
                    return ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void loadDetails(final int productId) {
        // Throws when called off the main thread, which enforces the parent's main-thread
        // expectation.
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.loadDetails(productId);
    }

}
