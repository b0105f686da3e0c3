/*
 * PIN sign-in screen whose controls follow the login manager's state. Pressing the button checks
 * the trimmed PIN and asks the login manager to pair the device. Each StateChanged event from the
 * bus, and each resume, calls update, which shows progress, restores the form and reports an
 * error, or leaves the screen once logged in. The bus subscription lasts from onResume to onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.dd.CircularProgressButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.fragment_login_with_pin)
public class LoginWithPinFragment extends BaseFragment {

    @FragmentArg
    protected boolean showDownloads;

    @FragmentArg
    protected ParentPinManager.LockType lockType;

    @Bean
    MmLoginManager loginManager;

    @ViewById
    protected CircularProgressButton loginButton;

    @ViewById
    protected EditText pin;

    @Bean
    protected EventBus bus;

    @Bean
    protected ToastUtils toastUtils;

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected TextInputLayout pinForm;

    @Bean
    protected VodCategoryProvider vodCategoryProvider;

    @Bean
    protected SeriesCategoryProvider seriesCategoryProvider;

    @AfterViews
    protected void setup() {
        // Runs each time a new view is created, so the login manager is reset whenever this screen
        // is built.
        loginManager.reset();
        loginButton.setIndeterminateProgressMode(true);
        toolbar.setTitle(R.string.sign_in_title);
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideKeyboard(pin);
                getActivity().onBackPressed();
            }
        });


    }

    @Override
    public void onDestroyView() {
        // Runs before the parent's cleanup, while pin is still bound.
        AndroidUtils.hideKeyboard(pin);
        super.onDestroyView();
    }

    @Click
    protected void loginButton() {
        // Presses while the manager reports loading are ignored, so a second pairDevice call is
        // not started from here.
        if (loginManager.isLoading())
            return;

        pinForm.setError(null);
        // Length is checked after trimming, so a PIN made only of spaces counts as empty and shows
        // the inline error.
        if (getPin().length() < 1) {
            pinForm.setError("Należy wpisać PIN");
        } else {
            loginManager.pairDevice(getPin());
        }
    }

    private String getPin() {
        return this.pin.getEditableText().toString().trim();
    }


    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Registering and then updating picks up any state change that happened while paused, when
        // the bus listener was removed.
        update();
        pin.requestFocus();
        AndroidUtils.showKeyboard(pin);
    }

    @Subscribe
    public void onLoginStatusChanged(MmLoginManager.StateChanged event) {
        update();
    }

    private void update() {
        if (loginManager.isLoading()) {
            // With indeterminate mode turned on in setup, this non-zero value shows the button's
            // spinner; the 0 below returns it to idle.
            loginButton.setProgress(50);
            pin.setEnabled(false);
        } else if (loginManager.isLoggedIn()) {
            if(getActivity() == null) {
                return;
            }
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = getMainActivity();
                    if(activity == null)
                        return;
                    // Back is pressed before showDownloads, so downloads open after this screen is
                    // left.
                    activity.onBackPressed();
                    if(showDownloads)
                        activity.showDownloads();
                }
            });
        } else {
            loginButton.setProgress(0);
            pin.setEnabled(true);
            if (loginManager.hasError()) {
                // The dialog appears on every update while hasError holds, including the one made
                // on resume.
                toastUtils.showErrorDialog(getActivity(), loginManager.getError());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

}
