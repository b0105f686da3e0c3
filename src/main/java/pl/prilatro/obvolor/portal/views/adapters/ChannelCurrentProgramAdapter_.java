/*
 * Subclass of ChannelCurrentProgramAdapter, created through getInstance_, that fills each @Bean
 * field from the given Context through the matching getInstance_ factory. The activity field is
 * set only when that Context is an Activity; otherwise it stays unset and a warning is logged.
 * rebind swaps the context and repeats the whole fill, replacing every dependency.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider_;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ChannelCurrentProgramAdapter_
    extends ChannelCurrentProgramAdapter
{

    private Context context_;

    private ChannelCurrentProgramAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ChannelCurrentProgramAdapter_ getInstance_(Context context) {
        return new ChannelCurrentProgramAdapter_(context);
    }

    private void init_() {
        timeProvider = CurrentTimeProvider_.getInstance_(context_);
        // bus must be filled before any holder is attached, because holders register on it in
        // their attach listener.
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        programDetailsManager = ProgramDetailsManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("ChannelCurrentProgramAd", ("Due to Context class "+context_.getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
