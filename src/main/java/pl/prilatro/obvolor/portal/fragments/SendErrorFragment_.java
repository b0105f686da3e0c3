/*
 * Subclass of SendErrorFragment that does the base class's wiring. In onCreate it reads the
 * productId argument and fetches the shared toast, contact, event bus, login and string helpers;
 * once the view exists it looks up the form widgets, attaches the logo and send click handlers,
 * and then calls setup(). onCreate installs this fragment's own OnViewChangedNotifier just while
 * init_ runs, so the listener registered there is the one onViewCreated fires. onDestroyView
 * clears every view reference, and FragmentBuilder_ creates instances with their arguments bundle
 * already set.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ContactManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SendErrorFragment_
    extends SendErrorFragment
    implements HasViews, OnViewChangedListener
{

    public final static String PRODUCT_ID_ARG = "productId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes registerOnViewChangedListener in init_ attach
        // to it rather than to whichever notifier was current; the previous one is put back once
        // super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The base onCreate runs after init_, so injected helpers and productId are already
        // assigned when it executes.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup yields null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class wins; only when it returns null is the wrapper layout
        // inflated, with attachToRoot false because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_send_message_wrapper, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references after the view is torn down stops the fragment from holding a
        // dead view hierarchy while it sits on the back stack.
        contentView_ = null;
        toolbar = null;
        contentForm = null;
        topicForm = null;
        emailForm = null;
        topic = null;
        content = null;
        email = null;
        login = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each helper is obtained from getActivity(), so this must run while the fragment is
        // attached, which holds during onCreate.
        toastUtils = ToastUtils_.getInstance_(getActivity());
        contactManager = ContactManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing here, after super.onViewCreated, means onViewChanged sees a fully assigned
        // contentView_ to search.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SendErrorFragment_.FragmentBuilder_ builder() {
        return new SendErrorFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        contentForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.contentForm));
        topicForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.topicForm));
        emailForm = ((TextInputLayout) hasViews.internalFindViewById(R.id.emailForm));
        topic = ((EditText) hasViews.internalFindViewById(R.id.topic));
        content = ((EditText) hasViews.internalFindViewById(R.id.content));
        email = ((EditText) hasViews.internalFindViewById(R.id.email));
        login = ((EditText) hasViews.internalFindViewById(R.id.login));
        loading = hasViews.internalFindViewById(R.id.loading);
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_send = hasViews.internalFindViewById(R.id.send);
        // The null checks let a layout without a logo or send view still work; that handler is
        // then simply not attached.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        if (view_send!= null) {
            view_send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    send();
                }

            }
            );
        }
        // setup() runs last, after every widget field above has been assigned, so it may use any
        // of them.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // When the key is absent, productId keeps whatever value it already held; getInt is
            // only reached for a present key.
            if (args.containsKey(PRODUCT_ID_ARG)) {
                productId = args.getInt(PRODUCT_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SendErrorFragment_.FragmentBuilder_, SendErrorFragment>
    {


        @Override
        public SendErrorFragment build() {
            // The builder always instantiates this subclass, so the injection above runs even
            // though the return type is the base fragment.
            SendErrorFragment_ fragment_ = new SendErrorFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored under PRODUCT_ID_ARG, the same key injectFragmentArguments_ reads back in
         * onCreate.
         */
        public SendErrorFragment_.FragmentBuilder_ productId(int productId) {
            args.putInt(PRODUCT_ID_ARG, productId);
            return this;
        }

    }

}
