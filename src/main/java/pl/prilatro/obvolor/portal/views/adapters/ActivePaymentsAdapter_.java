/*
 * Subclass of ActivePaymentsAdapter, created through getInstance_, that fills the strings field
 * from a Context.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.utils.Strings_;

public final class ActivePaymentsAdapter_
    extends ActivePaymentsAdapter
{

    private Context context_;

    private ActivePaymentsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ActivePaymentsAdapter_ getInstance_(Context context) {
        return new ActivePaymentsAdapter_(context);
    }

    private void init_() {
        strings = Strings_.getInstance_(context_);
    }

    /**
     * Replaces the stored context and fetches strings again from the new one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
