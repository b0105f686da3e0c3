/*
 * AndroidAnnotations subclass of RegulationsFragment that injects its beans and binds its views.
 * onCreate puts this fragment on its own notifier while init_ fetches the strings, provider and
 * bus beans. onCreateView keeps the inflated fragment_regulations root, onViewCreated triggers
 * onViewChanged to look the views up and then call setup, and onDestroyView clears them again.
 * Instances come from builder().
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.RegulationsProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class RegulationsFragment_
    extends RegulationsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of the current view hierarchy; while null, every lookup through internalFindViewById
     * yields null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is replaced only around init_ and the base onCreate, so registering this
        // fragment as listener targets its own notifier and the previous one is restored
        // afterwards.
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
        // The base may return its own view; the annotated layout is inflated only when it returned
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_regulations, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
        // Clearing content is what makes the delayed reveal in setup return early after the view
        // is gone.
        content = null;
        loading = null;
        spinner = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // All three beans are set during onCreate, before setup or any update reads them.
        strings = Strings_.getInstance_(getActivity());
        documentProvider = RegulationsProvider_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until the view exists, so internalFindViewById searches the inflated
        // layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The Builder for the {@link RegulationsFragment} fragment.
     * 
     * @see {@link org.androidannotations.api.builder.FragmentBuilder}
     * @see org.androidannotations.api.FragmentArgs
     */
    public static RegulationsFragment_.FragmentBuilder_ builder() {
        return new RegulationsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        content = ((WebView) hasViews.internalFindViewById(R.id.content));
        // No cast is needed here because the loading field is a plain View.
        loading = hasViews.internalFindViewById(R.id.loading);
        spinner = ((Spinner) hasViews.internalFindViewById(R.id.spinner));
        {
            // The logo listener is attached only when the layout contains a view with that id.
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
        // setup runs after every view field is bound, since it uses toolbar, content and spinner
        // immediately.
        setup();
    }

    /**
     * The Fragment Builder for the {@link RegulationsFragment} fragment.
     * 
     * @see {@link org.androidannotations.api.builder.FragmentBuilder}
     * @see org.androidannotations.api.FragmentArgs
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<RegulationsFragment_.FragmentBuilder_, RegulationsFragment>
    {


        @Override
        public RegulationsFragment build() {
            // Always builds this subclass so injection and binding happen; builder arguments
            // become the fragment's arguments.
            RegulationsFragment_ fragment_ = new RegulationsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
