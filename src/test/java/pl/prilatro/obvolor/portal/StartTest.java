/*
 * Two Robolectric tests drive the app through AppDriver, each closed by try-with-resources. One
 * launches with the default served data, waits for the home fragment, then checks that the splash
 * is gone, the tab bar holds five tabs and the home sections show. The other raises the API's
 * major version before launch and checks that the splash stays with its unsupported-version
 * message.
 */
package pl.prilatro.obvolor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, version gate and splash; the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReachesTheHomeScreenWithItsTabsAndSections() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.launch();
            app.runUntil("the home screen", () -> app.fragment("home_frag") != null);
            assertNull(app.fragment("splash_frag"));
            TabLayout tabs = (TabLayout) app.activity().findViewById(R.id.tabLayout);
            assertEquals(5, tabs.getTabCount());
            app.runUntil("the home sections", () -> app.shows("Polecane"));
        }
    }

    @Test
    public void aNewerApiVersionKeepsTheSplashWithItsMessage() throws Exception {
        // Before launch, the served JSON's apiVersion.major is set to 103, which the app answers
        // with the message awaited below.
        try (AppDriver app = AppDriver.withData(json -> json.getAsJsonObject("apiVersion").addProperty("major", 103))) {
            app.launch();
            app.runUntil("the version message", () -> app.shows("Ta wersja aplikacji nie jest już obsługiwana"));
            // Runs three more seconds, so that a delayed move to the home screen would already
            // have happened before the splash is checked.
            app.run(3000);
            assertNotNull(app.fragment("splash_frag"));
            assertNull(app.fragment("home_frag"));
            assertTrue(app.shows("Ta wersja aplikacji"));
        }
    }
}
