/*
 * Extends PacketDetailsFragment with the AndroidAnnotations plumbing the base class depends on.
 * onCreate injects resources, the packageId argument and the bean singletons; onViewCreated binds
 * the annotated views and click handlers and then calls setup, so setup sees bound views. It also
 * moves geocheck onto a background executor and both geo callbacks onto the main thread, and
 * onDestroyView nulls the view fields so late tasks can detect a torn-down view. builder()
 * produces instances with their arguments attached.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;
import pl.prilatro.obvolor.portal.managers.PacketDetailsManager_;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.PacketDetailsAdapter_;

public final class PacketDetailsFragment_
    extends PacketDetailsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bundle key shared by the builder's packageId setter and injectFragmentArguments_.
     */
    public final static String PACKAGE_ID_ARG = "packageId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the registration inside init_ land on this instance's notifier; the old notifier
        // is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection comes before super.onCreate so the base class sees its fields already filled.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // No view exists before onCreateView or after onDestroyView, so lookups yield null then.
        if (contentView_ == null) {
            return null;
        }
        return ((T)(contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_package_details, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Nulling the view fields lets the base class's posted layout task see that the view is
        // gone and return early.
        loading = null;
        toolbar = null;
        backgroundImage = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Reads resources through the activity, so this needs the fragment attached when onCreate
        // runs.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productWidth = resources_.getDimension(R.dimen.product_width);
        injectFragmentArguments_();
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        adapter = PacketDetailsAdapter_.getInstance_(getActivity());
        packetsManager = PacketDetailsManager_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        restClient = RestClient_.getInstance_(getActivity());
        toastUtils4BaseFragment = ToastUtils_.getInstance_(getActivity());
        errorManager = ErrorManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The view fields are bound before setup is called at the end, since setup dereferences
        // recyclerView and toolbar directly.
        loading = hasViews.internalFindViewById(R.id.loading);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        backgroundImage = ((ImageView) hasViews.internalFindViewById(R.id.backgroundImage));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_contact = hasViews.internalFindViewById(R.id.contact);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PacketDetailsFragment_.this.logo();
                }

            }
            );
        }
        if (view_contact!= null) {
            view_contact.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PacketDetailsFragment_.this.contact();
                }

            }
            );
        }
        // Runs setup for each new view, so a recreated view gets its grid and toolbar configured
        // again.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // Without the key, packageId keeps its -1 default.
            if (args.containsKey(PACKAGE_ID_ARG)) {
                packageId = args.getInt(PACKAGE_ID_ARG);
            }
        }
    }

    @Override
    protected void onNoGeoIpError(final boolean buyable) {
        // Posts the base handler to the main thread with no delay, since it is reached from the
        // background geo check.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PacketDetailsFragment_.super.onNoGeoIpError(buyable);
            }

        }, 0);
    }

    @Override
    protected void onGeoIpError(final ApiException e, final boolean buyable) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PacketDetailsFragment_.super.onGeoIpError(e, buyable);
            }

        }, 0);
    }

    @Override
    protected void geocheck(final boolean buyable) {
        // Runs the base geocheck on the background executor instead of on the caller's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PacketDetailsFragment_.super.geocheck(buyable);
                } catch (Throwable e) {
                    // Anything other than the ApiException the base method catches is handed to
                    // the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PacketDetailsFragment_.FragmentBuilder_, PacketDetailsFragment>
    {


        @Override
        public PacketDetailsFragment build() {
            PacketDetailsFragment_ fragment_ = new PacketDetailsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public PacketDetailsFragment_.FragmentBuilder_ packageId(int packageId) {
            // Stores the id under PACKAGE_ID_ARG; build then attaches this bundle to the new
            // fragment.
            args.putInt(PACKAGE_ID_ARG, packageId);
            return this;
        }

    }

}
