/*
 * Concrete subclass of IdNumberDialog that supplies its arguments, helper instances and thread
 * handoffs. In onCreate it installs its own view-change notifier, reads productId and productType
 * from the arguments and looks up the shared helpers, all before the parent's onCreate runs.
 * checkCodeBkg is moved to a background thread, while onSuccess and onFailed are queued onto the
 * main thread before the parent's versions run. Instances are made through builder(), which stores
 * the arguments under the keys that injectFragmentArguments_ reads.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class IdNumberDialog_
    extends IdNumberDialog
    implements HasViews
{

    /**
     * Argument keys; the builder writes the same literals, so a rename must change both places.
     */
    public final static String PRODUCT_ID_ARG = "productId";
    public final static String PRODUCT_TYPE_ARG = "productType";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
   
    public static IdNumberDialog_.FragmentBuilder_ builder() {
        return new IdNumberDialog_.FragmentBuilder_();
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null until onCreateView stores a view, and again after onDestroyView, so lookups outside
        // that span return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one for init_ and the parent's onCreate, then
        // restores whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Arguments are read first, so productId and productType are already set when the parent's
        // onCreate runs.
        injectFragmentArguments_();
        toastUtils = ToastUtils_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        client = RestClient_.getInstance_(getActivity());
        errorManager = ErrorManager_.getInstance_(getActivity());
        playerConfigurationManager = PlayerConfigurationManager_.getInstance_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the destroyed view is not kept and internalFindViewById returns
        // null.
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                // The id is stored as a Serializable; a value that is not an Integer fails this
                // cast with a ClassCastException. A missing key leaves the field unchanged.
                productId = ((Integer) args_.getSerializable(PRODUCT_ID_ARG));
            }
            if (args_.containsKey(PRODUCT_TYPE_ARG)) {
                productType = args_.getString(PRODUCT_TYPE_ARG);
            }
        }
    }

    @Override
    protected void onFailed(final ApiException exception) {
        // Queues the parent's handler onto the main thread with no delay, so this may be called
        // from a background thread and the parent still runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IdNumberDialog_.super.onFailed(exception);
            }
        }, 0L);
    }

    @Override
    protected void onSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                IdNumberDialog_.super.onSuccess();
            }
        }, 0L);
    }

    @Override
    protected void checkCodeBkg(final String code) {
        // Runs the parent's check on a background thread; anything it throws is passed to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IdNumberDialog_.super.checkCodeBkg(code);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<IdNumberDialog_.FragmentBuilder_, IdNumberDialog>
    {


        @Override
        public IdNumberDialog build() {
            // Each build creates a new fragment that receives the arguments bundle collected so
            // far.
            IdNumberDialog_ fragment_ = new IdNumberDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public IdNumberDialog_.FragmentBuilder_ productId(Integer productId) {
            args.putSerializable("productId", productId);
            return this;
        }

        public IdNumberDialog_.FragmentBuilder_ productType(String productType) {
            args.putString("productType", productType);
            return this;
        }

    }

}
