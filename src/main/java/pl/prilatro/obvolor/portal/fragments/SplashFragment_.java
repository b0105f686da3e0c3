/*
 * Subclass that carries out the wiring SplashFragment declares through annotations. It fills the
 * injected bean fields, inflates the splash layout when the base class supplies no view, and binds
 * the logo's listeners. onCreate installs this instance's notifier around init_, so the listener
 * registration attaches there. onViewCreated then fires that notifier, which calls onViewChanged
 * to find views through internalFindViewById. The nested builder returns this subclass with the
 * builder's arguments attached.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class SplashFragment_
    extends SplashFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier before init_ makes registerOnViewChangedListener
        // attach to it. The previous notifier is restored afterwards, so any enclosing component
        // keeps its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the bean fields are already set when base-class
        // creation code reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // contentView_ is unset before onCreateView and cleared in onDestroyView, so lookups made
        // outside that window return null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating R.layout.splash without attaching it to the container, because
        // the caller adds the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.splash, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        appStateController = AppStateController_.getInstance_(getActivity());
        client = RestClient_.getInstance_(getActivity());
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
        // Both a click and a long click on the logo call logo(); the long-click handler returns
        // true to consume the event. If the layout has no logo view, no listener is set.
        View view_logo = ((View) hasViews.internalFindViewById(R.id.logo));
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SplashFragment_.this.logo();
                }
            }
            );
            view_logo.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    SplashFragment_.this.logo();
                    return true;
                }
            }
            );
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SplashFragment> {


        @Override
        public SplashFragment build() {
            // Builds this subclass rather than the base, so the injection and listener wiring
            // above take effect.
            SplashFragment_ fragment_ = new SplashFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
