/*
 * Sends a user contact form to the API and tracks its progress in two flags, sending and sent.
 * send builds the form, raises sending and posts a Changed event, and the request then runs in the
 * background. onSuccess or onError, on the UI thread, lowers sending, and success also sets sent.
 * Listeners get a Changed event for each of these transitions and read the flags through isSending
 * and isSent.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.ContactForm;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean(scope = EBean.Scope.Singleton)
public class ContactManager {

    /**
     * Stays true after a successful send until reset is called; an error never sets it.
     */
    boolean sent;

    private boolean sending;

    @RootContext
    protected Context context;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected RestClient client;

    public boolean isSent() {
        return sent;
    }

    @Bean
    protected EventBus bus;

    @Bean
    protected Strings strings;

    /**
     * Carries no data; subscribers read isSending and isSent again after receiving it.
     */
    public class Changed {
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * Only sent is cleared; sending is left as it is.
     */
    public void reset() {
        sent = false;
    }

    public void send(String login, String email, String title,
                     String content, int productId) {

        ContactForm.ContactFormBuilder builder = ContactForm.builder()//
                .title(title)//
                .content(content)//
                .deviceUid(AndroidUtils.getDeviceId(context))//
                .senderEmail(email)//
                .senderLogin(login);

        // A zero or negative productId means the form is not tied to a product, so the field stays
        // unset.
        if (productId > 0) {
            builder.productId(productId);
        }

        send(builder.build());
    }

    private void send(ContactForm contactForm) {
        sending = true;
        notifyChanged();
        sendInBkg(contactForm);
    }

    /**
     * onSuccess runs only when sendContactForm returned without an ApiException.
     */
    @Background
    protected void sendInBkg(ContactForm contactForm) {

        try {
            client.getApi().sendContactForm(contactForm);
            onSuccess();
        } catch (ApiException e) {
            onError(e, contactForm);
        }
    }

    @UiThread
    protected void onError(ApiException e, ContactForm contactForm) {
        sending = false;
        notifyChanged();

        // A validation error code for senderEmail selects the specific bad-email message; any
        // other failure, including other senderEmail errors, shows the fixed generic text below.
        if (e.hasErrorsFor("senderEmail") &&
                e.getErrorsFor("senderEmail").contains("email.is.not.valid")) {
            toastUtils.displayShort(
                    strings.get(R.string.not_well_formed_email));
        } else {
            toastUtils.displayShort("Nie udało się wysłać zgłoszenia. " +
                    "Spróbuj ponownie później.");
        }

    }

    @UiThread
    protected void onSuccess() {
        sending = false;
        sent = true;
        notifyChanged();
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }
}
