/*
 * Subclass of SearchPager that injects the start page argument, the four search managers and the
 * event bus in onCreate. Once the view exists, it binds pager, tabLayout and search and calls
 * setup. Its FragmentBuilder_ writes the start page into the arguments Bundle under the key that
 * injectFragmentArguments_ reads, and onDestroyView drops the view references.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.SearchCatchupManager_;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager_;
import pl.prilatro.obvolor.portal.managers.SearchSeriesManager_;
import pl.prilatro.obvolor.portal.managers.SearchVodManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.MaterialSearchView;

public final class SearchPager_
    extends SearchPager
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key shared by FragmentBuilder_.startPage and injectFragmentArguments_.
     */
    public final static String START_PAGE_ARG = "startPage";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is swapped in while init_ runs, so this listener is registered
        // on onViewChangedNotifier_; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the managers, the bus and the start page are set before
        // base class code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Returns null whenever no content view is held, that is, before onCreateView or after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the base class supplies no view.
            contentView_ = inflater.inflate(R.layout.search, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, internalFindViewById returns null and the view fields stay null until the
        // next onViewChanged.
        contentView_ = null;
        pager = null;
        tabLayout = null;
        search = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        searchVodManager = SearchVodManager_.getInstance_(getActivity());
        searchCatchupManager = SearchCatchupManager_.getInstance_(getActivity());
        searchEpgManager = SearchEpgManager_.getInstance_(getActivity());
        searchSeriesManager = SearchSeriesManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment, which binds the views and then calls setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        search = ((MaterialSearchView) hasViews.internalFindViewById(R.id.search));
        // The logo view is optional; a click handler calling logo is attached only when the layout
        // has one.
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
        // Without arguments, or without the key, startPage keeps its default of Vod.
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(START_PAGE_ARG)) {
                startPage = ((StartPage) args.getSerializable(START_PAGE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SearchPager>
    {


        @Override
        public SearchPager build() {
            // Builds the subclass, so the injection above takes place.
            SearchPager_ fragment_ = new SearchPager_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ startPage(StartPage startPage) {
            args.putSerializable(START_PAGE_ARG, startPage);
            return this;
        }

    }

}
