/*
 * Subclass that fills TvBaseFragment's login-manager and strings beans in init_ before the base
 * onCreate runs, and wires a click on any view with id logo to logo(). The content view is taken
 * exactly as the base class returns it, with no layout of its own to inflate. The nested builder
 * creates this subclass with the builder's arguments.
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
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class TvBaseFragment_
    extends TvBaseFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap scopes listener registration inside init_ to this instance, and the
        // prior notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // No fallback inflation here: if the base class returns null, contentView_ stays null and
        // every view lookup returns null.
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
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
        // Only a plain click is bound here, with no long-click handler; a layout without a logo
        // view gets no listener.
        View view_logo = ((View) hasViews.internalFindViewById(R.id.logo));
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TvBaseFragment_.this.logo();
                }
            }
            );
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, TvBaseFragment> {


        @Override
        public TvBaseFragment build() {
            // Instantiating the subclass is what makes the bean injection in init_ happen; the
            // builder's arguments are then attached.
            TvBaseFragment_ fragment_ = new TvBaseFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
