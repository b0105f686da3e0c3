/*
 * Wires PaymentsPageFragment at runtime. In onCreate it injects the bean fields and the product
 * width. When the view exists, it binds the view fields and click listeners, and then calls setup.
 * Its own notifier is made current only during onCreate, so the listener registration in init_
 * lands on it, and the previous notifier is restored afterwards. The layout is inflated only when
 * the superclass returns no view. onDestroyView drops all view references, and builder creates
 * instances carrying arguments.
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
import pl.prilatro.obvolor.portal.managers.ActivePaymentsProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.ActivePaymentsAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp_;

public final class PaymentsPageFragment_ extends PaymentsPageFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in init_ target onViewChangedNotifier_, and
        // restoring it afterwards leaves other components' notifiers unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created and after it is destroyed.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass takes priority, and the layout is inflated only as a
        // fallback.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_active_payments, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The superclass runs first so that its recyclerView.setAdapter(null) still finds the view
        // before the fields are cleared.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        loading = null;
        loginCover = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity, because the beans and the dimension are all resolved through
        // it.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        productWidth = resources_.getDimension(R.dimen.current_program_width);
        adapter = ActivePaymentsAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        activePaymentsProvider = ActivePaymentsProvider_.getInstance_(getActivity());
        colSpace = ColSpace4dp_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the view fields and runs setup once the view
        // hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerView);
        loading = (View) hasViews.internalFindViewById(R.id.loading);
        loginCover = (View) hasViews.internalFindViewById(R.id.loginCover);
        // Either view may be missing from the layout, and a click listener is attached only to a
        // view that is found.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_loginButton = hasViews.internalFindViewById(R.id.loginButton);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PaymentsPageFragment_.this.logo();
                }

            }
            );
        }
        if (view_loginButton!= null) {
            view_loginButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PaymentsPageFragment_.this.loginButton();
                }
            }
            );
        }
        // setup runs last because it depends on recyclerView being bound.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PaymentsPageFragment>
    {


        @Override
        public PaymentsPageFragment build() {
            // Returns the subclass so that the injection and view wiring above apply to built
            // fragments.
            PaymentsPageFragment_ fragment_ = new PaymentsPageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
