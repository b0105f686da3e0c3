package pl.prilatro.obvolor.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.prilatro.obvolor.portal.activities.MainActivity_;
import standin.PortalApiServer;
import standin.SsoServer;

/**
 * Test helper: starts the stand-in servers on ports of their own, points the app's URL settings at
 * them, launches the app's launcher activity and runs its main looper while its background threads
 * work.
 */
public final class AppDriver implements AutoCloseable {
    public final PortalApiServer api;
    public final SsoServer sso;
    public ActivityController<MainActivity_> controller;

    public AppDriver() throws Exception {
        this(0, 0);
    }

    public AppDriver(int apiPort, int ssoPort) throws Exception {
        api = PortalApiServer.start(apiPort);
        sso = SsoServer.start(ssoPort);
        RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesManager", Context.MODE_PRIVATE).edit()
                .putString("apiUrl", api.url())
                .putString("apiSsoUrl", sso.url())
                .apply();
    }

    public MainActivity_ launch() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        return controller.get();
    }

    public MainActivity_ activity() {
        return controller.get();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + dump(activity().getWindow().getDecorView(), ""));
            }
            step();
        }
        step();
    }

    /** Runs the main looper for the given time of its clock, letting background work finish. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Fragment fragment(String tag) {
        Fragment f = activity().getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() ? f : null;
    }

    /** Whether a shown view holds the text (the whole window, dialogs aside). */
    public boolean shows(String text) {
        return dump(activity().getWindow().getDecorView(), "").contains(text);
    }

    public static String dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof TextView) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(dump(g.getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }

    @Override
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        api.stop();
        sso.stop();
    }
}
