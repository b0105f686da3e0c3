package pl.prilatro.obvolor.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
    /** The PIN that pairs this device in the stand-in SSO's data (stubs/data/portal.json). */
    public static final String PIN = "482916";
    public final PortalApiServer api;
    public final SsoServer sso;
    public ActivityController<MainActivity_> controller;

    public AppDriver() throws Exception {
        this(0, 0);
    }

    public AppDriver(int apiPort, int ssoPort) throws Exception {
        forgetSingletons();
        api = PortalApiServer.start(apiPort);
        sso = SsoServer.start(ssoPort);
        // A device has an id of its own; Robolectric's has none until the host gives one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5e1f0c2a9b3d4e6f");
        RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesManager", Context.MODE_PRIVATE).edit()
                .putString("apiUrl", api.url())
                .putString("apiSsoUrl", sso.url())
                .apply();
    }

    /** The stand-ins on a copy of their seed data (stubs/data/portal.json) changed for one test. */
    public static AppDriver withData(Consumer<JsonObject> change) throws Exception {
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/data/portal.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(json);
        File data = File.createTempFile("portal", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.getPath());
        try {
            return new AppDriver();
        } finally {
            System.clearProperty("standin.data");
        }
    }

    /**
     * The app's singleton beans (AndroidAnnotations' static instance_) and greenrobot's default bus
     * outlive a Robolectric test's application: a new test starts the app afresh without them.
     */
    private static void forgetSingletons() throws Exception {
        String config = "pl/prilatro/obvolor/portal/BuildConfig.class";
        File classes = new File(new File(AppDriver.class.getClassLoader().getResource(config).toURI()).getPath()
                .replace(config, ""));
        for (String name : classNames(classes, "")) {
            if (name.endsWith("_")) {
                try {
                    Field instance = Class.forName(name).getDeclaredField("instance_");
                    instance.setAccessible(true);
                    instance.set(null, null);
                } catch (NoSuchFieldException | NoClassDefFoundError notASingleton) {
                }
            }
        }
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    private static List<String> classNames(File dir, String pkg) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                names.addAll(classNames(f, pkg + f.getName() + "."));
            } else if (f.getName().endsWith("_.class") && pkg.startsWith("pl.")) {
                names.add(pkg + f.getName().substring(0, f.getName().length() - 6));
            }
        }
        return names;
    }

    public MainActivity_ launch() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        return controller.get();
    }

    public MainActivity_ activity() {
        return controller.get();
    }

    /** Launches the app and waits for its home screen. */
    public MainActivity_ start() {
        launch();
        runUntil("the home screen", () -> fragment("home_frag") != null);
        return activity();
    }

    /** Logs in the way a user does: the login screen, the PIN the stand-in SSO pairs, the button. */
    public void logIn() {
        activity().showLogIn();
        runUntil("the login screen", () -> view("login_frag", R.id.pin) != null);
        ((EditText) view("login_frag", R.id.pin)).setText(PIN);
        view("login_frag", R.id.loginButton).performClick();
        runUntil("the login", () -> !activity().getSharedPreferences("PreferencesManager", Context.MODE_PRIVATE)
                .getBoolean("loggedOut", true));
        run(500);
    }

    /** A view of the shown fragment with the tag (ids repeat across the app's screens). */
    public View view(String fragmentTag, int id) {
        Fragment f = fragment(fragmentTag);
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    /**
     * Taps a tab of the main screen as a finger does: the icon's touch listener (which takes the
     * home screen away) and then the tab's click.
     */
    public void tapTab(int position) {
        View icon = ((TabLayout) activity().findViewById(R.id.tabLayout)).getTabAt(position).getCustomView();
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(100);
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        ((View) icon.getParent()).performClick();
        run(500);
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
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

    /** The first shown TextView below v whose text is the given one, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
