/*
 * Contact form that sends a message about one product through ContactManager and closes once the
 * manager reports it sent. setup configures the toolbar and, on the first run, resets the manager
 * and pre-fills login and email for a logged-in account. send validates topic, email and content,
 * then passes login, email, topic, content and productId to the manager. While resumed, each
 * Changed event and the resume itself call update, which shows the loading view during sending
 * and, once sent, shows a long toast and goes back.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ContactManager;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.fragment_send_message_wrapper)
public class SendErrorFragment extends BaseFragment {

	@FragmentArg
	protected int productId;

	@Bean
	protected EventBus bus;
	@Bean
	protected MmLoginManager loginManager;
	@Bean
	protected ContactManager contactManager;
	@Bean
	protected ToastUtils toastUtils;
	@Bean
	protected Strings strings;

	@ViewById
	protected View loading;

	//header
	@ViewById
	protected Toolbar toolbar;

	//inputs
	@ViewById
	protected TextInputLayout topicForm;
	@ViewById
	protected EditText topic;

	@ViewById
	protected EditText content;
	@ViewById
	protected TextInputLayout contentForm;

	@ViewById
	protected EditText email;
	@ViewById
	protected TextInputLayout emailForm;

	@ViewById
	protected EditText login;


	public int getProductId() {
		return productId;
	}

	/**
	 * Trimmed, so a field holding only spaces counts as empty in isValid.
	 */
	private String getTopic() {
		return topic.getText().toString().trim();
	}

	private String getContent() {
		return content.getText().toString().trim();
	}

	private String getEmail() {
		return email.getText().toString().trim();
	}

	private String getLogin() {
		return login.getText().toString().trim();
	}

	@Click
	protected void send() {
		if (!isValid()) {
			return;
		}
		AndroidUtils.hideKeyboard(topic);
		contactManager.send(getLogin(), getEmail(), getTopic(), getContent(), getProductId());
	}

	/**
	 * Each field's error is turned off when that field is non-empty, so a later attempt clears
	 * stale errors. Login is not checked and may be sent empty.
	 */
	private boolean isValid() {
		// note: check all components at once to build proper invalid view state
		boolean valid = true;
		if (TextUtils.isEmpty(getTopic())) {
			topicForm.setErrorEnabled(true);
			topicForm.setError("Należy wpisać temat");
			valid = false;
		} else {
			topicForm.setErrorEnabled(false);
		}
		if (TextUtils.isEmpty(getEmail())) {
			emailForm.setErrorEnabled(true);
			emailForm.setError("Należy podać email");
			valid = false;
		} else {
			emailForm.setErrorEnabled(false);
		}
		if (TextUtils.isEmpty(getContent())) {
			contentForm.setErrorEnabled(true);
			contentForm.setError("Należy wpisać treść");
			valid = false;
		} else {
			contentForm.setErrorEnabled(false);
		}
		return valid;
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		update();
	}

	@Subscribe
	public void onEvent(ContactManager.Changed event) {
		update();
	}

	/**
	 * Also called from onResume, so a send that finished while the fragment was paused still
	 * closes it on return.
	 */
	private void update() {
		loading.setVisibility(contactManager.isSending() ? View.VISIBLE : View.GONE);
		if (contactManager.isSent()) {
			toastUtils.displayLong("Dziękujemy za przesłane zgłoszenie");
			getActivity().onBackPressed();
		}
	}

	@AfterViews
	protected void setup() {
		toolbar.setTitle(R.string.contact);
		toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtils.hideKeyboard(topic);
				getActivity().onBackPressed();
			}
		});

		//reset contact manager to clean state if this fragment is just created
		if (isFirstRun()) {
			contactManager.reset();

			// Pre-fills from the account only when logged in; otherwise both fields start empty
			// for the user.
			if (loginManager.isLoggedIn()) {
				login.setText(loginManager.getLogin());
				email.setText(loginManager.getEmail());
			}
		}
	}

}
