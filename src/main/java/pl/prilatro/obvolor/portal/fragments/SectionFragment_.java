/*
 * Subclass that supplies SectionFragment with its beans, arguments and views, plus a builder that
 * stores sectionId and sectionTag as arguments. onCreate runs init_ under the fragment's own
 * view-change notifier; init_ reads the arguments and looks up the bus, adapter and action helper.
 * After onViewCreated, onViewChanged binds title, products and more, hooks clicks on logo and
 * more, and calls setup. onDestroyView drops the view references.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter_;

public final class SectionFragment_
    extends SectionFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * Keys shared by the builder setters and injectFragmentArguments_. A mismatch leaves the field
     * at its default.
     */
    public final static String SECTION_ID_ARG = "sectionId";
    public final static String SECTION_TAG_ARG = "sectionTag";
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs while this fragment's notifier is current, so its listener registration
        // targets this fragment. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the base returns no view. It is not attached here; the
        // fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_section, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clears each bound view so the fragment keeps no reference to the destroyed hierarchy.
        // onViewChanged rebinds them with the next view.
        super.onDestroyView();
        contentView_ = null;
        title = null;
        products = null;
        more = null;
    }

    /**
     * Arguments are read before the beans are fetched. No saved state is restored, so both
     * arguments come from the builder every time.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        bus = EventBus_.getInstance_(getActivity());
        adapter = CatalogAdapter_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        products = ((RecyclerView) hasViews.internalFindViewById(R.id.products));
        more = hasViews.internalFindViewById(R.id.more);
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logo();
                }
            });
        }
        if (more != null) {
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    more();
                }
            });
        }
        setup();
    }

    private void injectFragmentArguments_() {
        // A missing bundle or key leaves sectionId at 0 and sectionTag at null.
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(SECTION_ID_ARG)) {
                sectionId = args_.getInt(SECTION_ID_ARG);
            }
            if (args_.containsKey(SECTION_TAG_ARG)) {
                sectionTag = args_.getString(SECTION_TAG_ARG);
            }
        }
    }

    /**
     * Each setter writes one key into the inherited args bundle, and build hands that bundle to a
     * new subclass instance for injection in init_.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SectionFragment>
    {


        public SectionFragment build() {
            SectionFragment_ fragment_ = new SectionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ sectionId(int sectionId) {
            args.putInt(SECTION_ID_ARG, sectionId);
            return this;
        }

        public FragmentBuilder_ sectionTag(String sectionTag) {
            args.putString(SECTION_TAG_ARG, sectionTag);
            return this;
        }
    }

}
