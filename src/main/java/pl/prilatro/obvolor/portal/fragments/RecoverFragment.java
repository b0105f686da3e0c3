/*
 * Password-recovery screen. The user enters a login and confirms a dialog, then
 * RecoverManager.recover starts. Each bus Changed event and each resume call update(), which maps
 * the manager state to the button and field: busy, success dialog, or idle with an optional error
 * toast. Dismissing the success dialog clears the manager and opens settings, and leaving through
 * the toolbar also clears it.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.RecoverManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.fragment_recovery)
public class RecoverFragment extends BaseFragment {

    @ViewById
    CircularProgressButton recover;
    @ViewById
    Toolbar toolbar;
    @ViewById
    TextInputLayout loginForm;
    @ViewById
    EditText login;

    @Bean
    RecoverManager recoverManager;
    @Bean
    EventBus bus;

    @Bean
    ToastUtils toastUtils;

    private MaterialDialog recoveredDialog;

    @AfterViews
    void setup() {
        // Progress mode is set once so the intermediate value used while loading shows an ongoing
        // state.
        recover.setIndeterminateProgressMode(true);

        toolbar.setTitle(R.string.recovery_title);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manager state is cleared before leaving, so reopening the screen does not show
                // an old result or error.
                recoverManager.clear();
                getActivity().onBackPressed();
            }
        });
    }

    @Click
    void recover() {
        // Taps while a request is running do nothing, so only one request is in flight at a time.
        if (recoverManager.isLoading()) return;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.recovery_title)
                .content("Na podany adres email zostanie wysłany link umożliwiający reset hasła. Czy chesz kontynuować?")
                .positiveText("tak")
                .negativeText("nie")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The login is read when the user confirms, not when the dialog opens.
                        recoverManager.recover(login.getEditableText().toString());
                    }
                }).show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // update() restores the view to the manager's current state, including changes made while
        // paused and unregistered.
        bus.register(this);
        update();
    }

    @Subscribe
    public void onRegisterStatusChanged(RecoverManager.Changed onChanged) {
        update();
    }

    private void update() {
        if (recoverManager.isLoading()) {
            // While loading, the field is locked so the submitted login cannot be edited.
            recover.setProgress(50);
            login.setEnabled(false);
        } else if (recoverManager.isRecovered()) {
            onRecovered();
        } else {
            recover.setProgress(0);
            login.setEnabled(true);

            // The error toast repeats on each update while the manager keeps the error.
            if (recoverManager.hasError()) {
                toastUtils.displayShort(recoverManager.getError());
            }
        }
    }

    private void onRecovered() {
        // update() can run repeatedly while recovered, for example on resume and on an event, so a
        // visible dialog is not shown twice.
        if (recoveredDialog != null && recoveredDialog.isShowing()) return;
        recoveredDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.recovery_title)
                .content("Udało się!")
                .positiveText("OK")
                .show();
        recoveredDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing first keeps a later update() from reopening the success dialog.
                recoverManager.clear();
                getMainActivity().showSettings();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }
}
