/*
 * Creates a RecordingsAdapter for a Context and assigns its EventBus, Strings and ToastUtils
 * helpers. When the context is an Activity, it also sets the activity field; otherwise it logs a
 * warning, and activity keeps its earlier value, null on first creation. Because init_ runs inside
 * the constructor, bus is already set before any ViewHolder can attach and register on it. rebind
 * repeats every assignment with the new context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class RecordingsAdapter_
    extends RecordingsAdapter
{
    private Context context_;

    private RecordingsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static RecordingsAdapter_ getInstance_(Context context) {
        return new RecordingsAdapter_(context);
    }

    private void init_() {
        bus = EventBus_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("RecordingsAdapter_", (("Due to Context class " + (context_.getClass().getSimpleName())) + ", the @RootContext Activity won't be populated"));
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
