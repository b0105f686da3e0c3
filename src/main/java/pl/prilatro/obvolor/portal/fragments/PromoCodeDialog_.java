/*
 * Completes PromoCodeDialog by assigning its toastUtils, codeManager and bus fields from
 * getInstance_ before the superclass onCreate runs, and supplies a builder that creates this
 * class. It tracks the content view for view lookups and, like other AndroidAnnotations fragments,
 * swaps in its own view-change notifier during onCreate, although it registers no listener of its
 * own.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.managers.PromotionCodeManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PromoCodeDialog_
    extends PromoCodeDialog
    implements HasViews
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only for the duration of init_ and super.onCreate, then the
        // previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No fallback layout is inflated; whatever the superclass returns, possibly null, is kept,
        // and internalFindViewById returns null when it is null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    /**
     * The fields are set before onCreateDialog and onResume run, which both use them.
     */
    private void init_(Bundle savedInstanceState) {
        toastUtils = ToastUtils_.getInstance_(getActivity());
        codeManager = PromotionCodeManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PromoCodeDialog_.FragmentBuilder_ builder() {
        return new PromoCodeDialog_.FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PromoCodeDialog_.FragmentBuilder_, PromoCodeDialog>
    {


        @Override
        public PromoCodeDialog build() {
            // Always creates PromoCodeDialog_ so the field assignments in onCreate take place.
            PromoCodeDialog_ fragment_ = new PromoCodeDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
