/*
 * Subclass of CatalogForKidsFragment that fills in its arguments, a dimension resource, its
 * singleton beans and its views, and provides a builder. onCreate runs init_ under this fragment's
 * own view notifier. init_ reads the product width, unpacks the four arguments, and fetches the
 * managers, adapter, event bus and toast helper. When the view is created, onViewChanged binds the
 * eight view fields, hooks the logo click to logo(), and then calls setup. The setup override
 * clears filters on first run, hides categories and sets the toolbar title. onDestroyView nulls
 * the view fields.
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

public final class CatalogForKidsFragment_ extends CatalogForKidsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the builder and injectFragmentArguments_. sortOptions and
     * filterOptions are stored as Parceler wrappers, and itemLayout is stored as a Serializable
     * Integer.
     */
    public final static String ITEM_LAYOUT_ARG = "itemLayout";

    public final static String SORT_OPTIONS_ARG = "sortOptions";

    public final static String FILTER_OPTIONS_ARG = "filterOptions";

    public final static String SHOW_SERIES_ARG = "showSeries";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes registerOnViewChangedListener in init_ attach to this fragment's
        // notifier. The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the catalog layout when the superclass returns no view;
        // internalFindViewById depends on contentView_ being set here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_catalog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // This list mirrors the fields assigned in onViewChanged, so a view field added there must
        // also be cleared here.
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
        // Runs in onCreate, before super.onCreate, using the attached activity for both resources
        // and bean lookups.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension returns the dimension as a float in pixels, already scaled for the device's
        // display metrics.
        productWidth = resources_.getDimension(R.dimen.product_width);
        injectFragmentArguments_();
        // Each bean, including the catalog adapter, is obtained through its getInstance_ method
        // with the activity as context.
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
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        sortView = ((SortView) hasViews.internalFindViewById(R.id.sort_view));
        filterView = ((FilterView) hasViews.internalFindViewById(R.id.filter_view));
        // Views without a cast are assigned as found, and an id absent from the layout leaves its
        // field null.
        loading = hasViews.internalFindViewById(R.id.loading);
        categories = hasViews.internalFindViewById(R.id.categories);
        parentLock = hasViews.internalFindViewById(R.id.parentLock);
        noElements = hasViews.internalFindViewById(R.id.noElements);
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler_view));
        // The logo view is optional, so the click listener is attached only when the layout
        // contains it.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CatalogForKidsFragment_.this.logo();
                }

            }
            );
        }
        // setup is called last, after every view field and the logo listener are in place, since
        // the setup chain touches categories and toolbar.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(ITEM_LAYOUT_ARG)) {
                // The builder stores itemLayout with putSerializable, so it is read back with
                // getSerializable and a cast and may be null.
                itemLayout = ((Integer) args_.getSerializable(ITEM_LAYOUT_ARG));
            }
            if (args_.containsKey(SORT_OPTIONS_ARG)) {
                // Parcels.unwrap reverses the Parcels.wrap done in the builder to recover the
                // SortOptions object.
                sortOptions = ((SortOptions) Parcels.unwrap(args_.getParcelable(SORT_OPTIONS_ARG)));
            }
            if (args_.containsKey(FILTER_OPTIONS_ARG)) {
                filterOptions = ((FilterOptions) Parcels.unwrap(args_.getParcelable(FILTER_OPTIONS_ARG)));
            }
            if (args_.containsKey(SHOW_SERIES_ARG)) {
                // A missing key leaves the field as the superclass initialised it.
                showSeries = args_.getBoolean(SHOW_SERIES_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CatalogForKidsFragment>
    {


        @Override
        public CatalogForKidsFragment build() {
            // The builder creates the concrete subclass so that the injection above runs; args is
            // the bundle filled by the setters.
            CatalogForKidsFragment_ fragment_ = new CatalogForKidsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ itemLayout(Integer itemLayout) {
            args.putSerializable(ITEM_LAYOUT_ARG, itemLayout);
            return this;
        }

        public FragmentBuilder_ sortOptions(SortOptions sortOptions) {
            // Parcels.wrap turns the options object into a Parcelable so it can be stored in the
            // arguments bundle.
            args.putParcelable(SORT_OPTIONS_ARG, Parcels.wrap(sortOptions));
            return this;
        }

        public FragmentBuilder_ filterOptions(FilterOptions filterOptions) {
            args.putParcelable(FILTER_OPTIONS_ARG, Parcels.wrap(filterOptions));
            return this;
        }

        public FragmentBuilder_ showSeries(boolean showSeries) {
            args.putBoolean(SHOW_SERIES_ARG, showSeries);
            return this;
        }

    }

}
