/*
 * Wires the annotated fields of SeasonsList into the fragment lifecycle; it takes no arguments.
 * onCreate installs this class's own notifier, then reads the three dimension resources and the
 * details manager, toast and bus instances. onCreateView falls back to inflating seasons_list.
 * onViewCreated triggers onViewChanged, which finds the recycler view, hooks the optional logo
 * click and calls setup. onDestroyView clears the view references.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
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
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SeasonsList_
    extends SeasonsList
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping notifiers makes the registration inside init_ attach to this fragment's
        // notifier; the old one is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null when no view has been created or it has been destroyed.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps any view the base returns and inflates the layout only when none is given.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.seasons_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Drops the destroyed view so the fragment does not keep it while it has no view.
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        rowHeight = resources_.getDimensionPixelSize(R.dimen.season_row_height);
        size18sp = resources_.getDimensionPixelSize(R.dimen.size_18sp);
        size16dp = resources_.getDimensionPixelSize(R.dimen.tab);
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        eventBus = EventBus_.getInstance_(getActivity());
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
        // Assigned before setup, which attaches the layout manager and adapter to it.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SeasonsList_.this.logo();
                }

            }
            );
        }
        // Runs only after the lookups, so setup sees the fresh view.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SeasonsList>
    {


        @Override
        public SeasonsList build() {
            // Creates this subclass so that the wiring above takes effect; no arguments are ever
            // added.
            SeasonsList_ fragment_ = new SeasonsList_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
