/*
 * Subclass of WalletFragment that supplies its injected members and views. onCreate registers this
 * fragment with its own view-change notifier, fetches each bean with getInstance_ and restores
 * loadedOnce from the saved bundle. onCreateView inflates wallet_fragment, and onViewCreated
 * triggers onViewChanged, which binds the views, sets the logo click handler and then calls setup.
 * onSaveInstanceState writes loadedOnce to the bundle under the key "loadedOnce", and
 * restoreSavedInstanceState_ reads it back from the same key, so the two keys must match.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.WalletProvider_;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp_;
import pl.prilatro.obvolor.portal.views.adapters.WalletAdapter_;

public final class WalletFragment_
    extends WalletFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The class-level notifier is replaced only while init_ runs, so the registration inside
        // it lands on this fragment's notifier. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null when there is no content view, and then every lookup in onViewChanged also
        // yields null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.wallet_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The views are cleared so that a destroyed view tree is not held; onViewChanged sets them
        // again for the next view.
        recyclerView = null;
        toolbar = null;
        loading = null;
        price = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = WalletAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        paymentsProvider = WalletProvider_.getInstance_(getActivity());
        rowSpace = RowSpace4dp_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        actionHelper = ActionHelper_.getInstance_(getActivity());
        // This runs before super.onCreate, so loadedOnce is already restored when the superclass
        // is created. On a fresh start the bundle is null and loadedOnce keeps its default of
        // false.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WalletFragment_.FragmentBuilder_ builder() {
        return new WalletFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        price = ((TextView) hasViews.internalFindViewById(R.id.price));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WalletFragment_.this.logo();
                }

            }
            );
        }
        // setup is called only after every view field is assigned, because it uses recyclerView,
        // toolbar and the other views set here.
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // getBoolean returns false when the key is absent.
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<WalletFragment_.FragmentBuilder_, WalletFragment>
    {


        @Override
        public WalletFragment build() {
            // The builder creates this subclass rather than WalletFragment itself, so injection
            // and view binding take place; args holds whatever the builder collected.
            WalletFragment_ fragment_ = new WalletFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
