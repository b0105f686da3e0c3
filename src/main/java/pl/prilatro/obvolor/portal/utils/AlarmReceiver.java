/*
 * Turns a reminder alarm broadcast into a notification. onReceive reads the programme id, channel
 * id, text and time from the intent extras. It copies the ids and time into an intent that brings
 * MainActivity_ forward, and posts a notification whose tap fires that intent. notificationManager
 * must be set before onReceive runs, which the AlarmReceiver_ subclass does.
 */
package pl.prilatro.obvolor.portal.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.SystemService;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity_;

import timber.log.Timber;

@EReceiver
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared by the alarm intent and the activity intent. TEXT is read only here and is
     * not forwarded.
     */
    public static final String PROGRAM_ID = "program_id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String TEXT = "text";
    public static final String DATE = "date";

    @SystemService
    protected NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        log(intent.toString());

        // Missing ids default to -1 and a missing date to 0 ms, so an alarm without extras still
        // posts a notification under id -1.
        int programId = intent.getIntExtra(PROGRAM_ID, -1);
        int channelId = intent.getIntExtra(CHANNEL_ID, -1);

        String text = intent.getStringExtra(TEXT);
        Date date = new Date(intent.getLongExtra(DATE, 0));

        log("set notification programId="+programId+", channelId="+channelId+", date="+date);

        Intent destinationIntent = new Intent(context, MainActivity_.class);
        destinationIntent.setAction(Intent.ACTION_MAIN);
        destinationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity_ at the top instead of
        // stacking a new one, and hands the extras to it.
        destinationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        destinationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        destinationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        destinationIntent.putExtra(PROGRAM_ID, programId);
        destinationIntent.putExtra(DATE, date.getTime());
        destinationIntent.putExtra(CHANNEL_ID, channelId);

        log("DEST INTENT: " + destinationIntent.toString());

        // The programme id is both the request code and, in the notify call below, the
        // notification id. A second alarm for the same programme replaces the earlier
        // notification and updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, programId, destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("Przypomnienie")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_reminder_36)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(programId, notification);
    }

    private void log(String str) {
        Timber.i("MMGOALARM: " + str);
    }

}
