/*
 * Singleton subclass of ParentPinManager that assigns its collaborators and routes its threaded
 * methods. unlockInBkg runs on a background executor, onSuccess and onError are posted to the UI
 * thread, and notifyChanged fails when called off the UI thread. The first getInstance_ call
 * builds and initialises the single instance against the application context.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class ParentPinManager_ extends ParentPinManager
{
    private static ParentPinManager_ instance_;
    private Context context_;

    private ParentPinManager_(Context context)
    {
        context_ = context;
    }

    public static ParentPinManager_ getInstance_(Context context)
    {
        if (instance_ == null) {
            // The notifier is detached only while the instance is constructed and init_ runs, then
            // restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ParentPinManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_()
    {
        client = RestClient_.getInstance_(context_);
        productsManager = ProductsManager_.getInstance_(context_);
        productsForKidsManager = ProductsForKidsManager_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        errorManager = ErrorManager_.getInstance_(context_);
    }

    protected void onError(final ApiException e)
    {
        // Posting keeps the field updates and bus posts in onError on the UI thread, even though
        // the call comes from the worker.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ParentPinManager_.super.onError(e);
            }
        }
        , 0);
    }

    protected void onSuccess(final LockType lockType)
    {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ParentPinManager_.super.onSuccess(lockType);
            }
        }
        , 0);
    }

    protected void unlockInBkg(final String pin, final LockType lockType)
    {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "")
        {


            @Override
            public void execute() {
                try {
                    ParentPinManager_.super.unlockInBkg(pin, lockType);
                } catch (Throwable e) {
                    // Throwables other than the ApiException that unlockInBkg catches end up here;
                    // loading then stays true, because neither onSuccess nor onError runs.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    protected void notifyChanged()
    {
        // Enforces the UI-thread rule; unlock calls notifyChanged directly, so unlock itself must
        // be called on the UI thread.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }

}
