package pl.prilatro.obvolor.portal.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import pl.prilatro.obvolor.portal.R;

/**
 * Edits the SSO API address. The value is read from and written to the
 * SsoUrlDialogListener, a parent fragment first, else the activity.
 */
public class ChangeSsoUrlDialog extends DialogFragment {

	/**
	 * A parent fragment takes priority over the activity. If neither implements the interface,
	 * this throws.
	 */
	private SsoUrlDialogListener getListener() {
		if (getParentFragment() instanceof SsoUrlDialogListener) {
			return (SsoUrlDialogListener) getParentFragment();
		} else if (getActivity() instanceof SsoUrlDialogListener) {
			return (SsoUrlDialogListener) getActivity();
		}

		throw new RuntimeException("parent must implement SsoUrlDialogListener");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The input starts with the current value. A value that is not accepted keeps the old one
		// and is reported with a toast.
		return new MaterialDialog.Builder(getActivity())
				.title(R.string.change_sso_url)
				.input(null, getListener().getFullSsoApiUrl(), new MaterialDialog.InputCallback() {
					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
						if (!getListener().setFullSsoApiUrl(input.toString().trim())) {
							Toast.makeText(getActivity(), "Nieprawidłowy adres", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.neutralText("Domyślny")
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						getListener().setFullSsoApiUrl(getListener().getFullDefaultSsoApiUrl());
					}
				})
				.build();
	}

	public interface SsoUrlDialogListener {
		boolean setFullSsoApiUrl(String ssoApiUrl);

		String getFullSsoApiUrl();

		String getFullDefaultSsoApiUrl();
	}
}
