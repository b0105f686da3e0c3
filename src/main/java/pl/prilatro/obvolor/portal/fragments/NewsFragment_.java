/*
 * Wires NewsFragment through the AndroidAnnotations runtime. In onCreate it fetches the banners
 * manager and event bus instances and registers for view notifications. onCreateView inflates
 * fragment_news when the parent supplies no view. After the view is created, onViewChanged binds
 * pager, indicator and bannersContainer, attaches the optional logo click and runs setup().
 * builder() produces this subclass, and onDestroyView nulls each bound view so none outlives the
 * layout.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.relex.circleindicator.CircleIndicator;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BannersManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class NewsFragment_ extends NewsFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static notifier around init_ and super.onCreate makes the registration in
        // init_ target this fragment's own notifier; the old notifier is put back after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // null whenever no content view is held, before creation or after destruction.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback: the layout named in the @EFragment annotation is inflated without
            // attaching it to the container.
            contentView_ = inflater.inflate(R.layout.fragment_news, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super first, then the bound views are cleared, so the parent's teardown still sees them.
        super.onDestroyView();
        contentView_ = null;
        pager = null;
        indicator = null;
        bannersContainer = null;
    }

    @SuppressWarnings("static-method")
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bannersManager = BannersManager_.getInstance_(getActivity());
        // Fetched from getActivity() during onCreate, when the fragment is already attached to its
        // activity.
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged for this fragment once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // pager and indicator must be bound before setup(), which sets the adapter on pager and
        // links indicator to it.
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        indicator = ((CircleIndicator) hasViews.internalFindViewById(R.id.indicator));
        bannersContainer = hasViews.internalFindViewById(R.id.bannersContainer);
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        // Optional view; no listener is set when the layout has no logo.
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logo();
                }
            });
        }
        // Called after all bindings so setup() finds every view in place.
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NewsFragment> {


        @Override
        public NewsFragment build() {
            // Arguments gathered by the builder are attached before the fragment is returned.
            NewsFragment_ fragment_ = new NewsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
