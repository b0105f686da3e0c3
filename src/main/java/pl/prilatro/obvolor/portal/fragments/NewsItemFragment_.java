/*
 * Wires NewsItemFragment through the AndroidAnnotations runtime. The builder stores url and appUrl
 * in an argument Bundle. onCreate copies them back into fields and fetches the ActionHelper
 * instance, and onCreateView inflates news_item if needed. onViewChanged binds image and
 * placeholder, attaches the logo and image click listeners, then runs setup(). onDestroyView nulls
 * the bound views, and the image callback's null check on placeholder relies on that.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.ImageView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ActionHelper_;

public final class NewsItemFragment_ extends NewsItemFragment implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by the builder setters and injectFragmentArguments_; changing one side
     * only would leave the fields null.
     */
    public static final String APP_URL_ARG = "appUrl";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public static final String URL_ARG = "url";
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap covers only init_ and super.onCreate, so this fragment registers on
        // its own notifier, and the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // null whenever no content view is held, as happens before onCreateView and after
        // onDestroyView.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the parent's onCreateView returned null; the view is not attached to
            // the container here.
            contentView_ = inflater.inflate(R.layout.news_item, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super first, then the fields are cleared; a late image callback then sees placeholder as
        // null and skips it.
        super.onDestroyView();
        contentView_ = null;
        image = null;
        placeholder = null;
    }

    @SuppressWarnings("static-method")
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before super.onCreate, so url and appUrl are set before setup() uses
        // them.
        injectFragmentArguments_();
        actionHelper = ActionHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged for this fragment now that its view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        placeholder = hasViews.internalFindViewById(R.id.placeholder);
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        if (view_logo != null) {
            view_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logo();
                }
            });
        }
        // The image may be missing from the layout; when present, a tap calls image(), which
        // follows appUrl.
        if (image!= null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    image();
                }
            });
        }
        // Runs after image and placeholder are bound, since setup() shows the placeholder and
        // loads into the image at once.
        setup();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments, url and appUrl keep their null defaults; a key absent from the Bundle
        // leaves its field untouched. Example: builder().url("x").build() never calls appUrl, so
        // appUrl stays null and taps are ignored.
        if (args!= null) {
            if (args.containsKey(URL_ARG)) {
                url = args.getString(URL_ARG);
            }
            if (args.containsKey(APP_URL_ARG)) {
                appUrl = args.getString(APP_URL_ARG);
            }
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NewsItemFragment> {

        public FragmentBuilder_ url(String url) {
            // Chained setter; calling it twice overwrites the earlier value under the same key.
            args.putString(URL_ARG, url);
            return this;
        }

        public FragmentBuilder_ appUrl(String appUrl) {
            args.putString(APP_URL_ARG, appUrl);
            return this;
        }

        @Override
        public NewsItemFragment build() {
            // The new instance gets the builder's Bundle as its arguments, which
            // injectFragmentArguments_ reads back in onCreate.
            NewsItemFragment_ fragment_ = new NewsItemFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
