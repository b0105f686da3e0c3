/*
 * Concrete AndroidAnnotations subclass of RegisterFragment that does the wiring its annotations
 * ask for. onCreate installs this fragment's own notifier, lets init_ inject the manager, toast
 * and bus beans, then restores the previous notifier. onCreateView inflates fragment_register when
 * the base returns no view and keeps it in contentView_; onViewCreated then fires onViewChanged,
 * which looks up each annotated view, attaches the click and long-click listeners and finally
 * calls setup. onDestroyView nulls the view fields, so they are only usable between onViewChanged
 * and onDestroyView. Instances are obtained through builder().
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dd.CircularProgressButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.RegisterManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RegisterFragment_
    extends RegisterFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of the current view hierarchy; null before onCreateView and after onDestroyView, and
     * then internalFindViewById returns null for every id.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in for the duration of init_ so registerOnViewChangedListener
        // attaches this fragment to its own notifier; the previous one is put back afterwards,
        // even though onCreate of the base ran in between.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_ .findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; the layout named by the annotation is inflated
        // only when it did not.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_register, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and every bound view lets the old hierarchy be released; the next
        // onCreateView and onViewChanged bind fresh ones.
        contentView_ = null;
        registerButton = null;
        login = null;
        password = null;
        toolbar = null;
        loginForm = null;
        passwordForm = null;
        agreementsContainer = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each bean is fetched with the activity during onCreate, so all of them are set before
        // any view callback or setup uses them.
        registerManager = RegisterManager_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view exists, so the lookups in it search the inflated
        // layout rather than returning null.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The Builder for the {@link RegisterFragment} fragment.
     * 
     * @see {@link org.androidannotations.api.builder.FragmentBuilder}
     * @see org.androidannotations.api.FragmentArgs
     */
    public static RegisterFragment_.FragmentBuilder_ builder() {
        return new RegisterFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        registerButton = ((CircularProgressButton) hasViews.internalFindViewById(R.id.registerButton));
        login = ((EditText) hasViews.internalFindViewById(R.id.login));
        password = ((EditText) hasViews.internalFindViewById(R.id.password));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loginForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.loginForm));
        passwordForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.passwordForm));
        agreementsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.agreementsContainer));
        loading = ((View) hasViews.internalFindViewById(R.id.loading));
        {
            // The logo listener is attached only if the layout has a view with that id; setup
            // later hides this same toolbar logo.
            View view = hasViews.internalFindViewById(R.id.logo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(android.view.View view) {
                        logo();
                    }

                }
                );
            }
        }
        {
            // The register button gets a click handler here and a long-click handler in the next
            // block, so both gestures reach the fragment.
            View view = hasViews.internalFindViewById(R.id.registerButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(android.view.View view) {
                        registerButton();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.registerButton);
            if (view!= null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {


                    @Override
                    public boolean onLongClick(android.view.View view) {
                        // Returning true consumes the long press, so releasing it does not also
                        // deliver a click that would submit the form.
                        fillWithDebugData();
                        return true;
                    }

                }
                );
            }
        }
        // setup runs last, after every view field and listener is in place, because it
        // dereferences toolbar, registerButton and login.
        setup();
    }

    /**
     * The Fragment Builder for the {@link RegisterFragment} fragment.
     * 
     * @see {@link org.androidannotations.api.builder.FragmentBuilder}
     * @see org.androidannotations.api.FragmentArgs
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<RegisterFragment_.FragmentBuilder_, RegisterFragment>
    {


        @Override
        public RegisterFragment build() {
            // The builder always produces this subclass, since only it performs the injection and
            // view binding; arguments collected by the builder become the fragment's arguments.
            RegisterFragment_ fragment_ = new RegisterFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
