/*
 * Completes DevicesFragment at runtime. During onCreate, init_ registers this fragment as a
 * view-changed listener and fills the four bean fields. onCreateView inflates fragment_devices
 * when the superclass supplies no view. onViewCreated fires the notifier, whose onViewChanged
 * looks up toolbar, loading and recyclerView, hooks the logo click and then calls setup.
 * onDestroyView nulls the view fields, and FragmentBuilder_ produces instances that carry the
 * builder's arguments.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DevicesProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.DevicesAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp_;

/**
 * Subclass that fills beans and views for DevicesFragment. Create it through builder().
 */
public final class DevicesFragment_ extends DevicesFragment implements HasViews, OnViewChangedListener {

    /**
     * Root of the inflated layout and the only source for internalFindViewById. It is non-null
     * from onCreateView until onDestroyView.
     */
    private View contentView_;

    /**
     * Each instance has its own notifier, so notifyViewChanged reaches only the listeners
     * registered while this fragment was being created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Routes the view-changed listener registered in init_ to this fragment's notifier. The
        // previous notifier is restored after onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first, so the beans are already set when the superclass onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) (contentView_ == null ? null : contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The inflated view is not attached to container, because the fragment manager adds
            // it.
            contentView_ = inflater.inflate(R.layout.fragment_devices, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy be released. A fresh view rebinds
        // them in onViewChanged.
        contentView_ = null;
        toolbar = null;
        loading = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        devicesProvider = DevicesProvider_.getInstance_(getActivity());
        rowSpace = RowSpace4dp_.getInstance_(getActivity());
        adapter = DevicesAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is absent from the layout.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = ((View) hasViews.internalFindViewById(R.id.loading));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        {
            View view = hasViews.internalFindViewById(R.id.logo);
            // The logo is optional, so the listener is set only when it exists.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DevicesFragment_.this.logo();
                    }
                });
            }
        }
        // setup runs only after all view fields are bound; recyclerView must not be null here.
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DevicesFragment> {

        @Override
        public DevicesFragment build() {
            DevicesFragment_ fragment_ = new DevicesFragment_();
            // Only the builder's own arguments are passed, because this fragment defines none to
            // inject.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
