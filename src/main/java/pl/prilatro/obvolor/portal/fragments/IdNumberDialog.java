package pl.prilatro.obvolor.portal.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.models.IdNumberVerification;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

/**
 * Asks for the identity card number when the server reports an unverified subscriber, and sends
 * it. After a successful check the player configuration of the product that failed is loaded
 * again.
 */
@EFragment
public class IdNumberDialog extends DialogFragment {

	MaterialDialog pleaseWaitDialog;

	@Bean
	protected ToastUtils toastUtils;

	@Bean
	protected EventBus bus;

	@Bean
	protected RestClient client;

	@Bean
	protected ErrorManager errorManager;

	@Bean
	protected PlayerConfigurationManager playerConfigurationManager;

	/**
	 * Both are null when the error carried no product, and then nothing is reloaded.
	 */
	@FragmentArg
	protected Integer productId;

	@FragmentArg
	protected String productType;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// autoDismiss(false) keeps the dialog open on an empty number and while the check runs.
		// Only onSuccess closes it.
		return new MaterialDialog.Builder(getActivity())
				.title("Weryfikacja tożsamości")
				.input("Numer dowodu osobistego", null, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
					}
				})
				.positiveText("Wyślij")
				.autoDismiss(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
						String code = dialog.getInputEditText().getText().toString().trim();

						if (TextUtils.isEmpty(code)) {
							toastUtils.displayShort("Należy wpisać numer dowodu osobistego");
						} else {
							showPleaseWait();
							checkCodeBkg(code);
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

	private void showPleaseWait() {
		hideKeyboard();

		pleaseWaitDialog = new MaterialDialog.Builder(getActivity())
				.content(R.string.please_wait)
				.cancelable(false)
				.autoDismiss(false)
				.progress(true, 0)
				.build();
		pleaseWaitDialog.show();
	}

	private void hidePleaseWait() {
		if (pleaseWaitDialog != null) {
			pleaseWaitDialog.dismiss();
			pleaseWaitDialog = null;
		}
	}

	@Background
	protected void checkCodeBkg(String code) {
		try {
			client.getApi().verifyIdNumber(IdNumberVerification.builder().identityCardNumber(code).build());
			onSuccess();
		} catch (ApiException e) {
			onFailed(e);
		}
	}

	@UiThread
	protected void onSuccess() {
		hidePleaseWait();
		dismiss();

		if (productId != null && productType != null) {
			playerConfigurationManager.load(productId, productType);
		}
	}

	@UiThread
	protected void onFailed(ApiException exception) {
		hidePleaseWait();
		// The dialog stays open, so the number can be corrected and sent again.
		toastUtils.displayLong(errorManager.getErrorText(exception, "Nie udało się zweryfikować numeru dowodu osobistego"));
	}

	@Override
	public void onDestroyView() {
		hideKeyboard();
		hidePleaseWait();

		// Only applies to a retained instance. Clearing the dismiss message keeps view teardown
		// from dismissing the retained dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private void hideKeyboard() {
		// Failures are swallowed, for example a dialog with no window.
		try {
			if (getDialog() != null) {
				AndroidUtils.hideKeyboard(getDialog().getWindow().getDecorView());
			}
		} catch (Exception ignored) {
		}
	}
}
