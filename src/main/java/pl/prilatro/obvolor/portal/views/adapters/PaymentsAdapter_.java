/*
 * Builds a PaymentsAdapter bound to a Context and fills its annotated fields: it resolves both
 * status colors from that context and obtains the Strings helper. The constructor is private, so
 * getInstance_ is the way to create one. rebind swaps the context and repeats the same
 * assignments, replacing the colors and the helper.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class PaymentsAdapter_
    extends PaymentsAdapter
{
    private Context context_;

    private PaymentsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PaymentsAdapter_ getInstance_(Context context) {
        return new PaymentsAdapter_(context);
    }

    private void init_() {
        activeColor = ContextCompat.getColor(context_, R.color.golden);
        inactiveColor = ContextCompat.getColor(context_, R.color.grey_dark);
        strings = Strings_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
