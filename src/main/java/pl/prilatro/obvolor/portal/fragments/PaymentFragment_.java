/*
 * Subclass of PaymentFragment that carries out the wiring its AndroidAnnotations annotations
 * declare. In onCreate it reads the fragment arguments and fetches the bean instances before the
 * parent's onCreate runs. onCreateView inflates fragment_payment. onViewCreated then triggers
 * onViewChanged, which looks up the views by id and calls setup(). A static builder packs
 * productId and productType into the argument bundle that this injection later reads.
 */
package pl.prilatro.obvolor.portal.fragments;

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
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider_;
import pl.prilatro.obvolor.portal.managers.EpgManager_;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.PacketDetailsManager_;
import pl.prilatro.obvolor.portal.managers.PacketsManager_;
import pl.prilatro.obvolor.portal.managers.PaymentDetailsManager_;
import pl.prilatro.obvolor.portal.managers.PaymentManager_;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager_;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.PaymentAdapter_;

public final class PaymentFragment_ extends PaymentFragment implements HasViews, OnViewChangedListener {


    /**
     * The builder and injectFragmentArguments_ share these keys, so both sides must use the same
     * strings.
     */
    public static final String PRODUCT_TYPE_ARG = "productType";
    public static final String PRODUCT_ID_ARG = "productId";

    /**
     * Set only between onCreateView and onDestroyView; internalFindViewById returns null outside
     * that window.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier so the listener registered in init_ attaches to it.
        // The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the arguments and beans are already set when
        // PaymentFragment.onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) (contentView_ == null ? null : contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it returns one. Otherwise the layout is inflated without
        // attaching, because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_payment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The parent runs first because PaymentFragment.onDestroyView still uses toolbar; the view
        // fields are nulled only afterwards.
        super.onDestroyView();
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each bean is fetched from the hosting activity through getInstance_, so getActivity()
        // must already be available in onCreate.
        adapter = PaymentAdapter_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        paymentManager = PaymentManager_.getInstance_(getActivity());
        packetsManager = PacketsManager_.getInstance_(getActivity());
        packetDetailsManager = PacketDetailsManager_.getInstance_(getActivity());
        currentEpgProvider = CurrentEpgProvider_.getInstance_(getActivity());
        epgManager = EpgManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        productDetailsManager = ProductDetailsManager_.getInstance_(getActivity());
        seriesDetailsManager = SeriesDetailsManager_.getInstance_(getActivity());
        paymentDetailsManager = PaymentDetailsManager_.getInstance_(getActivity());
        epgProgramDetailsManager = EpgProgramDetailsManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment, which binds the views and runs setup().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = ((View) hasViews.internalFindViewById(R.id.loading));
        {
            // The logo click is wired only if the layout contains a logo view.
            View view = hasViews.internalFindViewById(R.id.logo);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PaymentFragment_.this.logo();
                    }
                });
            }
        }
        // Called last, after every view field is assigned, which matches the @AfterViews contract.
        setup();
    }

    private void injectFragmentArguments_() {
        // Only keys present in the bundle overwrite fields. Without a bundle, productType stays
        // None and productId stays null.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PRODUCT_ID_ARG)) {
                productId = ((Integer) args.getSerializable(PRODUCT_ID_ARG));
            }
            if (args.containsKey(PRODUCT_TYPE_ARG)) {
                productType = ((PaymentFragment.ProductType) args.getSerializable(PRODUCT_TYPE_ARG));
            }
        }
    }

    /**
     * Example: builder().productId(7).productType(ProductType.Vod).build() returns a
     * PaymentFragment_ whose bundle holds both values, and injectFragmentArguments_ copies them
     * into the fields in onCreate.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PaymentFragment> {

        @Override
        public PaymentFragment build() {
            PaymentFragment_ fragment_ = new PaymentFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ productId(Integer productId) {
            args.putSerializable(PRODUCT_ID_ARG, productId);
            return this;
        }

        public FragmentBuilder_ productType(PaymentFragment.ProductType productType) {
            args.putSerializable(PRODUCT_TYPE_ARG, productType);
            return this;
        }
    }
}
