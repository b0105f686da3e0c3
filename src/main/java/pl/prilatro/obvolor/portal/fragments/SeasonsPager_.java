/*
 * Subclass that wires SeasonsPager. During onCreate it registers itself on its own view-change
 * notifier and looks up the login manager and REST client instances. After onViewCreated it binds
 * the pager, hooks the logo click and calls setup. The layout is inflated only when the base
 * onCreateView returns no view, and onDestroyView clears the view and pager references.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;

public final class SeasonsPager_
    extends SeasonsPager
    implements HasViews, OnViewChangedListener
{


    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier around init_ makes the listener registration land on this
        // fragment's own notifier. The previous notifier is then put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.seasons_pager, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing pager avoids holding the destroyed view. The next onViewChanged binds it again.
        this.pager = null;
    }

    /**
     * Reads no fragment arguments and restores no saved state; it only registers and fetches the
     * two beans.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loginManager = MmLoginManager_.getInstance_(getActivity());
        client = RestClient_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SeasonsPager_.FragmentBuilder_ builder() {
        return new SeasonsPager_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SeasonsPager_.this.logo();
                }
            });
        }
        SeasonsPager_.this.setup();
    }

    /**
     * Has no argument setters, so build attaches only whatever the inherited args bundle holds.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SeasonsPager>
    {


        public SeasonsPager build() {
            SeasonsPager_ fragment_ = new SeasonsPager_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
