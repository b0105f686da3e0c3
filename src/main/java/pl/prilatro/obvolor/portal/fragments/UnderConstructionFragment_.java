/*
 * Subclass of UnderConstructionFragment that fills in its injected members. onCreate gets the
 * ErrorManager through ErrorManager_.getInstance_ and registers this fragment as a view-change
 * listener, and onCreateView inflates the under_construction layout. onViewCreated then notifies
 * that listener, and onViewChanged looks up the button and logo and attaches their click handlers.
 * Instances are made through the builder so that arguments get set, and onDestroyView drops the
 * held views so that they are looked up again for the next view.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ErrorManager_;

public final class UnderConstructionFragment_
    extends UnderConstructionFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so the registerOnViewChangedListener call
        // inside it attaches this fragment to its own notifier. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, and in that case onViewChanged
        // leaves button null and sets no listeners.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the superclass supplies no view, the fragment inflates the layout itself.
            // attachToRoot is false because the fragment manager adds the view to the container.
            contentView_ = inflater.inflate(R.layout.under_construction, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing button lets the old view tree be released; onViewChanged sets it again when a
        // new view is created.
        button = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        errorManager = ErrorManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static UnderConstructionFragment_.FragmentBuilder_ builder() {
        return new UnderConstructionFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        button = ((View) hasViews.internalFindViewById(R.id.button));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UnderConstructionFragment_.this.logo();
                }

            }
            );
        }
        if (button!= null) {
            button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UnderConstructionFragment_.this.button();
                }

            }
            );
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<UnderConstructionFragment_.FragmentBuilder_, UnderConstructionFragment>
    {


        @Override
        public UnderConstructionFragment build() {
            UnderConstructionFragment_ fragment_ = new UnderConstructionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
