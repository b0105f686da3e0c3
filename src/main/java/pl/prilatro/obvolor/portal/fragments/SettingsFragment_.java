/*
 * Subclass of SettingsFragment that does the base class's wiring. In onCreate it fetches the
 * settings adapter and the toast, login, bus, parent-pin, subscriber-detail and adult-action
 * helpers, and restores apiInfoEnabled from saved state; once the view exists it binds the
 * RecyclerView and toolbar, attaches the logo click handler and calls setup(). A per-fragment
 * OnViewChangedNotifier is current only while init_ runs, and onViewCreated fires it.
 * onSaveInstanceState writes apiInfoEnabled back under the same key that the restore reads.
 */
package pl.prilatro.obvolor.portal.fragments;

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
import pl.prilatro.obvolor.portal.managers.AdultActionManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ParentPinManager_;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.SettingsAdapter_;

public final class SettingsFragment_
    extends SettingsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current so the registration in init_ reaches it; the
        // old one is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever there is no current view, before creation or after destruction.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A base-supplied view is kept; otherwise the recycler layout is inflated unattached, for
        // the fragment manager to attach.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_recycler, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Because the instance is retained, these references must be dropped when the view goes,
        // or the fragment would hold an old view across recreation.
        recyclerView = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Helpers come from getActivity(), so this relies on the fragment being attached during
        // onCreate.
        adapter = SettingsAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        parentPinManager = ParentPinManager_.getInstance_(getActivity());
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(getActivity());
        adultActionManager = AdultActionManager_.getInstance_(getActivity());
        // Restoring inside init_ puts apiInfoEnabled in place before the base onCreate runs. For a
        // retained instance onCreate is not called again, so this restore applies when the
        // fragment is recreated from saved state.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the view exists, so every lookup in onViewChanged searches a non-null
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsFragment_.FragmentBuilder_ builder() {
        return new SettingsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        // A layout without a logo view leaves the handler unattached.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        // setup() runs only after recyclerView and toolbar are assigned, since it configures both.
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same literal key that restoreSavedInstanceState_ reads, so the two must change
        // together.
        outState.putBoolean("apiInfoEnabled", apiInfoEnabled);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, and apiInfoEnabled keeps its field default.
        if (savedInstanceState == null) {
            return ;
        }
        // getBoolean yields false if the key is absent from the bundle.
        apiInfoEnabled = (savedInstanceState.getBoolean("apiInfoEnabled"));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsFragment_.FragmentBuilder_, SettingsFragment>
    {


        @Override
        public SettingsFragment build() {
            // Always builds this subclass so injection and state restore run, returned as the base
            // type.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
