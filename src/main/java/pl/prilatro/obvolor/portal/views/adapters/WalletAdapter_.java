/*
 * Builds a WalletAdapter for a given Context by filling in its inherited colour fields and its
 * Strings helper. Both the private constructor and rebind run init_, so each of them resolves
 * these values.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.Strings_;

public final class WalletAdapter_ extends WalletAdapter {
    private Context context_;

    private WalletAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static WalletAdapter_ getInstance_(Context context) {
        return new WalletAdapter_(context);
    }

    private void init_() {
        activeColor = ContextCompat.getColor(context_, R.color.golden);
        whiteColor = ContextCompat.getColor(context_, R.color.white);
        inactiveColor = ContextCompat.getColor(context_, R.color.grey_dark);
        cancelledColor = ContextCompat.getColor(context_, R.color.red);
        strings = Strings_.getInstance_(context_);
    }

    /**
     * Re-resolves colours and strings from the new context; rows that are already bound keep their
     * old colours until they are bound again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
