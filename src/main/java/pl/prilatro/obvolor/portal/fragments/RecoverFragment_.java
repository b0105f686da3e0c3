/*
 * Supplies the annotated members of RecoverFragment. onCreate fills the manager, bus and toast
 * beans before the base onCreate. onCreateView inflates fragment_recovery when the base gives no
 * view. onViewCreated binds the button, field, toolbar and form layout, attaches the logo and
 * recover click handlers, and calls setup(). onDestroyView drops those references, and no instance
 * state is saved.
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
import pl.prilatro.obvolor.portal.managers.RecoverManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RecoverFragment_ extends RecoverFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A private notifier is made current only for init_, so the listener registration lands on
        // this fragment. The previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups give null while no view exists, that is before onCreateView or after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching to the container, because the fragment manager adds the
            // returned view itself.
            contentView_ = inflater.inflate(R.layout.fragment_recovery, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view so the fragment does not hold a destroyed
        // layout.
        contentView_ = null;
        recover = null;
        login = null;
        toolbar = null;
        loginForm = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this fragment as the listener that onViewCreated later calls through the
        // notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        recoverManager = RecoverManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged exactly once per created view, after the base has handled it.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RecoverFragment_.FragmentBuilder_ builder() {
        return new RecoverFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recover = ((CircularProgressButton) hasViews.internalFindViewById(R.id.recover));
        login = ((EditText) hasViews.internalFindViewById(R.id.login));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loginForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.loginForm));
        // The logo is looked up only to attach a click handler; no field keeps it.
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RecoverFragment_.this.logo();
                }

            }
            );
        }
        // The recover button serves both as a view field and as the click target that starts the
        // confirmation dialog.
        if (recover!= null) {
            recover.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RecoverFragment_.this.recover();
                }

            }
            );
        }
        // setup() runs last because it uses the bound recover button and toolbar.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RecoverFragment_.FragmentBuilder_, RecoverFragment>
    {


        @Override
        public RecoverFragment build() {
            // The builder always creates the subclass so the beans and views above are filled; its
            // collected arguments are attached.
            RecoverFragment_ fragment_ = new RecoverFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
