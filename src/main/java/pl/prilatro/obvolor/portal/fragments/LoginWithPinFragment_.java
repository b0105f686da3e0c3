/*
 * Concrete subclass of LoginWithPinFragment that fills in its arguments, helpers and views.
 * onCreate installs this instance's notifier, registers the fragment as listener, reads lockType
 * and showDownloads from the arguments and looks up the helper instances, all before the parent's
 * onCreate. After the view is created, the notifier calls onViewChanged, which binds the four
 * views, hooks the logo and login button clicks and then runs setup. onDestroyView clears the
 * bound views once the parent's own cleanup has run.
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
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class LoginWithPinFragment_
    extends LoginWithPinFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys read by injectFragmentArguments_; the builder writes the same literals, so both must
     * change together.
     */
    public final static String SHOW_DOWNLOADS_ARG = "showDownloads";
    public final static String LOCK_TYPE_ARG = "lockType";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static LoginWithPinFragment_.FragmentBuilder_ builder() {
        return new LoginWithPinFragment_.FragmentBuilder_();
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null outside the span from onCreateView to onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are injected before the helper lookups and before the parent's onCreate, so
        // the parent sees the passed values.
        injectFragmentArguments_();
        vodCategoryProvider = VodCategoryProvider_.getInstance_(getActivity());
        seriesCategoryProvider = SeriesCategoryProvider_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent returns no view, fragment_login_with_pin is inflated here instead.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login_with_pin, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The parent runs first so its keyboard hiding still has pin bound; the fields are nulled
        // only afterwards.
        super.onDestroyView();
        contentView_ = null;
        loginButton = null;
        pin = null;
        toolbar = null;
        pinForm = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loginButton = ((CircularProgressButton) hasViews.internalFindViewById(R.id.loginButton));
        pin = ((EditText) hasViews.internalFindViewById(R.id.pin));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        pinForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.pinForm));
        View _view_logo = hasViews.internalFindViewById(R.id.logo);
        // A null check guards each listener, so a layout without these ids only leaves the fields
        // null.
        if (_view_logo!= null) {
            _view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginWithPinFragment_.this.logo();
                }
            });
        }
        if (loginButton!= null) {
            loginButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginWithPinFragment_.this.loginButton();
                }
            });
        }
        // setup runs last because it uses loginButton, toolbar and pin, which must already be
        // bound; it runs again each time a new view is created.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(LOCK_TYPE_ARG)) {
                // Stored as a Serializable and cast back to the enum type.
                lockType = ((ParentPinManager.LockType) args_.getSerializable(LOCK_TYPE_ARG));
            }
            if (args_.containsKey(SHOW_DOWNLOADS_ARG)) {
                // A missing key leaves showDownloads at its current value, false for a fresh
                // field.
                showDownloads = args_.getBoolean(SHOW_DOWNLOADS_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<LoginWithPinFragment_.FragmentBuilder_, LoginWithPinFragment>
    {


        @Override
        public LoginWithPinFragment build() {
            // Each build yields a new fragment with the collected arguments; lockType and
            // showDownloads can be chained in any order before build.
            LoginWithPinFragment_ fragment_ = new LoginWithPinFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public LoginWithPinFragment_.FragmentBuilder_ lockType(ParentPinManager.LockType lockType) {
            args.putSerializable("lockType", lockType);
            return this;
        }

        public LoginWithPinFragment_.FragmentBuilder_ showDownloads(boolean showDownloads) {
            args.putBoolean("showDownloads", showDownloads);
            return this;
        }

    }

}
