/*
 * Restores all offline licences through OfflineModeManager whenever the receiver gets a broadcast,
 * whatever its action. The generated subclass injects the manager first.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

import pl.prilatro.obvolor.portal.managers.OfflineModeManager;

import timber.log.Timber;

@EReceiver
public class LicRestoreReceiver extends BroadcastReceiver {
    @Bean
    protected OfflineModeManager offlineModeManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        log(intent.toString());
        // Every intent triggers the restore; the intent's contents are only logged.
        offlineModeManager.restoreAllLicences();
    }

    private void log(String str) {
        Timber.i("MMGOALARM: " + str);
    }
}
