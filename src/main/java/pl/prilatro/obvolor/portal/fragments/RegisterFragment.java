/*
 * Drives a registration screen with login and password fields, a list of agreement checkboxes
 * built from RegisterManager, and a progress button that submits them. Every state change flows
 * one way: the manager posts a Changed event on the bus, onRegisterStatusChanged calls update, and
 * update re-renders the whole screen from the manager's loading, error and registered flags. The
 * bus subscription exists only between onResume and onPause, so onResume also calls update
 * directly to pick up changes made while paused. The checkbox listeners maintain the set of ticked
 * agreement ids, and that set is handed to the manager on submit.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.dd.CircularProgressButton;
import com.google.common.collect.Sets;

import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.RegisterManager;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EFragment(R.layout.fragment_register)
public class RegisterFragment extends BaseFragment {

	@Bean RegisterManager registerManager;
	@Bean MmLoginManager loginManager;
	@Bean ToastUtils toastUtils;
	@Bean EventBus bus;

	/**
	 * Ids of the currently ticked agreements, kept in step by the listeners in
	 * updateAgreementsIfNeeded and passed to register as the live set. Being a set, ticking the
	 * same box repeatedly never adds an id twice.
	 */
	final Set<Integer> checkedAgreements = Sets.newHashSet();
	/**
	 * Bound to the looper of the thread that constructs the fragment; update uses it to defer
	 * leaving the screen until the current pass has returned.
	 */
	final Handler handler = new Handler();

	@ViewById Toolbar toolbar;
	@ViewById TextInputLayout loginForm;
	@ViewById EditText login;
	@ViewById TextInputLayout passwordForm;
	@ViewById EditText password;
	@ViewById LinearLayout agreementsContainer;
	@ViewById View loading;

	@ViewById CircularProgressButton registerButton;

	/**
	 * Taps are ignored while a request is in flight, so one impatient double tap cannot start two
	 * registrations; the text is read at tap time.
	 */
	@Click void registerButton() {
		if (registerManager.isLoading()) {
			return;
		}
		registerManager.register(login.getEditableText().toString(), password.getEditableText().toString(), checkedAgreements);
	}

	@LongClick(R.id.registerButton)
	protected void fillWithDebugData() {
	}

	/**
	 * Runs once the views are bound. Agreements are only requested here, and their arrival is
	 * rendered later by update through the bus event.
	 */
	@AfterViews void setup() {
		registerButton.setIndeterminateProgressMode(true);
		toolbar.setTitle(R.string.registration_title);
		toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Manager state is cleared before going back, so a later visit starts without
				// stale errors or a leftover registered flag.
				registerManager.clear();
				AndroidUtils.hideKeyboard(login);
				getActivity().onBackPressed();
			}
		});
		registerManager.loadAgreements();
	}

	@Override public void onResume() {
		super.onResume();
		bus.register(this);
		// Errors from an earlier visit are dropped without posting an event, so the update call
		// right after renders the cleared state itself.
		registerManager.clearErrorsNoUpdate();
		update();
	}

	@Subscribe public void onRegisterStatusChanged(RegisterManager.Changed event) {
		update();
	}

	private void update() {
		// While agreements load, only the loading view is shown and nothing else is touched,
		// because the agreement rows may not exist yet.
		if (registerManager.isLoadingAgreements()) {
			loading.setVisibility(View.VISIBLE);
			return;
		} else {
			loading.setVisibility(View.GONE);
		}

		updateAgreementsIfNeeded();

		// Each row carries its Agreement as a tag, set in updateAgreementsIfNeeded, and that is
		// how an agreement error is matched to its row by id.
		for (int i = 0; i < agreementsContainer.getChildCount(); i++) {
			View view = agreementsContainer.getChildAt(i);
			final Agreement agreement = (Agreement) view.getTag();
			TextView errorView = (TextView) view.findViewById(R.id.error);

			if (registerManager.hasAgreementError(agreement.getId())) {
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(registerManager.getAgreementErrorText(agreement.getId()));
				view.setBackgroundResource(R.drawable.error_box);
			} else {
				errorView.setVisibility(View.GONE);
				// Resource 0 removes the error background set in the branch above.
				view.setBackgroundResource(0);
			}
		}

		if (registerManager.hasLoginError()) {
			loginForm.setErrorEnabled(true);
			loginForm.setError(registerManager.getLoginError());
		} else {
			loginForm.setErrorEnabled(false);
		}


		if (registerManager.hasPasswordError()) {
			passwordForm.setErrorEnabled(true);
			passwordForm.setError(registerManager.getPasswordError());
		} else {
			passwordForm.setErrorEnabled(false);
		}

		// Three exclusive states. In flight shows the spinning button (indeterminate mode was
		// switched on in setup, 50 just leaves idle) and locks input; registered leaves the
		// screen; otherwise the button returns to idle (0) and input is unlocked.
		if (registerManager.isLoading()) {
			registerButton.setProgress(50);
			login.setEnabled(false);
			password.setEnabled(false);
		} else if (registerManager.isRegistered()) {
			// Posted rather than run inline because update is running inside a bus or lifecycle
			// callback; the getActivity check skips the work if the fragment was detached before
			// the runnable ran.
			handler.post(new Runnable() {
				@Override public void run() {
					if (getActivity() == null) return;

					Timber.i("registered!");
					// Cleared first so isRegistered is not seen again when the screen is opened
					// later.
					registerManager.clear();

					getMainActivity().showInfoMessage(R.string.after_register_message);
					getMainActivity().onBackPressed();
				}
			});
		} else {
			registerButton.setProgress(0);
			login.setEnabled(true);
			password.setEnabled(true);

			// The toast appears on every update that finds an error, not once per error, so each
			// further Changed event repeats it.
			if (registerManager.hasError()) {
				toastUtils.displayShort(registerManager.getError());
			}
		}
	}

	/**
	 * Builds the agreement rows once per view hierarchy: a non-empty container means they exist
	 * and later updates only restyle them. After the view is recreated the container is empty
	 * again, so the rows are rebuilt and checkedAgreements is reset with them.
	 */
	private void updateAgreementsIfNeeded() {
		if (agreementsContainer.getChildCount() > 0) {
			return;
		}

		agreementsContainer.removeAllViews();
		checkedAgreements.clear();

		for (int i = 0; i < registerManager.countAgreements(); ++i) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.single_agreement, agreementsContainer, false);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			final Agreement agreement = registerManager.getAgreement(i);
			view.setTag(agreement);

			checkBox.setText(agreement.getContent());
			// Adds or removes this agreement's id as the box changes, keeping checkedAgreements
			// equal to the ticked boxes.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedAgreements.add(agreement.getId());
					} else {
						checkedAgreements.remove(agreement.getId());
					}
				}
			});
			checkBox.setCheckedImmediate(agreement.isValue());

			agreementsContainer.addView(view);
		}
	}

	/**
	 * Unsubscribes so no event-driven update reaches the views while paused; onResume subscribes
	 * again and refreshes.
	 */
	@Override public void onPause() {
		super.onPause();
		bus.unregister(this);
	}
}
