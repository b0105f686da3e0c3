/*
 * Subclass of PaymentsFragment that carries out the wiring its annotations declare. onCreate
 * fetches the bean instances from the activity and restores loadedOnce before the parent's
 * onCreate runs. onCreateView inflates fragment_devices. onViewCreated then binds the views by id
 * and calls setup(). onSaveInstanceState writes loadedOnce back under the same key that the
 * restore reads. The builder attaches an argument bundle, though this fragment reads no arguments
 * from it.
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
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.PaymentsProvider_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.PaymentsAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp_;

public final class PaymentsFragment_ extends PaymentsFragment implements HasViews, OnViewChangedListener {

    /**
     * Holds the root view from onCreateView until onDestroyView, and serves internalFindViewById.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ targets it, then restores
        // the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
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
            // Inflated without attaching, because the fragment manager adds the view itself.
            contentView_ = inflater.inflate(R.layout.fragment_devices, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The view fields are cleared after the parent's teardown, so nothing keeps the destroyed
        // view alive.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = PaymentsAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        paymentsProvider = PaymentsProvider_.getInstance_(getActivity());
        rowSpace = RowSpace4dp_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        // Runs after the bean lookups and before super.onCreate, so loadedOnce is correct by the
        // time setup() checks it.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Binds the view fields first and calls setup() last, because setup() uses recyclerView and
     * toolbar.
     */
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = ((View) hasViews.internalFindViewById(R.id.loading));
        {
            View view = hasViews.internalFindViewById(R.id.logo);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PaymentsFragment_.this.logo();
                    }
                });
            }
        }
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "loadedOnce" key must match the one read in restoreSavedInstanceState_.
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh creation has no bundle, which leaves loadedOnce at its default false.
        if (savedInstanceState == null) {
            return;
        }
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PaymentsFragment> {

        @Override
        public PaymentsFragment build() {
            PaymentsFragment_ fragment_ = new PaymentsFragment_();
            // The bundle comes from FragmentBuilder and is attached even though this fragment
            // reads no arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
