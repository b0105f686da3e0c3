package pl.prilatro.obvolor.portal;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.prilatro.obvolor.portal.activities.MainActivity_;
import standin.PortalApiServer;
import standin.SsoServer;

/**
 * The app's start under Robolectric, its host: the stand-in servers on their default ports (the
 * app's default URL settings), then the launcher activity as a user opens it, until the home
 * screen shows; prints the visible screen and writes target/start.png. Not a regular test (surefire
 * skips the name): run it with  mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (AppDriver app = new AppDriver(PortalApiServer.DEFAULT_PORT, SsoServer.DEFAULT_PORT)) {
            MainActivity_ activity = app.launch();
            app.runUntil("the home screen", () -> app.fragment("home_frag") != null);
            app.run(Long.getLong("start.millis", 2000));
            System.out.println("Started " + activity.getComponentName().flattenToShortString() + " on SDK "
                    + android.os.Build.VERSION.SDK_INT + " against " + app.api.url() + " and " + app.sso.url());
            System.out.print(AppDriver.dump(activity.getWindow().getDecorView(), ""));
            File png = Screenshots.save(activity, new File(System.getProperty("start.screenshot", "target/start.png")));
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }
}
