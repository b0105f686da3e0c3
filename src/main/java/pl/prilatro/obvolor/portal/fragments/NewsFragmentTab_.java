/*
 * Wires NewsFragmentTab through the AndroidAnnotations runtime. In onCreate it fetches the manager
 * and bus instances and registers itself for view notifications. onCreateView inflates
 * fragment_news_tab when the parent returns no view. Once the view exists, onViewChanged binds
 * recyclerView, hooks the optional logo click and calls setup(). builder() creates instances of
 * this subclass, and onDestroyView clears the bound views.
 */
package pl.prilatro.obvolor.portal.fragments;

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
import pl.prilatro.obvolor.portal.managers.BannersManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class NewsFragmentTab_ extends NewsFragmentTab implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_ and super.onCreate, so
        // registerOnViewChangedListener lands on this instance's notifier; the previous one is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups in those windows
        // find nothing.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_news_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super runs first, so NewsFragmentTab.onDestroyView can still detach the adapter from
        // recyclerView before the field is cleared.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
    }

    @SuppressWarnings("static-method")
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bannersManager = BannersManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding is triggered here, once the view exists, so setup() runs against inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        // The logo view may be missing from the layout; a click listener is attached only when it
        // is found.
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logo();
                }
            });
        }
        // Runs last because setup() uses recyclerView at once.
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NewsFragmentTab> {


        @Override
        public NewsFragmentTab build() {
            // Returns this subclass so that injection and view binding happen for the new
            // fragment.
            NewsFragmentTab_ fragment_ = new NewsFragmentTab_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
