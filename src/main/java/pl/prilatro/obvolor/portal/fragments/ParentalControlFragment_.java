/*
 * Extends ParentalControlFragment to fill its annotated members. onCreate reads the lockType and
 * postAction arguments and fetches the shared managers, bus and toast helper from the activity.
 * onCreateView inflates the agreement layout when the parent returns no view. Once onViewCreated
 * fires this fragment's notifier, onViewChanged binds the toolbar, text, loading and body views,
 * wires the logo and confirm clicks, and calls setup(). The builder stores both arguments under
 * the keys that injectFragmentArguments_ reads back.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AdultActionManager_;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.ProductsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesManager_;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ParentalControlFragment_
    extends ParentalControlFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Key shared by the builder's lockType() and injectFragmentArguments_.
     */
    public static final String LOCK_TYPE_ARG = "lockType";
    public static final String POST_ACTION_ARG = "postAction";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to the current static notifier, so this fragment's own
        // notifier is installed first and the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // A null result here is what leaves the bound view fields null before the view exists.
        if (contentView_ == null) {
            return null;
        }
        return ((T)(contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates only when the parent class supplied no view; the container provides layout
        // parameters but the view is not attached to it.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.parent_control_screen, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
        text = null;
        // Nulling loading also makes the parent's update() return early for events that arrive
        // after the view is gone.
        loading = null;
        body = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before super.onCreate, so lockType and postAction are available to
        // every later lifecycle step.
        injectFragmentArguments_();
        adultActionManager = AdultActionManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        productsManager = ProductsManager_.getInstance_(getActivity());
        seriesManager = SeriesManager_.getInstance_(getActivity());
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding and setup() happen here, after the view tree exists, and repeat for each new
        // view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ParentalControlFragment_.FragmentBuilder_ builder() {
        return new ParentalControlFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        text = ((TextView) hasViews.internalFindViewById(R.id.text));
        loading = hasViews.internalFindViewById(R.id.loading);
        body = hasViews.internalFindViewById(R.id.body);
        {
            View view = hasViews.internalFindViewById(R.id.logo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        logo();
                    }

                }
                );
            }
        }
        {
            // The confirm view is looked up only to attach the click that calls confirm(); if it
            // is absent, no handler is set.
            View view = hasViews.internalFindViewById(R.id.confirm);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        confirm();
                    }

                }
                );
            }
        }
        // Runs setup() after all fields are bound, because setup() touches the toolbar.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing bundle or key leaves the field null, so the parent's update() skips that
        // switch.
        if (args_!= null) {
            if (args_.containsKey(LOCK_TYPE_ARG)) {
                lockType = ((ParentPinManager.LockType) args_.getSerializable(LOCK_TYPE_ARG));
            }
            if (args_.containsKey(POST_ACTION_ARG)) {
                // Read back as Serializable and cast to this fragment's own PostAction enum, which
                // is distinct from ParentPinFragment's.
                postAction = ((ParentalControlFragment.PostAction) args_.getSerializable(POST_ACTION_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ParentalControlFragment_.FragmentBuilder_, ParentalControlFragment>
    {


        @Override
        public ParentalControlFragment build() {
            ParentalControlFragment_ fragment_ = new ParentalControlFragment_();
            // Passes the builder's bundle, filled by lockType() and postAction(), as the new
            // fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ParentalControlFragment_.FragmentBuilder_ lockType(ParentPinManager.LockType lockType) {
            args.putSerializable(LOCK_TYPE_ARG, lockType);
            return this;
        }

        public ParentalControlFragment_.FragmentBuilder_ postAction(ParentalControlFragment.PostAction postAction) {
            // Returns the builder so calls can be chained, for example
            // builder().lockType(...).postAction(PostAction.showPin).build().
            args.putSerializable(POST_ACTION_ARG, postAction);
            return this;
        }

    }

}
