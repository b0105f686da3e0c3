/*
 * Subclass of OfflineEpisodes that supplies what its annotations ask for. In onCreate it reads the
 * productId and episodeId arguments and gets the EventBus, ToastUtils, OfflineModeManager, Strings
 * and CurrentTimeProvider instances through the host activity. Once the view exists, onViewCreated
 * fires the notifier; the notifier looks up recyclerView, toolbar and logo and only then calls
 * setup(). onDestroyView sets those references back to null. FragmentBuilder_ creates instances
 * whose arguments use the same keys that injection reads.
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
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class OfflineEpisodes_
    extends OfflineEpisodes
    implements HasViews, OnViewChangedListener
{

    public static final String EPISODE_ID_ARG = "episodeId";
    public static final String PRODUCT_ID_ARG = "productId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in around init_ so that the registration made there lands on
        // this fragment's own notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The content view is null before onCreateView and after onDestroyView, so lookups then
        // return null views.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating offline_episodes_list when the superclass returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.offline_episodes_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these fields cleared, scrollToEpisode saves its index instead of scrolling until
        // the views exist again.
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Each bean is looked up through the host activity, so getActivity() must already return
        // it when onCreate runs.
        eventBus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        offlineModeManager = OfflineModeManager_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        currentTimeProvider = CurrentTimeProvider_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OfflineEpisodes_.FragmentBuilder_ builder() {
        return new OfflineEpisodes_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        View view_logo = (hasViews.internalFindViewById(R.id.logo));
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    logo();
                }

            }
            );
        }
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Missing keys leave the defaults: productId stays 0 and episodeId stays null.
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                productId = args_.getInt(PRODUCT_ID_ARG);
            }
            if (args_.containsKey(EPISODE_ID_ARG)) {
                episodeId = ((Integer) args_.getSerializable(EPISODE_ID_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OfflineEpisodes_.FragmentBuilder_, OfflineEpisodes>
    {


        @Override
        public OfflineEpisodes build() {
            OfflineEpisodes_ fragment_ = new OfflineEpisodes_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * These literal keys match PRODUCT_ID_ARG and EPISODE_ID_ARG, which
         * injectFragmentArguments_ reads back.
         */
        public OfflineEpisodes_.FragmentBuilder_ productId(int productId) {
            args.putInt("productId", productId);
            return this;
        }

        public OfflineEpisodes_.FragmentBuilder_ episodeId(Integer episodeId) {
            args.putSerializable("episodeId", episodeId);
            return this;
        }

    }

}
