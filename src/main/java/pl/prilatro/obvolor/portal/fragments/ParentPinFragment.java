/*
 * Shows a parental PIN entry screen that passes the typed PIN and the lock type to
 * ParentPinManager and reflects the manager's state in the form. The manager reports changes as
 * StateChanged events on the bus, which this fragment listens to only between onResume and
 * onPause. update() reads the manager's loading, error and unlocked flags and sets the button,
 * field and error text to match. Once unlocked, the screen closes itself with a back press and
 * triggers reloads chosen by lockType and postAction, both supplied as fragment arguments.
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
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.ProductsManager;
import pl.prilatro.obvolor.portal.managers.SeriesCategoryProvider;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.fragment_parent_login)
public class ParentPinFragment extends BaseFragment {

    @FragmentArg
    protected PostAction postAction;

    @FragmentArg
    protected ParentPinManager.LockType lockType;

    @ViewById
    protected EditText pin;

    @ViewById
    protected TextInputLayout pinForm;

    @ViewById
    protected CircularProgressButton loginButton;

    @Bean
    protected EventBus bus;

    @Bean
    protected ParentPinManager parentPinManager;

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected VodCategoryProvider vodCategoryProvider;

    @Bean
    protected SeriesCategoryProvider seriesCategoryProvider;

    @Bean
    protected SubscriberDetailManager subscriberDetailManager;

    @Bean
    protected ToastUtils toastUtils;

    @ViewById
    protected Toolbar toolbar;

    @AfterViews
    protected void setup() {
        // The manager's state is reset only when isFirstRun() reports true, so a recreated view
        // keeps a pending or finished unlock.
        if (isFirstRun()) {
            parentPinManager.reset();
        }
        // Indeterminate mode is what the progress values used in update() rely on: 50 while
        // loading and 0 when idle.
        loginButton.setIndeterminateProgressMode(true);
        toolbar.setTitle(R.string.parental_control);
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before going back, since onResume showed it for the PIN
                // field.
                AndroidUtils.hideKeyboard(pin);
                getActivity().onBackPressed();
            }
        });
    }

    @Click
    protected void loginButton() {
        // Ignores taps while an unlock request is in flight, so no second request starts.
        if (parentPinManager.isLoading()) {
            return;
        }
        pinForm.setError(null);
        // The PIN is trimmed first, so input made only of spaces counts as empty and shows the
        // error without calling the manager.
        if (getPin().length() < 1) {
            pinForm.setError("Należy wpisać PIN");
            return;
        }
        parentPinManager.unlock(
            getPin(),
            lockType
        );

    }

    private String getPin() {
        return pin.getEditableText().toString().trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Events posted while the fragment was paused were not received, so every resume syncs the
        // UI with the manager's current state.
        update();
        pin.requestFocus();
        AndroidUtils.showKeyboard(pin);
    }

    @Subscribe
    public void onEvent(ParentPinManager.StateChanged e) {
        update();
    }

    private void update() {
        if (parentPinManager.hasError()) {
            pinForm.setErrorEnabled(true);
            pinForm.setError(parentPinManager.getError());
        } else {
            pinForm.setErrorEnabled(false);
        }
        // While loading, the field is disabled and the method returns early, leaving the unlocked
        // and idle branches for a later event.
        if (parentPinManager.isLoading()) {
            loginButton.setProgress(50);
            pin.setEnabled(false);
            return;
        } else if (parentPinManager.isUnlocked()) {
            // The back press is posted so it runs after the current event handling finishes. By
            // then the fragment may be detached, which is why the activity is checked for null.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().onBackPressed();
                }
            });
            // Only the Movies lock type triggers a reload here; any other value does nothing.
            if (lockType != null) {
                switch (lockType) {
                    case Movies:
                        productsManager.reload();
                        break;

                }
            }
            if (postAction != null) {
                switch (postAction) {
                    case reloadSubscriberDetails:
                        subscriberDetailManager.load();
                        break;

                }
            }
        } else {
            // In the idle or failed state, the button and field are restored, and any error is
            // also shown as a long toast besides the inline one.
            loginButton.setProgress(0);
            pin.setEnabled(true);
            if (parentPinManager.hasError()) {
                toastUtils.displayLong(parentPinManager.getError());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }


    /**
     * Follow-up work run after a successful unlock, passed in as a fragment argument.
     */
    public static enum PostAction {
        reloadSubscriberDetails
    }
}
