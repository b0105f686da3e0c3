/*
 * Subclass of TvCurrentProgramsFragment that fills its fields and views around the base lifecycle.
 * In onCreate it installs its own OnViewChangedNotifier, registers itself, reads the cell width
 * from resources and obtains each collaborator through getInstance_. After the view is created,
 * the notifier calls onViewChanged, which binds the list, checkboxes and overlays, attaches the
 * logo and checkbox listeners, and then calls setup(). onDestroyView releases the view references,
 * and FragmentBuilder_ creates this subclass with the builder's argument bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.ChannelCurrentProgramAdapter_;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp_;

public final class TvCurrentProgramsFragment_ extends TvCurrentProgramsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView; the cast is unchecked, so a
        // wrong view type fails where the result is assigned.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With its own notifier installed, the register call in init_ attaches to this fragment;
        // the previous notifier is restored once the base onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the base class wins; otherwise the layout is inflated without
        // attaching, leaving that to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_current_programs, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views lets a fragment kept on the back stack release its hierarchy;
        // onViewChanged assigns them again.
        contentView_ = null;
        recyclerView = null;
        available = null;
        favorite = null;
        loading = null;
        parentLock = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Requires an attached activity, which onCreate provides.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension converts the dimension resource to pixels as a float, matching the pixel
        // width used in the column calculation.
        productWidth = resources_.getDimension(R.dimen.current_program_width);
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        colSpace = ColSpace4dp_.getInstance_(getActivity());
        adapter = ChannelCurrentProgramAdapter_.getInstance_(getActivity());
        currentEpgProvider = CurrentEpgProvider_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        liveCategoryProvider = LiveCategoryProvider_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after contentView_ is set so every lookup in onViewChanged can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        available = ((CheckBox) hasViews.internalFindViewById(R.id.available));
        favorite = ((CheckBox) hasViews.internalFindViewById(R.id.favorite));
        loading = hasViews.internalFindViewById(R.id.loading);
        // Each view stays null if the layout lacks its id.
        parentLock = hasViews.internalFindViewById(R.id.parentLock);
        {
            View view = hasViews.internalFindViewById(R.id.logo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        logo();
                    }

                }
                );
            }
        }
        {
            // The listener forwards to available(), so programmatic setChecked calls that change
            // the value also reach the provider.
            if (available!= null) {
                available.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        available(compoundButton);
                    }

                }
                );
            }
        }
        {
            // Same forwarding for the favourite checkbox.
            if (favorite!= null) {
                favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        favorite(compoundButton);
                    }

                }
                );
            }
        }
        // Called last so setup sees all views and listeners in place.
        setup();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TvCurrentProgramsFragment>
    {


        @Override
        public TvCurrentProgramsFragment build() {
            // The builder offers no argument setters, so the bundle holds only what the base
            // builder put there.
            TvCurrentProgramsFragment_ fragment_ = new TvCurrentProgramsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
