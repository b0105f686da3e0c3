/*
 * Wraps Picasso behind one shared instance, so views load images with a priority and a bit mask of
 * options. The public load variants differ only in priority (NORMAL, HIGH, LOW). They all funnel
 * into the private load, which normalises the URL with fixUrl, applies the options and binds the
 * image to the view with an optional callback. cancel stops a pending request for a view, and
 * toBitmap decodes into a Target instead of a view.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class ImageLoaderBridge {
    private static ImageLoaderBridge INSTANCE = new ImageLoaderBridge();

    private ImageLoaderBridge() {

    }

    public static ImageLoaderBridge get() {
        return INSTANCE;
    }


    /**
     * A URL starting with two slashes gets an http: prefix. Null passes through, and other strings
     * are returned unchanged.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return null;
        }

        if (url.startsWith("//")) {
            return "http:" + url;
        }

        return url;
    }

    public void load(ImageView target, String url, long options) {
        load(target, url, options, null);
    }

    public void load(ImageView target, String url, long options, ImageLoaderBridge.ImageLoadedCallback callback) {
        load(target, url, options, callback, Picasso.Priority.NORMAL);
    }

    public void loadFast(ImageView target, String url, long options, ImageLoaderBridge.ImageLoadedCallback callback) {
        load(target, url, options, callback, Picasso.Priority.HIGH);
    }

    public void loadSlow(ImageView target, String url, long options, ImageLoaderBridge.ImageLoadedCallback callback) {
        load(target, url, options, callback, Picasso.Priority.LOW);
    }

    public void cancel(ImageView target) {
        if (target == null) {
            return;
        }
        Picasso.with(target.getContext()).cancelRequest(target);
    }

    private void load(ImageView target, String url, long options, final ImageLoaderBridge.ImageLoadedCallback callback, Picasso.Priority priority) {
        // A null view makes the call a no-op, and no callback fires.
        if (target == null) {
            return;
        }

        RequestCreator request = Picasso.with(target.getContext())
                .load(fixUrl(url))
                .priority(priority);

        // Options combine by OR. For example, CENTER_CROP | NO_FADE is 5, which fits, crops and
        // skips the fade. fit applies unless NO_FIT is set, and CENTER_CROP wins when both crop
        // flags are given.
        if ((options & Options.NO_FIT) == 0) {
            request.fit();
        }
        if ((options & Options.CENTER_CROP) != 0) {
            request.centerCrop();
        } else if ((options & Options.CENTER_INSIDE) != 0) {
            request.centerInside();
        }
        if ((options & Options.NO_FADE) != 0) {
            request.noFade();
        }
        if ((options & Options.NO_PLACEHOLDER) != 0) {
            request.noPlaceholder();
        }

        // The adapter relays Picasso's success and error to the caller's callback.
        if (callback != null) {
            request.into(target, new Callback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
        } else {
            request.into(target);
        }
    }

    /**
     * Caps the width at 2048 px with the height scaled to match, and never enlarges smaller
     * images. The URL is used as given, without fixUrl.
     */
    public void toBitmap(Context context, String imageUrl, Target callback) {
        Picasso.with(context)
                .load(imageUrl)
                .resize(2048, 0)
                .onlyScaleDown()
                .into(callback);
    }

    public interface ImageLoadedCallback {
        void onSuccess();

        void onError();
    }

    /**
     * Each flag occupies its own bit, so any set of flags fits in one long.
     */
    public class Options {
        public static final long NONE = 0;
        public static final long CENTER_CROP = 1;
        public static final long CENTER_INSIDE = 1 << 1;

        public static final long NO_FADE = 1 << 2;
        public static final long NO_PLACEHOLDER = 1 << 3;
        public static final long NO_FIT = 1 << 4;

    }
}
