package pl.prilatro.obvolor.portal.fragments;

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
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

/**
 * Subclass that fills in the source argument, the beans and the recycler view of
 * CategoryFragment. Create it through builder() so source arrives as an argument.
 */
public final class CategoryFragment_
    extends CategoryFragment
    implements HasViews, OnViewChangedListener
{

    public final static String SOURCE_ARG = "source";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so init_ registers with it, then restores the previous
        // one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.categories_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // centerSelectedCategory checks recyclerView for null, so clearing it here makes late
        // posted scrolls do nothing.
        contentView_ = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The argument is read before super.onCreate, so setup() sees the chosen source.
        injectFragmentArguments_();
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CategoryFragment_.FragmentBuilder_ builder() {
        return new CategoryFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        // setup() dereferences recyclerView, so it runs only after the lookup.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing key leaves the NotSet default, which setup() rejects.
            if (args_.containsKey(SOURCE_ARG)) {
                source = ((CategoryFragment.Source) args_.getSerializable(SOURCE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CategoryFragment_.FragmentBuilder_, CategoryFragment>
    {


        @Override
        public CategoryFragment build() {
            CategoryFragment_ fragment_ = new CategoryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public CategoryFragment_.FragmentBuilder_ source(CategoryFragment.Source source) {
            // The key must equal SOURCE_ARG, or injectFragmentArguments_ will not find it.
            args.putSerializable(SOURCE_ARG, source);
            return this;
        }

    }

}
