/*
 * Completes DocumentFragment at runtime. During onCreate, init_ registers for view changes, copies
 * documentAlias out of the arguments and fills the bus and DocumentProvider beans, all before the
 * superclass onCreate. After the view is created, the notifier calls onViewChanged, which binds
 * loading, content and toolbar, hooks the logo click and then runs setup, the step that starts
 * loading the aliased document. onDestroyView nulls those view fields, and
 * builder().documentAlias(...).build() is how an alias reaches a new instance.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DocumentProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

/**
 * Subclass that injects the documentAlias argument and the beans and binds the views. Create it
 * through builder() so the alias arrives as an argument.
 */
public final class DocumentFragment_
    extends DocumentFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key shared by the builder's documentAlias setter and injectFragmentArguments_.
     */
    public final static String DOCUMENT_ALIAS_ARG = "documentAlias";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration inside init_ land on it.
        // Restoring the previous one afterwards keeps other components' registrations separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists.
        return ((contentView_ == null)?null:((T) contentView_ .findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback inflate for when the superclass supplies no view, left unattached so the
            // fragment manager can add it.
            contentView_ = inflater.inflate(R.layout.fragment_document, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The delayed reveal in setup() checks content for null for this reason.
        contentView_ = null;
        loading = null;
        content = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The alias must be in place before setup, which loads it, and before events are filtered
        // against it.
        injectFragmentArguments_();
        bus = EventBus_.getInstance_(getActivity());
        documentProvider = DocumentProvider_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged for this fragment only after the superclass has handled the new
        // view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DocumentFragment_.FragmentBuilder_ builder() {
        return new DocumentFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are assigned before setup() below, which uses them directly.
        loading = hasViews.internalFindViewById(R.id.loading);
        content = ((WebView) hasViews.internalFindViewById(R.id.content));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        {
            View view = hasViews.internalFindViewById(R.id.logo);
            // The logo may be missing from the layout, so the click hook is optional.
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
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Without the key the field is left unchanged, which on a fresh instance is null.
            if (args_.containsKey(DOCUMENT_ALIAS_ARG)) {
                documentAlias = args_.getString(DOCUMENT_ALIAS_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<DocumentFragment_.FragmentBuilder_, DocumentFragment>
    {


        @Override
        public DocumentFragment build() {
            DocumentFragment_ fragment_ = new DocumentFragment_();
            // Arguments are attached before the fragment is added, which is what lets onCreate
            // read them.
            fragment_.setArguments(args);
            return fragment_;
        }

        public DocumentFragment_.FragmentBuilder_ documentAlias(String documentAlias) {
            // The key must equal DOCUMENT_ALIAS_ARG, or injectFragmentArguments_ will not find it.
            args.putString(DOCUMENT_ALIAS_ARG, documentAlias);
            // Returns the builder so calls can be chained before build().
            return this;
        }

    }

}
