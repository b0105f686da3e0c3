/*
 * Fills the injected fields of DownloadsAdapter from a Context. getInstance_ builds a new adapter
 * each call, and init_ gets the toast, string and time helpers. activity is set only when the
 * context is an Activity; otherwise a warning is logged and activity stays unset.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class DownloadsAdapter_
    extends DownloadsAdapter {

	private Context context_;

    private DownloadsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DownloadsAdapter_ getInstance_(Context context) {
        return new DownloadsAdapter_(context);
    }

    private void init_() {
        toastUtils = ToastUtils_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {

            Log.w("DownloadsAdapter_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));

        }
    }

    /**
     * Switches to a new context and runs init_ again, replacing all three helpers.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
