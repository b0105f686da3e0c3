/*
 * Extends ParentPinFragment to fill its annotated members. In onCreate it reads the postAction and
 * lockType arguments from the fragment's Bundle and fetches shared beans from the activity, and it
 * inflates the login layout when the parent returns no view. After onViewCreated fires this
 * fragment's notifier, onViewChanged binds the button, PIN field, toolbar and form layout, wires
 * the logo and login button clicks, and calls setup(). The nested builder writes both arguments
 * under the same keys that injectFragmentArguments_ reads, so a fragment built with it gets those
 * values back in onCreate.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dd.CircularProgressButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager_;
import pl.prilatro.obvolor.portal.managers.ProductsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager_;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ParentPinFragment_
    extends ParentPinFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Bundle key for postAction; it must match between the builder's putSerializable and
     * injectFragmentArguments_.
     */
    public static final String POST_ACTION_ARG = "postAction";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public static final String LOCK_TYPE_ARG = "lockType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes onViewChangedNotifier_ the current notifier while init_ registers this fragment as
        // a listener, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null until onCreateView stores the view, and null again after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T)(contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the parent login layout without attaching it, and only when the parent class
        // returned no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_parent_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping the bound views after destruction stops the fragment from holding a dead view
        // tree. They are rebound when a new view is created.
        loginButton = null;
        pin = null;
        toolbar = null;
        pinForm = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are injected before the beans and before super.onCreate, so postAction and
        // lockType are set before any later lifecycle step reads them.
        injectFragmentArguments_();
        vodCategoryProvider = VodCategoryProvider_.getInstance_(getActivity());
        seriesCategoryProvider = SeriesCategoryProvider_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        parentPinManager = ParentPinManager_.getInstance_(getActivity());
        productsManager = ProductsManager_.getInstance_(getActivity());
        subscriberDetailManager = SubscriberDetailManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, which binds the views and then runs setup().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ParentPinFragment_.FragmentBuilder_ builder() {
        return new ParentPinFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loginButton = ((CircularProgressButton) hasViews.internalFindViewById(R.id.loginButton));
        pin = ((EditText) hasViews.internalFindViewById(R.id.pin));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        pinForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.pinForm));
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
            // Finds the login button again to attach its click handler; if the view is missing,
            // the wiring is simply skipped.
            View view = hasViews.internalFindViewById(R.id.loginButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        loginButton();
                    }

                }
                );
            }
        }
        // setup() runs only after all view fields and click handlers are in place, because it uses
        // loginButton and toolbar.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing bundle or key leaves the field null, which update() in the parent class treats
        // as nothing to do.
        if (args_!= null) {
            if (args_.containsKey(POST_ACTION_ARG)) {
                // The enum was stored as Serializable, so it is read back and cast to the same
                // enum type.
                postAction = ((ParentPinFragment.PostAction) args_.getSerializable(POST_ACTION_ARG));
            }
            if (args_.containsKey(LOCK_TYPE_ARG)) {
                lockType = ((ParentPinManager.LockType) args_.getSerializable(LOCK_TYPE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ParentPinFragment_.FragmentBuilder_, ParentPinFragment>
    {


        @Override
        public ParentPinFragment build() {
            ParentPinFragment_ fragment_ = new ParentPinFragment_();
            // Attaches everything set through postAction() and lockType() as the fragment's
            // arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ParentPinFragment_.FragmentBuilder_ postAction(ParentPinFragment.PostAction postAction) {
            // Returns the builder itself so calls can be chained, for example
            // builder().postAction(...).lockType(...).build().
            args.putSerializable(POST_ACTION_ARG, postAction);
            return this;
        }

        public ParentPinFragment_.FragmentBuilder_ lockType(ParentPinManager.LockType lockType) {
            args.putSerializable(LOCK_TYPE_ARG, lockType);
            return this;
        }

    }

}
