/*
 * Shows one banner image and, when it is tapped, follows the banner's app link through
 * ActionHelper. url and appUrl arrive as fragment arguments. setup shows the placeholder, logs the
 * URL and starts loading the image, then hides the placeholder once loading ends, whether it
 * succeeded or failed.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.text.TextUtils;
import android.view.View;

import carbon.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

@EFragment(R.layout.news_item)
public class NewsItemFragment extends BaseFragment {

    @Bean
    protected ActionHelper actionHelper;

    @ViewById
    protected ImageView image;

    @ViewById
    protected View placeholder;

    @FragmentArg
    protected String url;

    @FragmentArg
    protected String appUrl;

    @Click
    protected void image() {
        // Taps do nothing when appUrl is null or empty, such as a banner with no app link.
        if (TextUtils.isEmpty(appUrl)) return;
        actionHelper.follow(appUrl);
    }

    @AfterViews
    protected void setup() {
        placeholder.setVisibility(View.VISIBLE);
        log("load: " + url);
        ImageLoaderBridge.get().load(image, url, ImageLoaderBridge.Options.NO_FIT, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
                // The callback can arrive after onDestroyView has set placeholder to null, so the
                // check avoids touching a torn-down view.
                if (placeholder != null) {
                    placeholder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                // Errors take the same path, so a failed load never leaves the placeholder on
                // screen.
                onSuccess();
            }
        });
    }

    private void log(String message) {
        Timber.i("BANNER ITEM: " + message);
    }
}
