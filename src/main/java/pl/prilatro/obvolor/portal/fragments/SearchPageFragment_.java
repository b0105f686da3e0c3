/*
 * Subclass of SearchPageFragment that performs the injection and view binding the base class
 * declares with annotations. onCreate fills the manager fields, the product width and the source
 * argument through init_. onViewCreated then fires the notifier, so onViewChanged can look up
 * loading and recyclerView and call setup, and onDestroyView drops those references.
 * FragmentBuilder_ stores the source in the arguments Bundle that init_ reads back.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.SearchCatchupManager_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.managers.SearchSeriesManager_;
import pl.prilatro.obvolor.portal.managers.SearchVodManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SearchPageFragment_
    extends SearchPageFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key shared by FragmentBuilder_.source and injectFragmentArguments_.
     */
    public final static String SOURCE_ARG = "source";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own while init_ registers the
        // listener, then restored, so the registration lands on onViewChangedNotifier_ and not on
        // another fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the managers and the source argument are in place before
        // base class code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView; onViewChanged handles null for
        // the optional logo view.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A content view from the base class takes precedence; the search_page layout is inflated
        // only when the base class returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.search_page, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields lets the posted column runnable in setup detect that the view
        // is gone.
        contentView_ = null;
        loading = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources contextResources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productWidth = contextResources_.getDimension(R.dimen.product_width);
        // If the arguments lack the source key, source stays null, and setup's switch on it throws
        // a NullPointerException.
        injectFragmentArguments_();
        searchVodManager = SearchVodManager_.getInstance_(getActivity());
        searchCatchupManager = SearchCatchupManager_.getInstance_(getActivity());
        searchEpgManager = SearchEpgManager_.getInstance_(getActivity());
        searchSeriesManager = SearchSeriesManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        epgProgramDetailsManager = EpgProgramDetailsManager_.getInstance_(getActivity());
        liveCategoryProvider = LiveCategoryProvider_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after the view exists, which is what gives setup non-null views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Looks views up by id. The logo gets a click handler that calls logo only if the layout has
     * one, and setup runs last, after every field it uses is bound.
     */
    public void onViewChanged(HasViews hasViews) {
        loading = ((View) hasViews.internalFindViewById(R.id.loading));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(SOURCE_ARG)) {
                source = ((Source) args.getSerializable(SOURCE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SearchPageFragment>
    {


        @Override
        public SearchPageFragment build() {
            // Builds the subclass, so injection and binding take place, and returns it typed as
            // the base fragment.
            SearchPageFragment_ fragment_ = new SearchPageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ source(Source source) {
            args.putSerializable(SOURCE_ARG, source);
            return this;
        }

    }

}
