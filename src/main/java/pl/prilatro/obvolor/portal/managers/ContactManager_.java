/*
 * Singleton subclass of ContactManager that wires its dependencies from the application context
 * and moves its annotated methods onto threads. sendInBkg runs on BackgroundExecutor, while
 * onSuccess and onError are posted to the main thread, so flag changes and Changed events happen
 * there.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.ContactForm;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class ContactManager_
		extends ContactManager {

	private Context context_;

	private static ContactManager_ instance_;

	private ContactManager_(Context context) {
		context_ = context;
	}

	/**
	 * Created once, on first call, with the application context; later calls return the same
	 * instance whatever context they pass.
	 */
	public static ContactManager_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new ContactManager_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		}
		return instance_;
	}

	private void init_() {
		loginManager = MmLoginManager_.getInstance_(context_);
		client = RestClient_.getInstance_(context_);
		toastUtils = ToastUtils_.getInstance_(context_);
		strings = Strings_.getInstance_(context_);
		bus = EventBus_.getInstance_(context_);
		// Fills the root context field with the application context, which getDeviceId reads when
		// a form is built.
		context = context_;
	}

	@Override
	protected void onError(final ApiException e, final ContactForm contactForm) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				ContactManager_.super.onError(e, contactForm);
			}
		}, 0L);
	}

	@Override
	protected void onSuccess() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				ContactManager_.super.onSuccess();
			}
		}, 0L);
	}

	@Override
	protected void sendInBkg(final ContactForm contactForm) {
		// Throwables other than the ApiException handled in the base method reach the default
		// uncaught exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ContactManager_.super.sendInBkg(contactForm);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
