/*
 * Generated subclass that wires FavoritesFragment to its layout, helper beans, product_width
 * dimension and saved state. onCreate makes this fragment's notifier current while init_ registers
 * the view listener, fills the beans and restores loadedOnce, all before the superclass's
 * onCreate. After the view is created, onViewChanged binds toolbar, loading and the grid, hooks
 * the logo click and calls setup(). onSaveInstanceState and restoreSavedInstanceState_ carry
 * loadedOnce across recreation under one key. onDestroyView nulls the view fields, which the
 * superclass's posted runnable checks.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.FavoritesManager_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.FavoritesAdapter_;

public final class FavoritesFragment_
    extends FavoritesFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the static current one, so the registration in init_ and
        // any made during super.onCreate attach to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Null until onCreateView stores a root, and again after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used when the superclass supplies no view; inflated unattached because the fragment
            // manager adds it to the container.
            contentView_ = inflater.inflate(R.layout.fragment_remembered, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        toolbar = null;
        loading = null;
        // Nulling the grid lets the width runnable posted in setup() detect a destroyed view and
        // return early.
        favouritesRecyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension keeps fractions of pixels, so the column count in setup() divides by an
        // unrounded float width.
        productWidth = resources_.getDimension(R.dimen.product_width);
        favouritesAdapter = FavoritesAdapter_.getInstance_(getActivity());
        favoritesManager = FavoritesManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        // Restored inside onCreate before the superclass runs, so loadedOnce is correct by the
        // time setup() reads it.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FavoritesFragment_.FragmentBuilder_ builder() {
        return new FavoritesFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound here, after onViewCreated, which is why setup() runs at the end of this
        // method and not earlier.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        favouritesRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.favouritesRecyclerView));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            });
        }
        // Called after every field above is set; setup() dereferences toolbar and the grid without
        // checks.
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "loadedOnce" must match the one read in restoreSavedInstanceState_.
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start passes null, leaving loadedOnce false, so setup() takes its first-run
        // branch or reloads only if dirty.
        if (savedInstanceState == null) {
            return ;
        }
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FavoritesFragment_.FragmentBuilder_, FavoritesFragment>
    {


        @Override
        public FavoritesFragment build() {
            // The builder defines no argument setters, so the fragment gets only the base
            // builder's args bundle.
            FavoritesFragment_ fragment_ = new FavoritesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
