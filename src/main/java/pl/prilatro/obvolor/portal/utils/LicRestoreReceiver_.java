/*
 * On each broadcast, injects OfflineModeManager from the receiving context, then runs the base
 * receiver, which depends on that field.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.content.Intent;

import pl.prilatro.obvolor.portal.managers.OfflineModeManager_;

public final class LicRestoreReceiver_
        extends LicRestoreReceiver
{

    private void init_(Context context) {
        offlineModeManager = OfflineModeManager_.getInstance_(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs before super.onReceive, so offlineModeManager is set when the restore starts.
        init_(context);
        super.onReceive(context, intent);
    }

}
