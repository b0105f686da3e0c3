/*
 * Singleton subclass of DocumentProvider that wires its beans and moves calls onto the right
 * threads. getInstance_ builds the instance once from the application context and assigns the four
 * fields in init_. loadProductInBkg runs on the background executor, and onLoadError and
 * updateDocument are posted to the UI thread. load checks that it is called on the UI thread, so
 * the document map is only changed there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class DocumentProvider_
    extends DocumentProvider
{

    private static DocumentProvider_ instance_;
    private Context context_;

    private DocumentProvider_(Context context) {
        context_ = context;
    }

    /**
     * Lazily creates the instance without locking, with the view-change notifier cleared during
     * construction and restored after.
     */
    public static DocumentProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DocumentProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Every field comes from another singleton, so all callers share the same client, bus and
     * error manager.
     */
    private void init_() {
        errorManager = ErrorManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        client = RestClient_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
    }

    /**
     * The entry update and the error report run on the UI thread after this call returns, keeping
     * map changes on the main thread.
     */
    protected void onLoadError(final String alias, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                DocumentProvider_.super.onLoadError(alias, e);
            }
        }
        , 0);
    }

    /**
     * Stores the result on the UI thread; if the alias has no entry by then, the parent drops it.
     */
    protected void updateDocument(final String alias, final Document document, final Document style) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                DocumentProvider_.super.updateDocument(alias, document, style);
            }
        }
        , 0);
    }

    /**
     * The empty serial means fetches for different aliases may run at the same time.
     */
    protected void loadProductInBkg(final String alias) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    DocumentProvider_.super.loadProductInBkg(alias);
                } catch (Throwable e) {
                    // Failures other than ApiException are passed to the default
                    // uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Calling load off the UI thread fails this check before the map is touched.
     */
    public void load(String alias) {
        BackgroundExecutor.checkUiThread();
        super.load(alias);
    }

}
