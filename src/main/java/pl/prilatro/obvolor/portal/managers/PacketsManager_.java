/*
 * Singleton subclass of PacketsManager that assigns its collaborators and moves each overridden
 * call onto the thread it needs. load runs on a background executor, and its results (update,
 * onLoadError) are posted back to the UI thread. triggerLoadMoreIfNeeded and setState refuse to
 * run off the UI thread. The one instance is built on the first getInstance_ call, bound to the
 * application context, and fully initialised before it is returned.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PacketsManager_ extends PacketsManager
{
    private static PacketsManager_ instance_;
    private Context context_;

    private PacketsManager_(Context context)
    {
        context_ = context;
    }

    public static PacketsManager_ getInstance_(Context context)
    {
        if (instance_ == null) {
            // The current view-change notifier is detached while the instance is built and
            // initialised, then put back, so nothing created in init_ is tied to the caller's
            // notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to an activity.
            instance_ = new PacketsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_()
    {
        loginManager = MmLoginManager_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // setup() runs only after every collaborator field is assigned, so it can use any of them.
        setup();
    }

    protected void onLoadError(final long requestId, final ApiException e)
    {
        // With delay 0 the parent method runs on the UI thread as soon as it can, carrying the
        // request id so the parent can match the result to its request.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PacketsManager_.super.onLoadError(requestId, e);
            }
        }
        , 0);
    }

    protected void update(final long requestId, final List<Packet> packets)
    {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PacketsManager_.super.update(requestId, packets);
            }
        }
        , 0);
    }

    protected void load(final long requestId, final int firstProduct)
    {
        // Tasks sharing the serial "load_packets_task" run one after another on the executor, so
        // two page loads never overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("load_packets_task", 0, "load_packets_task")
        {


            @Override
            public void execute() {
                try {
                    PacketsManager_.super.load(requestId, firstProduct);
                } catch (Throwable e) {
                    // Anything thrown by the load goes to the default uncaught-exception handler
                    // instead of being lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void triggerLoadMoreIfNeeded(int position)
    {
        // Fails at once when called from any thread but the UI thread.
        BackgroundExecutor.checkUiThread();
        super.triggerLoadMoreIfNeeded(position);
    }

    void setState(State newState)
    {
        BackgroundExecutor.checkUiThread();
        super.setState(newState);
    }

}
