/*
 * Concrete subclass of CatalogFragment that fills its annotated fields. In onCreate it reads the
 * product width, copies the fragment arguments and fetches each bean instance. onCreateView
 * inflates fragment_catalog when the parent returns no view. Once the view exists, onViewCreated
 * fires the notifier, and onViewChanged looks up each annotated view by id, hooks the logo click
 * and then calls setup, so setup runs again on every new view. onDestroyView clears the view
 * fields, and the nested builder packs arguments into the Bundle that injectFragmentArguments_
 * reads back under the same keys.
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
import org.parceler.Parcels;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager_;
import pl.prilatro.obvolor.portal.managers.ProductsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesManager_;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.FilterView;
import pl.prilatro.obvolor.portal.views.SortView;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter_;

public final class CatalogFragment_ extends CatalogFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle keys shared by the builder and injectFragmentArguments_; both sides must use the same
     * string for an argument to arrive.
     */
    public static final String FILTER_OPTIONS_ARG = "filterOptions";
    public static final String ITEM_LAYOUT_ARG = "itemLayout";
    public static final String SHOW_SERIES_ARG = "showSeries";
    public static final String SORT_OPTIONS_ARG = "sortOptions";
    private View contentView_;
    /**
     * Collects the view-changed listeners registered during this fragment's onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this fragment's own while init_ runs, so the
        // registration there lands on onViewChangedNotifier_; the previous one is restored
        // afterwards. init_ runs before super.onCreate, so the fields are filled before the
        // parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so lookups return null
        // instead of searching.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent wins; otherwise the layout is inflated without attaching
        // it to the container, leaving that to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_catalog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The parent runs first so it can still use recyclerView to detach the adapter; only then
        // are the view references dropped, which lets posted tasks see null.
        super.onDestroyView();
        contentView_ = null;
        sortView = null;
        filterView = null;
        loading = null;
        categories = null;
        parentLock = null;
        noElements = null;
        toolbar = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Relies on the fragment being attached, which holds by the time onCreate runs.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension returns the resource converted to pixels as a float.
        productWidth = resources_.getDimension(R.dimen.product_width);
        // Arguments are copied before the beans are fetched, and each one only if its key is
        // present.
        injectFragmentArguments_();
        productsManager = ProductsManager_.getInstance_(getActivity());
        seriesManager = SeriesManager_.getInstance_(getActivity());
        productManager = ProductDetailsManager_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        adapter = CatalogAdapter_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on the listener registered in init_, which binds the views and
        // runs setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CatalogFragment_.FragmentBuilder_ builder() {
        return new CatalogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves the matching field null; setup checks toolbar but
        // uses the other fields directly.
        sortView = ((SortView) hasViews.internalFindViewById(R.id.sort_view));
        filterView = ((FilterView) hasViews.internalFindViewById(R.id.filter_view));
        loading = hasViews.internalFindViewById(R.id.loading);
        categories = hasViews.internalFindViewById(R.id.categories);
        parentLock = hasViews.internalFindViewById(R.id.parentLock);
        noElements = hasViews.internalFindViewById(R.id.noElements);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler_view));
        // The logo click goes to logo() when the layout has such a view; setup may hide that view
        // afterwards.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        // Called last, so every view field above is already set when setup runs.
        setup();
    }

    private void injectFragmentArguments_() {
        // Without a Bundle or without a key, the field keeps its declared default: YEAR, DEFAULT,
        // false, and null for itemLayout.
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(ITEM_LAYOUT_ARG)) {
                // The builder stores itemLayout as a Serializable, so it is read back and cast
                // from that form.
                itemLayout = ((Integer) args_.getSerializable(ITEM_LAYOUT_ARG));
            }
            if (args_.containsKey(SORT_OPTIONS_ARG)) {
                // Sort and filter options travel wrapped by Parcels and are unwrapped here to
                // their model types.
                sortOptions = ((SortOptions) Parcels.unwrap(args_.getParcelable(SORT_OPTIONS_ARG)));
            }
            if (args_.containsKey(FILTER_OPTIONS_ARG)) {
                filterOptions = ((FilterOptions) Parcels.unwrap(args_.getParcelable(FILTER_OPTIONS_ARG)));
            }
            if (args_.containsKey(SHOW_SERIES_ARG)) {
                showSeries = args_.getBoolean(SHOW_SERIES_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CatalogFragment_.FragmentBuilder_, CatalogFragment>
    {


        @Override
        public CatalogFragment build() {
            // Creates the subclass, so injection and view binding happen, while the caller sees
            // the base type.
            CatalogFragment_ fragment_ = new CatalogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public CatalogFragment_.FragmentBuilder_ itemLayout(Integer itemLayout) {
            args.putSerializable(ITEM_LAYOUT_ARG, itemLayout);
            return this;
        }

        public CatalogFragment_.FragmentBuilder_ sortOptions(SortOptions sortOptions) {
            args.putParcelable(SORT_OPTIONS_ARG, Parcels.wrap(sortOptions));
            return this;
        }

        public CatalogFragment_.FragmentBuilder_ filterOptions(FilterOptions filterOptions) {
            args.putParcelable(FILTER_OPTIONS_ARG, Parcels.wrap(filterOptions));
            return this;
        }

        /**
         * Stored as a plain boolean; omitting it leaves showSeries false.
         */
        public CatalogFragment_.FragmentBuilder_ showSeries(boolean showSeries) {
            args.putBoolean(SHOW_SERIES_ARG, showSeries);
            return this;
        }

    }

}
