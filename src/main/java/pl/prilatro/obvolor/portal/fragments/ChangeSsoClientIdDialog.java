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
 * Edits the SSO client id. The value is read from and written to the
 * SsoClientIdDialogListener, a parent fragment first, else the activity.
 */
public class ChangeSsoClientIdDialog extends DialogFragment {

	/**
	 * A parent fragment takes priority over the activity. If neither implements the interface,
	 * this throws.
	 */
	private SsoClientIdDialogListener getListener() {
		if (getParentFragment() instanceof SsoClientIdDialogListener) {
			return (SsoClientIdDialogListener) getParentFragment();
		} else if (getActivity() instanceof SsoClientIdDialogListener) {
			return (SsoClientIdDialogListener) getActivity();
		}

		throw new RuntimeException("parent must implement SsoClientIdDialogListener");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The input starts with the current value. A value that is not accepted keeps the old one
		// and is reported with a toast.
		return new MaterialDialog.Builder(getActivity())
				.title(R.string.change_sso_client_id)
				.input(null, getListener().getSsoClientId(), new MaterialDialog.InputCallback() {
					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
						if (!getListener().setSsoClientId(input.toString().trim())) {
							Toast.makeText(getActivity(), "Nieprawidłowy identyfikator", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.neutralText("Domyślny")
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						getListener().setSsoClientId(getListener().getDefaultSsoClientId());
					}
				})
				.build();
	}

	public interface SsoClientIdDialogListener {
		boolean setSsoClientId(String ssoClientId);

		String getSsoClientId();

		String getDefaultSsoClientId();
	}
}
