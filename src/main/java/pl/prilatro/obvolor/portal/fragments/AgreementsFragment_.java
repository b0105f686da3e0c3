/*
 * Generated subclass that performs AndroidAnnotations injection for AgreementsFragment. Before the
 * base onCreate runs, onCreate installs this fragment's notifier, registers for view callbacks and
 * fetches the ToastUtils, Strings, EventBus and AgreementsManager beans. onCreateView inflates
 * fragment_agreements when the base returns no view. onViewCreated then triggers onViewChanged,
 * which binds the four views, hooks the logo and confirm clicks and calls setup. onDestroyView
 * nulls every bound view so none outlives its layout.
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
import pl.prilatro.obvolor.portal.managers.AgreementsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class AgreementsFragment_ extends AgreementsFragment
        implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier only for the duration of init_ and the base onCreate,
        // then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the layout named in the @EFragment annotation when the base class supplies
        // no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_agreements, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared so the fragment keeps no references to the destroyed view hierarchy.
        recyclerView = null;
        toolbar = null;
        loading = null;
        confirm = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        toastUtils = ToastUtils_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        agreementsManager = AgreementsManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups return null for ids missing from the layout; setup null-checks only toolbar, so
        // recyclerView, loading and confirm must exist.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        confirm = hasViews.internalFindViewById(R.id.confirm);
        // The logo click is bound only when such a view exists; setup hides this same view
        // afterwards.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logo();
                }
            });
        }
        if (confirm != null) {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm();
                }
            });
        }
        // Called last, after every view field is assigned, because setup reads them.
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AgreementsFragment> {

        @Override
        public AgreementsFragment build() {
            // Builds the generated subclass so injection and view binding take place.
            AgreementsFragment_ fragment_ = new AgreementsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
