/*
 * Concrete subclass that wires SettingsAdapter's dependencies for a Context. The constructor
 * stores the context and runs init_, which assigns the preferences, the beans and the root
 * contexts, then calls setup() to build the first item list.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class SettingsAdapter_
    extends SettingsAdapter
{

    private Context context_;

    private SettingsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SettingsAdapter_ getInstance_(Context context) {
        return new SettingsAdapter_(context);
    }

    /**
     * setup() must run last because update reads loginManager. If the context is not an Activity,
     * activity is left unchanged and only a warning is logged.
     */
    private void init_() {
        preferencesManager = new PreferencesManager_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        restClient = RestClient_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("SettingsAdapter_", (("Due to Context class "+ context_.getClass().getSimpleName())+", the @RootContext Activity won't be populated"));
        }
        context = context_;
        setup();
    }

    /**
     * Reruns init_ with the new context, so the beans are fetched again and the item list is
     * rebuilt.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
