/*
 * Robolectric tests that drive the whole portal app through AppDriver across several flows: the
 * live TV channel list, each channel's day guide, live and catch-up playback, and programme
 * reminders. Each test opens its own AppDriver in try-with-resources and calls start first. Where
 * a screen's content depends on login or payment, the test logs in or marks channels paid through
 * TestBilling before that screen loads. The tests tap real views, then let AppDriver run the clock
 * until a named condition holds. Helpers find views by walking the view tree by id and shown text,
 * and they recompute expected titles from the portal.json guide data, so assertions hold at
 * whatever time the test runs.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.prilatro.obvolor.player.controller.StyledMediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.prilatro.obvolor.portal.activities.VideoActivity_;
import pl.prilatro.obvolor.portal.fragments.TvChannelProgramFragment;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.views.adapters.ChannelCurrentProgramAdapter;
import standin.TestBilling;

/** Live channels, day guide and programme details, live playback, catch-up, reminders. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvJobsTest {

    /**
     * Checks that the first row's now, next and after titles match the guide schedule, and that
     * tapping the Sport category narrows the list to one channel.
     */
    @Test
    public void liveChannelsShowNowAndNextAndACategoryNarrowsThem() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            // The current programme can change while the list loads, so the clock is read both
            // before and after; the row is matched against the schedule at the earlier time first.
            long before = System.currentTimeMillis();
            Fragment tv = openTv(app);
            long after = System.currentTimeMillis();
            // The locked adult channel is left out: five of the six channels, in their rank order.
            assertEquals(5, channels(tv).getAdapter().getItemCount());
            View info = channelRow(tv, 0);
            // For channel 11 this yields three titles: the programme on now, the one after it and
            // the one after that.
            String[] now = expected(11, before);
            if (!now[0].equals(text(info, R.id.title))) {
                now = expected(11, after);
            }
            assertEquals(now[0], text(info, R.id.title));
            // The second and third lines show a prefix ahead of the title, so only their endings
            // are compared.
            assertTrue(text(info, R.id.title_2nd).endsWith(" " + now[1]));
            assertTrue(text(info, R.id.title_3rd).endsWith(" " + now[2]));

            find(tv.getView(), R.id.title, "Sport").performClick();
            app.runUntil("the sport channels", () -> channels(tv).getAdapter().getItemCount() == 1);
            app.run(300);
            // The schedule is read after the row has bound, so a programme boundary may fall in
            // between; that is why either of two consecutive titles is accepted below.
            String[] sport = expected(12, System.currentTimeMillis());
            assertTrue(sport[0] + " or " + sport[1], text(channelRow(tv, 0), R.id.title).equals(sport[0])
                    || text(channelRow(tv, 0), R.id.title).equals(sport[1]));
        }
    }

    /**
     * Filters show only when logged in, and tapping the adult category leads to a login screen or
     * a consent screen depending on the login state.
     */
    @Test
    public void filtersOnlyWhenLoggedInAndTheAdultCategoryAsksForConsent() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            Fragment tv = openTv(app);
            // While logged out, the availability filter stays hidden.
            assertEquals(View.GONE, tv.getView().findViewById(R.id.available).getVisibility());
            // HTTP 480 while logged out (code 3): the parental view and the login screen.
            find(tv.getView(), R.id.title, "Dla doros").performClick();
            app.runUntil("the login screen", () -> app.fragment("login_frag") != null);
            assertEquals(View.VISIBLE, tv.getView().findViewById(R.id.parentLock).getVisibility());

            app.logIn();
            app.runUntil("the filters", () -> tv.getView().findViewById(R.id.available).getVisibility() == View.VISIBLE);
            // Logged in, the adult category still answers 480 (code 2): the adult content screen.
            app.activity().onBackPressed();
            // Reopening the TV tab after leaving the login screen makes the adult category request
            // run again, this time logged in.
            app.activity().showTv();
            app.runUntil("the adult content screen", () -> app.fragment("parent_screen_tag") != null);

            find(tv.getView(), R.id.title, "Dla doros").performClick();
            // Channel 12 is marked paid before the filter is tapped, so exactly one channel passes
            // the availability filter.
            TestBilling.setPaid(app.api, 12, true);
            tv.getView().findViewById(R.id.available).performClick();
            app.runUntil("the paid channels", () -> channels(tv).getAdapter().getItemCount() == 1);
            assertEquals(View.GONE, tv.getView().findViewById(R.id.parentLock).getVisibility());

            // The list refreshes itself every ten seconds: a channel paid meanwhile joins the available ones.
            TestBilling.setPaid(app.api, 11, true);
            // 10_500 ms is just past one ten-second refresh, so exactly one refresh has run before
            // the count is checked.
            app.run(10_500);
            assertEquals(2, channels(tv).getAdapter().getItemCount());
        }
    }

    /**
     * Tapping a tile's cover opens the day guide on today, with the programme on now expanded and
     * its details filled in.
     */
    @Test
    public void aChannelTileOpensItsDayGuideWithTheCurrentProgrammeDetails() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            Fragment tv = openTv(app);
            // The row's title is read before the tap; it is used later to look up the guide row
            // and the description.
            String current = text(channelRow(tv, 0), R.id.title);
            channelRow(tv, 0).findViewById(R.id.swipeableCover).performClick();
            app.runUntil("the day guide", () -> guidePage(app, 11) != null);
            View epg = app.fragment("epg_tag").getView();
            assertEquals("Dzisiaj", ((TextView) ((Spinner) epg.findViewById(R.id.spinner)).getSelectedView()).getText().toString());
            assertEquals("Regio TV", ((ViewPager) epg.findViewById(R.id.programsPager)).getAdapter().getPageTitle(4));
            // The current programme opens expanded with the details ProgramDetailsManager loaded (GET /product/live/epg/{id}).
            app.runUntil("the programme details", () -> find(guidePage(app, 11).getView(), R.id.current, "") != null
                    && ProgramDetailsManager_.getInstance_(app.activity()).isLoaded(guidePage(app, 11).getProgram(currentIndex(guidePage(app, 11))).getId()));
            // An empty text matches any view, so this finds the expanded row by its id alone.
            View details = find(guidePage(app, 11).getView(), R.id.current, "");
            // The expected description is looked up in portal.json by channel and title.
            assertEquals(description(11, current), text(details, R.id.description));
            assertNotNull(find(guidePage(app, 11).getView(), R.id.title, current));
        }
    }

    /**
     * Logged out, tapping a channel's image asks for login. Logged in but with nothing paid, the
     * same tap shows the not-buyable dialog and starts no player.
     */
    @Test
    public void playingLiveAsksForLoginThenSaysNotBuyable() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            Fragment tv = openTv(app);
            channelRow(tv, 0).findViewById(R.id.image).performClick();
            app.runUntil("the login screen", () -> app.fragment("login_frag") != null);
            app.logIn();
            app.activity().onBackPressed();
            openTv(app);
            channelRow(tv, 0).findViewById(R.id.image).performClick();
            app.run(300);
            assertTrue(AppDriver.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "")
                    .contains(app.activity().getString(R.string.not_buyable)));
            // getNextStartedActivity returning null shows that no player activity was launched.
            assertNull(shadowOf(app.activity()).getNextStartedActivity());
        }
    }

    /**
     * A paid channel starts VideoActivity_ with a live playlist URL. Seeking back half an hour
     * moves the shown title to that earlier programme, and the live button returns it to the
     * programme on now.
     */
    @Test
    public void aPaidChannelPlaysLive() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // The channel is marked paid before start, so the very first channel list already sees
            // it paid.
            TestBilling.setPaid(app.api, 11, true);
            app.start();
            app.logIn();
            app.activity().onBackPressed();
            Fragment tv = openTv(app);
            String current = text(channelRow(tv, 0), R.id.title);
            channelRow(tv, 0).findViewById(R.id.image).performClick();
            // peek leaves the intent in place, so the get on the next line can still consume it.
            app.runUntil("the player", () -> shadowOf(app.activity()).peekNextStartedActivity() != null);
            Intent started = shadowOf(app.activity()).getNextStartedActivity();
            assertEquals(VideoActivity_.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getStringExtra("url").endsWith("product/11/playlist?type=LIVE&platform=ANDROID"));
            assertNotNull(started.getStringExtra("videoSessionId"));
            // Robolectric only records started activities and does not run them, so the player is
            // built here from the captured intent.
            ActivityController<VideoActivity_> video = Robolectric.buildActivity(VideoActivity_.class, started).setup();
            // The programme's title loads beside the player, so either may come first.
            app.runUntil("the playback and the programme on now", () -> controller(video.get()).isShowing()
                    && AppDriver.dump(video.get().getWindow().getDecorView(), "").contains(current));

            // Half an hour back on the seek bar, the title follows to that programme; the live button comes back to now.
            StyledMediaController controls = controller(video.get());
            SeekBar bar = (SeekBar) controls.findViewById(R.id.mediacontroller_progress);
            // The drag is replayed through the bar's own listener as start tracking, then a
            // progress change, then stop tracking, so the seek is handled as a full user drag.
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            // The test reads the bar's units as milliseconds with live at the maximum: 1_800_000
            // ms before the end is thirty minutes back.
            bar.setProgress(bar.getMax() - 1_800_000);
            drag.onStopTrackingTouch(bar);
            String earlier = expected(11, System.currentTimeMillis() - 1_800_000)[0];
            app.runUntil("the earlier programme", () -> text(controls, R.id.channel_name).endsWith(" " + earlier));
            // The programme on now is computed before tapping live, so the check does not depend
            // on how long the jump takes.
            String onNow = expected(11, System.currentTimeMillis())[0];
            controls.findViewById(R.id.live).performClick();
            app.runUntil("the programme on now", () -> text(controls, R.id.channel_name).endsWith(" " + onNow));
            // The video activity is taken through pause, stop and destroy before the app driver
            // closes.
            video.pause().stop().destroy();
        }
    }

    /**
     * Yesterday's first programme on a paid channel shows a catch-up button, which starts the
     * player on a catch-up playlist.
     */
    @Test
    public void yesterdaysProgrammePlaysAsCatchup() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            TestBilling.setPaid(app.api, 11, true);
            app.activity().onBackPressed();
            Fragment tv = openTv(app);
            channelRow(tv, 0).findViewById(R.id.swipeableCover).performClick();
            // Day -1 with "00:00" opens the row of yesterday's first programme.
            TvChannelProgramFragment page = openDay(app, 11, -1, "00:00");
            app.runUntil("the catch-up button", () -> find(page.getView(), R.id.catchupPlay, "") != null);
            // The catch-up URL is built from the programme's id, not the channel's id, so the id
            // is read from the opened page's first programme.
            int programme = page.getProgram(0).getId();
            find(page.getView(), R.id.catchupPlay, "").performClick();
            app.runUntil("the player", () -> shadowOf(app.activity()).peekNextStartedActivity() != null);
            Intent started = shadowOf(app.activity()).getNextStartedActivity();
            assertTrue(started.getStringExtra("url").endsWith("product/" + programme + "/playlist?type=CATCHUP&platform=ANDROID"));
            ActivityController<VideoActivity_> video = Robolectric.buildActivity(VideoActivity_.class, started).setup();
            app.runUntil("the playback", () -> controller(video.get()).isShowing());
            video.pause().stop().destroy();
        }
    }

    /**
     * Without payment, the catch-up button leads to the packages screen. A channel that keeps no
     * catch-up shows no button for a past programme.
     */
    @Test
    public void catchupOnlyWhereTheChannelKeepsItAndUnpaidLeadsToPackages() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            app.logIn();
            app.activity().onBackPressed();
            Fragment tv = openTv(app);
            channelRow(tv, 0).findViewById(R.id.swipeableCover).performClick();
            TvChannelProgramFragment page = openDay(app, 11, -1, "00:00");
            app.runUntil("the catch-up button", () -> find(page.getView(), R.id.catchupPlay, "") != null);
            find(page.getView(), R.id.catchupPlay, "").performClick();
            app.runUntil("the packages", () -> app.fragment("packages_tag") != null);
            // Opening packages must not also start a player.
            assertNull(shadowOf(app.activity()).getNextStartedActivity());
            app.activity().onBackPressed();

            // Bajkowo keeps no catch-up: its past programme opens without the button.
            ((android.support.design.widget.TabLayout) app.fragment("epg_tag").getView().findViewById(R.id.programsTabLayout)).getTabAt(3).select();
            TvChannelProgramFragment kids = openDay(app, 14, -1, "00:00");
            app.runUntil("the programme", () -> find(kids.getView(), R.id.not_current, "") != null);
            // The extra 500 ms gives a late-binding catch-up button time to appear before its
            // absence is asserted.
            app.run(500);
            assertNull(find(kids.getView(), R.id.catchupPlay, ""));
        }
    }

    /**
     * A reminder set an hour ahead schedules an alarm. Firing it posts a notification keyed by the
     * programme id, and opening that notification brings the guide back to the programme.
     */
    @Test
    public void aReminderFiresANotificationThatOpensTheProgramme() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            Fragment tv = openTv(app);
            channelRow(tv, 0).findViewById(R.id.swipeableCover).performClick();
            // Two days ahead, the midnight programme starts far enough away for a reminder one
            // hour before it.
            TvChannelProgramFragment page = openDay(app, 11, 2, "00:00");
            app.runUntil("the reminder button", () -> find(page.getView(), R.id.timer, "") != null);
            EpgProgram programme = page.getProgram(0);
            find(page.getView(), R.id.timer, "").performClick();
            app.run(300);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((RadioButton) dialog.getCustomView().findViewById(R.id.radio0)).setChecked(true);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            app.run(300);
            assertEquals(app.activity().getString(R.string.reminder_added), ShadowToast.getTextOfLatestToast());

            AlarmManager alarms = (AlarmManager) app.activity().getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            assertEquals(programme.getSince().getTime() - 3_600_000L, alarm.triggerAtTime);
            // The alarm's PendingIntent is sent directly rather than waiting for its trigger time
            // to pass.
            alarm.operation.send();
            app.run(300);
            NotificationManager nm = (NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is looked up by the programme id, which is also its notification
            // id.
            Notification n = shadowOf(nm).getNotification(programme.getId());
            assertNotNull(n);
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(programme.getId(), open.getIntExtra("program_id", -1));

            app.activity().onBackPressed();
            // The notification's intent is delivered to the running activity as a new intent, as a
            // tap on the notification would do.
            app.controller.newIntent(open);
            app.runUntil("the programme", () -> guidePage(app, 11) != null
                    && find(guidePage(app, 11).getView(), R.id.not_current, programme.getDescription()) != null);
        }
    }

    /**
     * A reminder whose hour-early alarm time has already passed is refused with the outdated
     * dialog, and no alarm is scheduled.
     */
    @Test
    public void aReminderTooLateForTheProgrammeIsRefused() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.start();
            Fragment tv = openTv(app);
            channelRow(tv, 0).findViewById(R.id.swipeableCover).performClick();
            app.runUntil("the day guide", () -> guidePage(app, 11) != null && find(guidePage(app, 11).getView(), R.id.current, "") != null);
            // The next programme starts within the hour (the channel's are 10 to 30 minutes long).
            String next = text(find(guidePage(app, 11).getView(), R.id.current, ""), R.id.info).substring(8);
            // A start of "00:00" means the next programme opens tomorrow's guide, so day 1 is
            // chosen; any other time is on today's page.
            TvChannelProgramFragment page = "00:00".equals(next) ? openDay(app, 11, 1, next) : guidePage(app, 11);
            // Each check scrolls the list by 100 px until the row with that time is laid out and
            // tapped.
            app.runUntil("the next programme", () -> { page.getView().findViewById(R.id.recyclerView).scrollBy(0, 100);
                    return openRow(page, next); });
            app.runUntil("the reminder button", () -> find(page.getView(), R.id.timer, "") != null);
            find(page.getView(), R.id.timer, "").performClick();
            app.run(300);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((RadioButton) dialog.getCustomView().findViewById(R.id.radio0)).setChecked(true);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            app.run(300);
            assertTrue(AppDriver.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "")
                    .contains(app.activity().getString(R.string.reminder_outdated)));
            assertNull(shadowOf((AlarmManager) app.activity().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The TV tab (the pager's first page), shown the way the TV tab shows it, its channel list loaded. */
    private static Fragment openTv(AppDriver app) {
        // The pager's first page is found by the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:" plus the pager id and the position.
        app.activity().showTv();
        Fragment tv = app.activity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // The wait covers both adapter items and laid-out children, because channelRow needs bound
        // view holders.
        app.runUntil("the channel list", () -> channels(tv) != null && channels(tv).getAdapter().getItemCount() > 0
                && channels(tv).getChildCount() > 0);
        return tv;
    }

    private static RecyclerView channels(Fragment tv) {
        // The list is found by its adapter's class, not by an id; it is null until the tab's view
        // holds that adapter.
        return recycler(tv.getView(), ChannelCurrentProgramAdapter.class);
    }

    /** The row at the position in the TV tab's channel list. */
    private static View channelRow(Fragment tv, int position) {
        // Only rows that are laid out have a view holder, so callers wait in openTv before asking
        // for one.
        return channels(tv).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses the day (0 today, -1 yesterday...) in the guide's spinner and opens the channel's programme at the time. */
    private static TvChannelProgramFragment openDay(AppDriver app, int channelId, int day, String time) {
        // The day is changed once today's guide shows (a change while it loads leaves the pages loading).
        app.runUntil("the day guide", () -> guidePage(app, channelId) != null && guidePage(app, channelId).size() > 0);
        Spinner spinner = (Spinner) app.fragment("epg_tag").getView().findViewById(R.id.spinner);
        // Today sits at position 6, so day -1 selects position 5 and day 2 selects position 8.
        spinner.setSelection(6 + day);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, day);
        // The target day's day of month tells when the pages have reloaded for the new day: the
        // first programme's start date must equal it.
        int date = c.get(Calendar.DAY_OF_MONTH);
        app.runUntil("the day's programmes", () -> guidePage(app, channelId) != null && guidePage(app, channelId).size() > 0
                && guidePage(app, channelId).getProgram(0).getSince().getDate() == date
                && openRow(guidePage(app, channelId), time));
        return guidePage(app, channelId);
    }

    /** Taps the guide's programme row at the time (expanding it), when it is laid out. */
    private static boolean openRow(TvChannelProgramFragment page, String time) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
        // The time is searched wrapped in double quotes within the row's dump, so the row holding
        // that time is found.
        View row = find(list, R.id.swipeLayout, "\"" + time + "\"");
        if (row == null) {
            // Returning false lets runUntil retry once more rows are laid out.
            return false;
        }
        tap(list, row);
        return true;
    }

    private static int currentIndex(TvChannelProgramFragment page) {
        // Returns the first programme whose span from since up to, but not including, till holds
        // the current time, or -1 when none does.
        for (int i = 0; i < page.size(); i++) {
            if (page.getProgram(i).getSince().getTime() <= System.currentTimeMillis()
                    && page.getProgram(i).getTill().getTime() > System.currentTimeMillis()) {
                return i;
            }
        }
        return -1;
    }

    /** The stand-in's description of the channel's programme with the title. */
    private static String description(int channelId, String title) throws Exception {
        // A linear search over portal.json; it returns null when the channel or the title is not
        // found.
        for (JsonElement e : data().getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsInt() == channelId) {
                for (JsonElement p : e.getAsJsonObject().getAsJsonArray("programmes")) {
                    if (p.getAsJsonObject().get("title").getAsString().equals(title)) {
                        return p.getAsJsonObject().get("description").getAsString();
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject data() throws Exception {
        // The file is read again on every call, from a path relative to the working directory.
        return new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/data/portal.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The player's controls over the video (shown once playback starts). */
    private static StyledMediaController controller(android.app.Activity video) {
        // A breadth-first walk of the decor view, so the shallowest player controls are returned.
        View root = video.getWindow().getDecorView();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof StyledMediaController) {
                return (StyledMediaController) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no player controls");
    }

    /** The list in the view tree whose adapter is of the class. */
    private static RecyclerView recycler(View root, Class<?> adapter) {
        // A depth-first search in child order that returns the first list whose adapter is an
        // instance of the class.
        if (root instanceof RecyclerView && adapter.isInstance(((RecyclerView) root).getAdapter())) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = recycler(g.getChildAt(i), adapter);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The first visible view with the id whose subtree shows the text. */
    private static View find(View root, int id, String text) {
        // A view that is not visible hides its whole subtree. An empty text matches everything,
        // because contains("") is true.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((id == 0 || root.getId() == id) && AppDriver.dump(root, "").contains(text)) {
            // With a given id, the outermost matching view is returned. With id 0, any id matches
            // but only leaf views are returned, so the search goes down to the view that holds the
            // text.
            if (id != 0 || !(root instanceof ViewGroup)) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), id, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** A finger's tap on the view, given to the list that holds it (the expandable rows take taps from the list). */
    private static void tap(RecyclerView list, View row) {
        int[] l = new int[2], r = new int[2];
        list.getLocationInWindow(l);
        row.getLocationInWindow(r);
        // The tap lands at the row's centre in the list's coordinates. For example, a list at y
        // 100 and an 80-high row at y 340 give y = 340 - 100 + 40 = 280.
        float x = r[0] - l[0] + row.getWidth() / 2f, y = r[1] - l[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart are sent to the list, not to the row, because the
        // expandable rows take their taps from the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The day guide's page of the channel. */
    private static TvChannelProgramFragment guidePage(AppDriver app, int channelId) {
        // Returns null when the guide is not shown, and it skips pages whose view is not created
        // yet.
        Fragment epg = app.fragment("epg_tag");
        java.util.List<Fragment> pages = epg == null ? null : epg.getChildFragmentManager().getFragments();
        for (Fragment f : pages == null ? new java.util.ArrayList<Fragment>() : pages) {
            if (f instanceof TvChannelProgramFragment && ((TvChannelProgramFragment) f).getChannelId() == channelId
                    && f.getView() != null) {
                return (TvChannelProgramFragment) f;
            }
        }
        return null;
    }

    /** The programme titles the stand-in's guide airs on the channel at t and the two after (stubs/data/portal.json). */
    private static String[] expected(int channelId, long t) throws Exception {
        // The schedule repeats the channel's programme list end to end, starting at midnight
        // catchupDays days before t's day. It steps through the durations until one ends after t.
        JsonObject data = data();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // For example, with catchupDays 7 and t on some day, the walk starts at midnight seven
        // days earlier.
        long at = c.getTimeInMillis() - data.get("catchupDays").getAsInt() * 86_400_000L;
        for (JsonElement e : data.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsInt() != channelId) {
                continue;
            }
            JsonArray tpl = e.getAsJsonObject().getAsJsonArray("programmes");
            for (int n = 0; ; n++) {
                // Suppose the durations are 10 and 20 minutes and t is 25 minutes after the start.
                // Then n=0 ends at 10, and n=1 ends at 30, which is after 25. The result is the
                // titles at n = 1, 2 and 3, which wrap to indexes 1, 0 and 1.
                long till = at + tpl.get(n % tpl.size()).getAsJsonObject().get("minutes").getAsInt() * 60_000L;
                // The loop ends only when a programme's end passes t, so the durations must add up
                // to a positive length.
                if (till > t) {
                    return new String[]{title(tpl, n), title(tpl, n + 1), title(tpl, n + 2)};
                }
                at = till;
            }
        }
        throw new AssertionError("no channel " + channelId);
    }

    private static String title(JsonArray tpl, int n) {
        // The modulo wraps n around the list, so the titles after the last programme start again
        // at the first.
        return tpl.get(n % tpl.size()).getAsJsonObject().get("title").getAsString();
    }

    private static String text(View row, int id) {
        // Reads the shown text of the view with the id below the row; that view must be a
        // TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
