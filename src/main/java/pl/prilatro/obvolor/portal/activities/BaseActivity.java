package pl.prilatro.obvolor.portal.activities;

import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.HttpSessionKeeper;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;

import timber.log.Timber;

@EActivity
public abstract class BaseActivity extends AppCompatActivity {

    @Bean
    protected HttpSessionKeeper httpSessionKeeper;

    @SystemService
    protected UiModeManager uiModeManager;

    public void unlockOrientation() {
        AndroidUtils.unlockOrientation(this);
    }

    public void lockOrientation() {
        // Only phones are locked, to portrait in either direction by sensor. Tablets keep whatever
        // orientation they had.
        if (!getResources().getBoolean(R.bool.md_is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public void dropHistory() {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry and leaves the back stack
        // empty.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean isTinyScreen() {
        Configuration conf = getResources().getConfiguration();
        int screenWidthDp = conf.screenWidthDp;
        int smallestScreenWidthDp = conf.smallestScreenWidthDp;
        log("XXXXX: screenWidthDp=" + screenWidthDp);
        log("XXXXX: smallestScreenWidthDp=" + smallestScreenWidthDp);
        // Only the current width decides, below 340dp. smallestScreenWidthDp is just logged, so
        // rotating can change the result.
        return screenWidthDp < 340;
    }

    protected void log(String msg) {
        Timber.i("BASEACT " + msg);
    }

    public boolean isTablet() {
        // Television UI mode counts as a tablet even when the large-screen resource is false.
        return getResources().getBoolean(R.bool.is_large) || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session keeper runs only while the activity is in the foreground: it starts after
        // super.onResume() and stops before super.onPause().
        httpSessionKeeper.start();
    }

    @Override
    protected void onPause() {
        httpSessionKeeper.stop();
        super.onPause();
    }
}
