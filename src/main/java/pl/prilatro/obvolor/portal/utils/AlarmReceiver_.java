/*
 * On every broadcast, supplies AlarmReceiver with a NotificationManager taken from the receiving
 * context, then runs the base handler.
 */
package pl.prilatro.obvolor.portal.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class AlarmReceiver_
        extends AlarmReceiver
{

    private void init_(Context context) {
        notificationManager = ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This must run before super.onReceive, which posts through notificationManager.
        init_(context);
        super.onReceive(context, intent);
    }

}
