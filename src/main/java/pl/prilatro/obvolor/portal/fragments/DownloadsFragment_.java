/*
 * Subclass of DownloadsFragment that carries out the injection its annotations declare. In
 * onCreate it fills each bean field from its getInstance_ factory, reads the cell width from
 * resources, takes the product id from the arguments and then from saved state. After the view is
 * created it looks up the views, attaches click handlers and calls setup; onDestroyView clears the
 * view references again. The nested builder creates this subclass, with the product id stored in
 * its arguments.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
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
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp_;
import pl.prilatro.obvolor.portal.views.adapters.DownloadsAdapter_;

public final class DownloadsFragment_ extends DownloadsFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in only for init_ and super.onCreate, so listeners
        // registered meanwhile attach to it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created or after it is destroyed.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the view from the superclass if it supplies one; otherwise it inflates
        // fragment_downloads without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_downloads, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields matches the null check on recyclerView in setup's posted task,
        // which may run after this point.
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
        noDownloads = null;
        acceptCover = null;
    }

    /**
     * Arguments are injected before saved state is restored, so on recreation the saved productId
     * replaces the argument, even when the saved value is null after a scroll.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productWidth = resources_.getDimension(R.dimen.download_item_width);
        injectFragmentArguments_();
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        colSpace = ColSpace4dp_.getInstance_(getActivity());
        appStateController = AppStateController_.getInstance_(getActivity());
        adapter = DownloadsAdapter_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
        mmLoginManager = MmLoginManager_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and runs setup, so setup never runs before
        // the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        noDownloads = hasViews.internalFindViewById(R.id.no_downloads);
        acceptCover = hasViews.internalFindViewById(R.id.accept_cover);
        View logoView = hasViews.internalFindViewById(R.id.logo);
        View acceptedView = hasViews.internalFindViewById(R.id.accepted);
        // A view absent from the layout simply gets no listener.
        if (logoView != null) {
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadsFragment_.this.logo();
                }
            });
        }
        if (acceptedView != null) {
            acceptedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadsFragment_.this.accepted();
                }
            });
        }
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Without this key, productId keeps its current value.
            if (args.containsKey(PRODUCT_ID_ARG)) {
                productId = ((Integer) args.getSerializable(PRODUCT_ID_ARG));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current productId, which is null once scrollToProduct has scrolled, so a
        // recreated fragment does not scroll again.
        outState.putSerializable(PRODUCT_ID_ARG, productId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // A saved bundle always wins over the argument, including when the saved value is null.
        productId = ((Integer) savedInstanceState.getSerializable(PRODUCT_ID_ARG));
    }
    public static final String PRODUCT_ID_ARG = "productId";

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DownloadsFragment> {

        @Override
        public DownloadsFragment build() {
            // The builder returns this subclass rather than the base class, so injection and view
            // binding take place.
            DownloadsFragment_ fragment_ = new DownloadsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ productId(Integer productId) {
            args.putSerializable(PRODUCT_ID_ARG, productId);
            return this;
        }
    }

}
