/*
 * Dialog that lets the user pick how long before a programme starts to be reminded, then schedules
 * a wake-up broadcast through AlarmManager. The title, channel name, time range and ids arrive as
 * fragment arguments, and setup rejects a missing programId or channelId. The Add button reads the
 * checked radio button and turns it into an offset from since. If the resulting time has already
 * passed, it shows an error; otherwise it sets the alarm, shows a toast and dismisses. The
 * generated subclass AddReminderDialog_ fills the arguments and injected fields before these
 * methods run.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.AlarmReceiver_;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment
public class AddReminderDialog extends DialogFragment {
    public interface AddReminderDialogListener {
        boolean setFullApiUrl(String url);

        String getFullApiUrl();

        String getFullDefaultApiUrl();
    }

    @FragmentArg
    protected String title;
    @FragmentArg
    protected String channelName;
    @FragmentArg
    protected Date since;
    @FragmentArg
    protected Date till;
    /**
     * Boxed so that an absent argument stays null and setup can detect it.
     */
    @FragmentArg
    protected Integer programId = null;
    @FragmentArg
    protected Integer channelId = null;

    @Bean
    protected ToastUtils toastUtils;

    @SystemService
    protected AlarmManager alarmManager;

    @AfterViews
    protected void setup() {
        // Fails fast because setAlarm unboxes programId as the PendingIntent request code and puts
        // both ids into the broadcast extras.
        if (programId == null) throw new RuntimeException("programId cannot be null");
        if (channelId == null) throw new RuntimeException("channelId cannot be null");
    }

    public void show(FragmentManager manager) {
        show(manager, "add_reminder_dialog");
    }

    private AddReminderDialogListener getListener() {
        if (getParentFragment() instanceof AddReminderDialogListener) {
            return (AddReminderDialogListener) getParentFragment();
        } else if (getActivity() instanceof AddReminderDialogListener) {
            return (AddReminderDialogListener) getActivity();
        } else {
            throw new RuntimeException("parent must implement AddReminderDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss(false) keeps the dialog open after Add, so onAdd can leave it showing when
        // the chosen time is already past; it dismisses only on success or Cancel.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getTitle())
                .autoDismiss(false)
                .positiveText("Dodaj")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onAdd(dialog);
                    }
                })
                .customView(R.layout.add_reminder, true)
                .neutralText("Anuluj")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dismiss();
                    }
                })
                .build();


        final View customView = dialog.getCustomView();
        // Hides the radio5 option, whose zero offset would schedule the reminder ten seconds from
        // now rather than relative to since.
        customView.findViewById(R.id.radio5).setVisibility(View.GONE);

        return dialog;
    }

    private String getTitle() {
        // The programme title followed by the formatted since/till period; it is reused in the
        // alarm text.
        return title + " - " + ToStringHelper.formatDateAndPeriod(since, till);
    }

    private void onAdd(MaterialDialog dialog) {
        final View customView = dialog.getCustomView();
        RadioGroup radioGroup = (RadioGroup) customView.findViewById(R.id.radioGroup);
        final int checked = radioGroup.getCheckedRadioButtonId();
        int timeSeconds = -1;
        // Offsets are in seconds before the start: radio0 is an hour (-3600), radio1 30 minutes,
        // radio2 10 minutes, radio3 5 minutes and radio4 30 seconds, while radio5 gives 0. With
        // nothing checked the id is -1 and the default branch throws.
        switch (checked) {
            case R.id.radio0:
                timeSeconds = -60 * 60;
                break;
            case R.id.radio1:
                timeSeconds = -30 * 60;
                break;
            case R.id.radio2:
                timeSeconds = -10 * 60;
                break;
            case R.id.radio3:
                timeSeconds = -5 * 60;
                break;
            case R.id.radio4:
                timeSeconds = -30;
                break;
            case R.id.radio5:
                timeSeconds = 0;
                break;
            default:
                throw new RuntimeException("unknown radio id " + checked);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(since);
        // A negative offset counts back from since; for example, since at 20:00 with radio1 gives
        // 19:30. Zero ignores since and fires ten seconds from now.
        if (timeSeconds < 0) {
            cal.add(Calendar.SECOND, timeSeconds);
        } else {
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, 10);
        }
        // A reminder time that is already past is refused with a message, and the dialog stays
        // open so another option can be chosen.
        if (cal.getTime().before(new Date())) {
            showError(R.string.reminder_outdated);
        } else {
            setAlarm(cal);
            toastUtils.displayShort(R.string.reminder_added);
            dismiss();
        }
    }

    private void setAlarm(Calendar calendar) {
        // The extras carry both ids, the start time in milliseconds and the notification text for
        // the receiver.
        Intent intent = new Intent(getActivity(), AlarmReceiver_.class);
        intent.putExtra("program_id", programId);
        intent.putExtra("date", since.getTime());
        intent.putExtra("channel_id", channelId);
        intent.putExtra("text", channelName + ": " + getTitle());
        // Using programId as the request code with FLAG_UPDATE_CURRENT yields the same
        // PendingIntent for the same programme, so a second reminder replaces the first alarm and
        // its extras.
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), programId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the view teardown during a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Opens a separate simple dialog over this one with the given string resource and an OK
     * button.
     */
    private void showError(int message) {
        new MaterialDialog.Builder(getActivity()).content(message).positiveText(R.string.ok).show();
    }
}
