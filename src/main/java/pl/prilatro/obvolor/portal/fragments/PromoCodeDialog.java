/*
 * Asks the user for a promotion code, passes it to PromotionCodeManager and reacts to the
 * manager's state through the event bus. Sending a non-empty code starts the check. Each
 * PromotionCodeManager.Changed event, and each onResume, runs update. update shows a progress
 * dialog while the check is loading; once it stops, it shows the error or the success text,
 * dismisses this dialog on success and resets the manager. The fragment listens to the bus only
 * between onResume and onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PromotionCodeManager;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment
public class PromoCodeDialog extends DialogFragment {

	/**
	 * Progress dialog that exists only while the code check is loading; it is created on demand in
	 * update and dismissed and nulled in onPause or once loading ends.
	 */
	MaterialDialog pleaseWaitDialog;

	@Bean
	protected PromotionCodeManager codeManager;

	@Bean
	protected EventBus bus;

	@Bean
	protected ToastUtils toastUtils;

	private UriDialogListener getListener() {
		if (getParentFragment() instanceof UriDialogListener) {
			return (UriDialogListener) getParentFragment();
		} else if (getActivity() instanceof UriDialogListener) {
			return (UriDialogListener) getActivity();
		} 

		throw new RuntimeException("parent must implement AddReminderDialogListener");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The input callback does nothing; the text is read when the positive button is pressed.
		// autoDismiss(false) keeps the dialog open after sending, so only the negative button
		// closes it explicitly.
		return new MaterialDialog.Builder(getActivity())
				.title("Wpisz kod promocyjny")
				.input("Kod promocyjny", null, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
					}
				})
				.positiveText("Wyślij")
				.autoDismiss(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
						// Trimmed first, so an input of only spaces counts as empty and shows the
						// toast instead of calling checkCode.
						String code = dialog.getInputEditText().getText().toString().trim();

						if (TextUtils.isEmpty(code)) {
							toastUtils.displayShort("Należy wpisać kod");
						} else {
							// No result is returned here; the outcome arrives later as a
							// PromotionCodeManager.Changed event handled by update.
							codeManager.checkCode(code);
						}
					}
				})
				.negativeText("Anuluj")
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				})
				.build();
	}

	@Override
	public void onDestroyView() {
		hideKeyboard();

		// For a retained dialog, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Any exception, for example a missing window, is ignored, since hiding the keyboard is not
	 * required for correctness.
	 */
	private void hideKeyboard() {
		try {
			if (getDialog() != null) {
				AndroidUtils.hideKeyboard(getDialog().getWindow().getDecorView());
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Events posted while paused are missed; onResume calls update to catch up with the
		// manager's current state.
		bus.unregister(this);
		if (pleaseWaitDialog != null) {
			pleaseWaitDialog.dismiss();
			pleaseWaitDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		update();
	}

	private void update() {
		// While loading, one progress dialog is reused; it cannot be cancelled, so the user waits
		// until the manager reports an end state.
		if (codeManager.isLoading()) {
			if (pleaseWaitDialog == null) {
				hideKeyboard();

				pleaseWaitDialog = new MaterialDialog.Builder(getActivity())
						.content(R.string.please_wait)
						.cancelable(false)
						.autoDismiss(false)
						.progress(true, 0)
						.build();
			}

			pleaseWaitDialog.show();
		} else {
			if (pleaseWaitDialog != null) {
				pleaseWaitDialog.dismiss();
				pleaseWaitDialog = null;
			}

			if (codeManager.hasError()) {
				new MaterialDialog.Builder(getActivity())
						.content(codeManager.getError())
						.positiveText("OK")
						.show();
			} else if (codeManager.isSuccess()) {
				hideKeyboard();

				new MaterialDialog.Builder(getActivity())
						.content(codeManager.getSuccessText())
						.positiveText("OK")
						.show();

				dismiss();
			}

			// Reset runs whenever loading has stopped, so a finished error or success is shown
			// once and not again on the next resume.
			codeManager.reset();
		}
	}

	@Subscribe
	public void onEvent(PromotionCodeManager.Changed e) {
		update();
	}

	public interface UriDialogListener {
		boolean setFullApiUrl(String baseApiUrl);

		String getFullApiUrl();

		String getFullDefaultApiUrl();
	}
}
