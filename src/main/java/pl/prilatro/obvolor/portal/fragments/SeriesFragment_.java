/*
 * Subclass of SeriesFragment that does the base class's wiring. In onCreate it reads the product
 * width dimension and fetches the series managers, catalog adapter, event bus, toast and action
 * helpers; once the view exists it binds the loading view, toolbar and RecyclerView, attaches the
 * logo click handler and calls setup(). A per-fragment OnViewChangedNotifier is installed only
 * around init_, and onViewCreated fires it. onDestroyView clears the view references, and
 * FragmentBuilder_ creates instances with an arguments bundle.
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
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter_;

public final class SeriesFragment_
    extends SeriesFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this fragment's notifier current means the registration inside init_ lands on it;
        // the previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no view yet, or after destruction, lookups return null rather than failing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class view is kept if supplied; otherwise the series layout is inflated without
        // attaching, leaving attachment to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_series, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing these after teardown also makes the posted column-count runnable in setup() see
        // a null recyclerView and stop.
        loading = null;
        toolbar = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension returns the size already converted to pixels, matching the pixel width that
        // setup() divides by it.
        productWidth = resources_.getDimension(R.dimen.product_width);
        // Every bean comes from getActivity(), so onCreate must run while the fragment is
        // attached.
        seriesManager = SeriesManager_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        adapter = CatalogAdapter_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the view exists, so onViewChanged can resolve every widget from
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SeriesFragment_.FragmentBuilder_ builder() {
        return new SeriesFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loading = hasViews.internalFindViewById(R.id.loading);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        // A layout without a logo view just gets no click handler.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        // setup() is called only after loading, toolbar and recyclerView are assigned, since it
        // uses all three.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SeriesFragment_.FragmentBuilder_, SeriesFragment>
    {


        @Override
        public SeriesFragment build() {
            // Always builds this subclass so injection happens, returned as the base type.
            SeriesFragment_ fragment_ = new SeriesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
