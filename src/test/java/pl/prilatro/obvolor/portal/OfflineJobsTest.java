/*
 * Drives the whole app under Robolectric through an AppDriver to check offline downloading: which
 * films offer a download, the storage-permission request, a queue that runs one download at a
 * time, pausing, resuming and removing on the downloads screen, a refused licence, playing a
 * finished copy from its notification, and licence renewal by hand and by an alarm. Each test
 * marks products paid through TestBilling before start, logs in, and opens a home tile. It then
 * polls the UI with runUntil, or with drain while chunks load in the background, until the awaited
 * state shows. The recorder singleton is cleared before and after every test so no download state
 * passes between tests. The helpers find views by walking the view tree and read Robolectric's
 * shadow records of notifications, alarms and started activities.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;


import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import pl.prilatro.obvolor.portal.activities.VideoActivity;
import pl.prilatro.obvolor.portal.activities.VideoActivity_;
import pl.prilatro.obvolor.portal.fragments.MoreFragment;
import standin.TestBilling;

/** Downloading for offline; the downloads list and offline playback; renewing offline licences. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OfflineJobsTest {
    /** The recorder is a process-wide singleton: each test starts with a fresh one, as a new app process has. */
    @Before
    @After
    public void forgetTheRecorder() throws Exception {
        // The field is private, so reflection opens it; the null target works because the field is
        // static, and null is the value written into it.
        java.lang.reflect.Field instance = pl.obvolor.recorder.LocalRecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aPaidFilmDownloadsToCompleteAndItsNotificationPlaysItOffline() throws Exception {
        // The driver is closed by try-with-resources even when an assertion fails part way.
        try (AppDriver app = new AppDriver()) {
            // Only product 101 is paid here; tile 0 of section 401 is the film the later asserts
            // name as product 101, so its page offers a download.
            TestBilling.setPaid(app.api, 101, true);
            app.start();
            app.logIn();
            // The permission is granted before the click, so the download starts at once rather
            // than asking for it, which the second test covers.
            grantStorage();
            openHomeTile(app, 401, 0);
            // The download frame appears only once the product page has loaded, so its label is
            // read after the wait.
            app.runUntil("the download button", () -> visible(app.view("product_frag", R.id.download_frame)));
            assertEquals("Pobierz", text(app.view("product_frag", R.id.download_text)));
            app.view("product_frag", R.id.download_frame).performClick();

            // The click opens the downloads screen, the fragment tagged downloads_tag, whose list
            // holds the new row.
            app.runUntil("the downloads", () -> downloadRow(app, 0) != null);
            assertEquals("Letni wiatr", text(downloadRow(app, 0).findViewById(R.id.title)));
            assertEquals("Czas trwania: 96 minut", text(downloadRow(app, 0).findViewById(R.id.duration)));
            // The info text reads Pobieranie... once the transfer runs; the ongoing flag checked
            // next keeps the notification from being swiped away meanwhile.
            app.runUntil("the download", () -> "Pobieranie...".equals(text(downloadRow(app, 0).findViewById(R.id.info))));
            assertEquals("Letni wiatr", notificationTitle());
            assertTrue("ongoing while downloading", (notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // The remove frame shows only for a finished download, so it marks the end of the
            // drain.
            drain(app, "the finished download", () -> visible(downloadRow(app, 0).findViewById(R.id.remove_frame)));
            // A further 200 ms of looper time lets the product page behind the list relabel its
            // button to Pobrany.
            app.run(200);
            assertEquals("Pobrany", text(app.view("product_frag", R.id.download_text)));
            assertTrue(visible(downloadRow(app, 0).findViewById(R.id.restore_frame)));
            // No licence end is known for the copy (none was granted for it), so it cannot be played from the list.
            assertEquals("", text(downloadRow(app, 0).findViewById(R.id.info)));
            assertFalse(visible(downloadRow(app, 0).findViewById(R.id.play_pause)));

            // The finished download's notification opens the app, which plays the local copy.
            assertEquals("Pobrano: Letni wiatr", notificationTitle());
            // The saved intent is the one wrapped in the notification's PendingIntent; passing it
            // to newIntent acts as the user's tap.
            Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
            assertEquals("offline_action_play", tapped.getAction());
            app.controller.newIntent(tapped);
            // Robolectric only records activity starts, so the player intent is taken from the
            // shadow and checked extra by extra.
            Intent play = nextStarted(app);
            assertEquals(VideoActivity_.class.getName(), play.getComponent().getClassName());
            assertEquals(VideoActivity.MediaType.LocalVod, play.getSerializableExtra("mediaType"));
            assertEquals(101, play.getIntExtra("mainProductId", 0));
            assertEquals(tapped.getStringExtra("offline_lrm_id"), play.getStringExtra("localContentId"));
            assertEquals("Letni wiatr", play.getStringExtra("title"));
            // The recorded intent is built into a real activity here so that its player can be
            // run.
            ActivityController<VideoActivity_> video = Robolectric.buildActivity(VideoActivity_.class, play).setup();
            // After 3 s of looper time the player should be about 3 s in; the delta of 1 lets 2 to
            // 4 pass, allowing for start-up.
            app.run(3_000);
            assertEquals(3, playerSeconds(video.get()), 1);
            // The activity goes through pause, stop and destroy as when the user leaves; the
            // resume question below depends on a bookmark kept from this playback.
            video.pause().stop().destroy();

            // Played again it asks whether to go on from the bookmark; "nie" starts from the beginning.
            app.controller.newIntent(tapped);
            app.runUntil("the resume question", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
            // NEGATIVE is the "nie" answer; the next start must carry bookmark 0, and the default
            // of -1 makes a missing extra fail.
            assertEquals(0, nextStarted(app).getIntExtra("bookmark", -1));
        }
    }

    /**
     * Checks that only paid, offline-available films can be downloaded, that the storage
     * permission is asked for first, and that a second download waits in a queue.
     */
    @Test
    public void downloadingNeedsPaymentOfflineRightsAndStoragePermissionAndRunsOneAtATime() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // 102 and 201 are paid from the start and 101 is not yet, so tile 0 shows the buy
            // frame and tile 2 plays without offering a download.
            TestBilling.setPaid(app.api, 102, true);
            TestBilling.setPaid(app.api, 201, true);
            app.start();
            app.logIn();
            openHomeTile(app, 401, 0);
            app.runUntil("the unpaid film", () -> visible(app.view("product_frag", R.id.buyFrame)));
            assertFalse("unpaid", visible(app.view("product_frag", R.id.download_frame)));
            app.activity().onBackPressed();
            openHomeTile(app, 401, 2);
            app.runUntil("the paid film", () -> visible(app.view("product_frag", R.id.play_movie)));
            assertFalse("not offline available", visible(app.view("product_frag", R.id.download_frame)));
            app.activity().onBackPressed();

            // 101 is paid only now, after the unpaid check, so reopening tile 0 shows the download
            // button.
            TestBilling.setPaid(app.api, 101, true);
            openHomeTile(app, 401, 0);
            app.runUntil("the download button", () -> visible(app.view("product_frag", R.id.download_frame)));
            app.view("product_frag", R.id.download_frame).performClick();
            app.run(300);
            // Without the permission the click only asks for it, and the downloads screen opens
            // empty.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
            assertTrue("nothing downloads without the permission", visible(app.view("downloads_tag", R.id.no_downloads)));
            app.activity().onBackPressed();
            // Back from the downloads screen returns to the film page, whose button is clicked
            // again below.
            app.runUntil("the film", () -> app.fragment("downloads_tag") == null);

            // The grant changes only the shadow application's permissions; the second click finds
            // it granted and starts the download.
            grantStorage();
            app.view("product_frag", R.id.download_frame).performClick();
            app.runUntil("the download", () -> downloadRow(app, 0) != null
                    && "Pobieranie...".equals(text(downloadRow(app, 0).findViewById(R.id.info))));
            // Two backs close the downloads screen and the film page and return home.
            app.activity().onBackPressed();
            app.activity().onBackPressed();
            app.runUntil("home", () -> app.fragment("product_frag") == null);

            // An episode asked for meanwhile waits for the film.
            openHomeTile(app, 401, 1);
            app.runUntil("the series' download button", () -> visible(app.view("product_frag", R.id.download_frame)));
            // On a series the download frame opens the season's episode list instead of
            // downloading.
            app.view("product_frag", R.id.download_frame).performClick();
            app.runUntil("the first season's episodes", () -> episodeDownloadButton(app, "Pierwszy dzień") != null);
            episodeDownloadButton(app, "Pierwszy dzień").performClick();
            // W kolejce is the queued state, shown while the film still holds the single download
            // slot.
            app.runUntil("the queued episode", () -> "W kolejce".equals(episodeState(app, "Pierwszy dzień")));

            // The drain ends only when the episode too reads Pobrany, so the film had to finish
            // first.
            drain(app, "the film, then the episode", () -> "Pobrany".equals(episodeState(app, "Pierwszy dzień")));
            app.activity().showDownloads();
            // Row 1 exists only when both downloads are listed; row 0, the film, is finished and
            // can be removed.
            app.runUntil("the downloads", () -> downloadRow(app, 1) != null);
            assertTrue(visible(downloadRow(app, 0).findViewById(R.id.remove_frame)));
            assertEquals("Komisariat", text(downloadRow(app, 1).findViewById(R.id.title)));
        }
    }

    /**
     * Checks that a download of a protected film halts when its licence is refused.
     */
    @Test
    public void aProtectedFilmsDownloadStopsWhenItsLicenceIsRefused() throws Exception {
        // withData edits the seed data so the second product is offline available, so tile 2 of
        // section 401, which had no download button in the test above, now has one.
        try (AppDriver app = AppDriver.withData(json -> json.getAsJsonArray("products").get(1).getAsJsonObject()
                .addProperty("offlineAvailable", true))) {
            TestBilling.setPaid(app.api, 102, true);
            app.start();
            app.logIn();
            grantStorage();
            openHomeTile(app, 401, 2);
            app.runUntil("the download button", () -> visible(app.view("product_frag", R.id.download_frame)));
            app.view("product_frag", R.id.download_frame).performClick();
            app.runUntil("the downloads", () -> downloadRow(app, 0) != null);
            // The recorder is fetched once the download has started; the drain then waits until it
            // downloads nothing.
            pl.obvolor.recorder.LocalRecordManager lrm = pl.obvolor.recorder.LocalRecordManager.getInstance();
            drain(app, "the refused licence", () -> !lrm.isDownloadingAny());
            app.run(1000);
            // The licence stand-in refuses the key: the download stops short and is not finished.
            assertEquals("Zatrzymany", text(downloadRow(app, 0).findViewById(R.id.info)));
            // No restore frame shows, so the copy never counted as finished.
            assertFalse(visible(downloadRow(app, 0).findViewById(R.id.restore_frame)));
        }
    }

    /**
     * Checks the downloads screen's own controls: pausing and resuming with play_pause, then
     * removing a finished download after a confirmation.
     */
    @Test
    public void theDownloadsListPausesResumesAndRemovesADownload() throws Exception {
        try (AppDriver app = new AppDriver()) {
            TestBilling.setPaid(app.api, 101, true);
            app.start();
            app.logIn();
            grantStorage();
            openHomeTile(app, 401, 0);
            app.runUntil("the download button", () -> visible(app.view("product_frag", R.id.download_frame)));
            app.view("product_frag", R.id.download_frame).performClick();
            app.runUntil("the download", () -> downloadRow(app, 0) != null);
            // Leaving both the downloads screen and the film returns home, so the list is reopened
            // from the More tab as a user would.
            app.activity().onBackPressed();
            app.activity().onBackPressed();
            app.runUntil("home", () -> app.fragment("product_frag") == null && app.fragment("downloads_tag") == null);

            // Tab 4 is the More tab, whose Pobrane row opens the downloads screen.
            app.tapTab(4);
            click(app, page(app, MoreFragment.class).getView(), "Pobrane");
            app.runUntil("the downloads", () -> downloadRow(app, 0) != null
                    && "Pobieranie...".equals(text(downloadRow(app, 0).findViewById(R.id.info))));
            // The remove frame stays hidden while the download runs.
            assertFalse("no removing while downloading", visible(downloadRow(app, 0).findViewById(R.id.remove_frame)));

            // play_pause toggles: on a running download it pauses, and a second click resumes.
            downloadRow(app, 0).findViewById(R.id.play_pause).performClick();
            app.runUntil("the pause", () -> "Zatrzymany".equals(text(downloadRow(app, 0).findViewById(R.id.info))));
            // Progress is a fraction here, so a download paused part way gives a value strictly
            // between 0 and 1.
            float paused = ((carbon.widget.ProgressBar) downloadRow(app, 0).findViewById(R.id.progress)).getProgress();
            assertTrue(paused > 0 && paused < 1);
            // A further second of looper time with no change shows that the pause holds.
            app.run(1_000);
            assertEquals("Zatrzymany", text(downloadRow(app, 0).findViewById(R.id.info)));

            downloadRow(app, 0).findViewById(R.id.play_pause).performClick();
            app.runUntil("the resumed download", () -> "Pobieranie...".equals(text(downloadRow(app, 0).findViewById(R.id.info))));
            drain(app, "the finished download", () -> visible(downloadRow(app, 0).findViewById(R.id.restore_frame)));

            // Removing asks first; POSITIVE confirms, and the list then falls back to its empty
            // view.
            downloadRow(app, 0).findViewById(R.id.remove).performClick();
            app.runUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Czy na pewno chcesz usunąć pobrany materiał?", question.getContentView().getText().toString());
            question.getActionButton(DialogAction.POSITIVE).performClick();
            app.runUntil("the empty list", () -> visible(app.view("downloads_tag", R.id.no_downloads)));
            assertNull(downloadRow(app, 0));
        }
    }

    /**
     * Checks that renewing a finished copy's licence schedules the next renewal a day ahead, and
     * that the daily alarm shows an error once the film is no longer paid.
     */
    @Test
    public void licencesAreRenewedByHandAndByTheDailyAlarm() throws Exception {
        try (AppDriver app = new AppDriver()) {
            TestBilling.setPaid(app.api, 101, true);
            app.start();
            app.logIn();
            grantStorage();
            openHomeTile(app, 401, 0);
            app.runUntil("the download button", () -> visible(app.view("product_frag", R.id.download_frame)));
            app.view("product_frag", R.id.download_frame).performClick();
            app.runUntil("the download", () -> downloadRow(app, 0) != null);
            drain(app, "the finished download", () -> visible(downloadRow(app, 0).findViewById(R.id.restore_frame)));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
            // Finishing the download schedules no renewal by itself.
            assertTrue(alarms.getScheduledAlarms().isEmpty());

            // By hand: the copy is unprotected, so it needs no licence and its renewal succeeds at once;
            // the next renewal is set a day ahead.
            downloadRow(app, 0).findViewById(R.id.restore).performClick();
            // Scheduling the alarm is the sign that the renewal has completed.
            app.runUntil("the renewal", () -> !alarms.getScheduledAlarms().isEmpty());
            ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, daily.type);
            // The trigger must be 24 h from now, to within a minute.
            assertEquals(24 * 3_600_000L, daily.triggerAtTime - System.currentTimeMillis(), 60_000);
            // The same request code is checked after the refused renewal, so both renewals set the
            // alarm with one request code.
            assertEquals(567, shadowOf(daily.operation).getRequestCode());
            app.run(300);
            // No snackbar text means the renewal raised no error.
            assertNull("no error", app.activity().findViewById(android.support.design.R.id.snackbar_text));

            // The daily alarm: the film is no longer paid, so the renewal is refused.
            TestBilling.setPaid(app.api, 101, false);
            // The shadow's list is emptied so the last assert sees an alarm set by this renewal
            // rather than the first one.
            alarms.getScheduledAlarms().clear();
            // Sending the saved intent as a broadcast acts as the alarm firing.
            RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(daily.operation).getSavedIntent());
            app.runUntil("the refusal", () -> app.activity().findViewById(android.support.design.R.id.snackbar_text) != null);
            assertEquals("Ten materiał nie jest opłacony",
                    text(app.activity().findViewById(android.support.design.R.id.snackbar_text)));
            assertEquals(567, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Fragment page(AppDriver app, Class<?> type) {
        for (Fragment f : app.activity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }


    /** Clicks the list row that shows the text. */
    private static void click(AppDriver app, View root, String text) {
        // Climbs from the matching text view to the nearest ancestor with a click listener, then
        // runs 100 ms so the click takes effect.
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.run(100);
    }

    /**
     * Returns the first notification in the shadow manager's list, or null when none has been
     * posted.
     */
    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private static String notificationTitle() {
        Notification n = notification();
        // The title is a CharSequence, so String.valueOf makes a String of it; no notification
        // gives null.
        return n == null ? null : String.valueOf(shadowOf(n).getContentTitle());
    }

    /**
     * Peeking waits without taking the intent; getNextStartedActivity then takes it, so the next
     * call waits for a later start.
     */
    private static Intent nextStarted(AppDriver app) {
        app.runUntil("a started activity", () -> shadowOf(app.activity()).peekNextStartedActivity() != null);
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    /** Seconds into the stream the activity's player is. */
    private static long playerSeconds(VideoActivity video) throws Exception {
        // mPlayer is private; the position is in milliseconds, so 3400 ms gives 3.
        java.lang.reflect.Field f = VideoActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return ((pl.obvolor.player.ObvoLorPlayer) f.get(video)).getCurrentPosition() / 1000;
    }

    /** The episode row's view with the title on the product page's season list. */
    private static View episodeRow(AppDriver app, String title) {
        // Climbs from the title's view until its parent is the RecyclerView, which makes it the
        // episode's row.
        View found = find(app.fragment("product_frag").getView(), title);
        while (found != null && !(found.getParent() instanceof RecyclerView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View episodeDownloadButton(AppDriver app, String title) {
        View row = episodeRow(app, title);
        // Null until the row's download button is visible, so runUntil can wait for it.
        return row == null || !visible(row.findViewById(R.id.download_button)) ? null : row.findViewById(R.id.download_button);
    }

    private static String episodeState(AppDriver app, String title) {
        View row = episodeRow(app, title);
        // Null while the state label is hidden, so the test waits until a state is shown.
        return row == null || !visible(row.findViewById(R.id.download_state)) ? null : text(row.findViewById(R.id.download_state));
    }

    /**
     * Searches depth first and returns the first match; views that are not visible are skipped
     * along with all their children.
     */
    private static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the CharSequence's characters, so a styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private static String text(View v) {
        // Casts to TextView, so it is only given views that show text.
        return ((TextView) v).getText().toString();
    }

    /** The row at the position on the downloads screen, or null. */
    private static View downloadRow(AppDriver app, int position) {
        RecyclerView list = (RecyclerView) app.view("downloads_tag", R.id.recyclerView);
        // A RecyclerView's children are only its laid-out rows, so a position past them gives
        // null.
        return list == null || list.getChildCount() <= position ? null : list.getChildAt(position);
    }

    /** Taps the tile at the index of a home-screen section. */
    private static void openHomeTile(AppDriver app, int sectionId, int index) {
        // Waits until the section's child fragment has laid out more tiles than the index, then
        // clicks that tile and waits for the product page.
        Fragment home = app.fragment("home_frag");
        app.runUntil("the home section " + sectionId, () -> {
            Fragment s = home.getChildFragmentManager().findFragmentByTag("section_tag_" + sectionId);
            return s != null && s.getView() != null
                    && ((RecyclerView) s.getView().findViewById(R.id.products)).getChildCount() > index;
        });
        ((RecyclerView) home.getChildFragmentManager().findFragmentByTag("section_tag_" + sectionId).getView()
                .findViewById(R.id.products)).getChildAt(index).performClick();
        app.runUntil("the product page", () -> app.fragment("product_frag") != null);
    }

    /**
     * Runs the main looper's due work, without moving its clock, while the recorder's background
     * loads hand it each finished chunk (a film has over a thousand; at 50 ms a step they would
     * take minutes of the looper's clock and start the app's timers).
     */
    private static void drain(AppDriver app, String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 60 s of real time, because the looper's clock does not move here.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n"
                        + AppDriver.dump(app.activity().getWindow().getDecorView(), ""));
            }
            // idle runs only work already due; the 1 ms sleep leaves time for the background
            // threads to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
    }
}
