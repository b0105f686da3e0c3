/*
 * Builds a PaymentAdapter for a given Context. The constructor and rebind both run init_, which
 * assigns each helper field from its getInstance_ factory and sets activity only when the context
 * is an Activity. Otherwise it logs a warning and keeps the previous activity value, which is null
 * on first creation.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.PaymentManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class PaymentAdapter_
    extends PaymentAdapter
{

    private Context context_;

    private PaymentAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PaymentAdapter_ getInstance_(Context context) {
        return new PaymentAdapter_(context);
    }

    private void init_() {
        paymentManager = PaymentManager_.getInstance_(context_);
        bus = EventBus_.getInstance_(context_);
        toastUtils = ToastUtils_.getInstance_(context_);
        loginManager = MmLoginManager_.getInstance_(context_);
        strings = Strings_.getInstance_(context_);
        // activity is used to inflate agreement stripes, load the subtext string and build the
        // payment dialogs, so those rows and dialogs need an Activity context.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("PaymentAdapter_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
    }

    /**
     * Swaps the context and fetches every helper again. The listener, items and checked agreements
     * are kept.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
