/*
 * Carries a contact message: sender login and email, device uid, an optional product id, a title
 * and the body. Instances come from builder(). Each setter stores one value and returns the same
 * builder, so calls can be chained, and build copies the current values into a new ContactForm.
 * Setters may be called in any order and more than once: the last value wins, and any value never
 * set stays null. The form declares no getters.
 */
package pl.prilatro.obvolor.portal.models;

public class ContactForm {
    private String senderLogin;
    private String senderEmail;
    private String deviceUid;
    /**
     * Integer rather than int, so a message about no particular product can leave it null.
     */
    private Integer productId;
    private String title;
    private String content;

    /**
     * Package-private, so code outside the package has to use the builder.
     */
    ContactForm(String senderLogin, String senderEmail, String deviceUid, Integer productId, String title, String content) {
        this.senderLogin = senderLogin;
        this.senderEmail = senderEmail;
        this.deviceUid = deviceUid;
        this.productId = productId;
        this.title = title;
        this.content = content;
    }

    public static ContactFormBuilder builder() {
        return new ContactFormBuilder();
    }

    public static class ContactFormBuilder {
        private String senderLogin;
        private String senderEmail;
        private String deviceUid;
        private Integer productId;
        private String title;
        private String content;

        ContactFormBuilder() {
        }

        /**
         * Makes a new form on every call, so one builder can produce several forms, and later
         * setter calls don't change forms already built.
         */
        public ContactForm build() {
            return new ContactForm(senderLogin, senderEmail, deviceUid, productId, title, content);
        }

        public ContactFormBuilder content(String content) {
            this.content = content;
            return this;
        }

        public ContactFormBuilder deviceUid(String deviceUid) {
            this.deviceUid = deviceUid;
            return this;
        }

        public ContactFormBuilder productId(Integer productId) {
            this.productId = productId;
            return this;
        }

        public ContactFormBuilder senderEmail(String senderEmail) {
            this.senderEmail = senderEmail;
            return this;
        }

        public ContactFormBuilder senderLogin(String senderLogin) {
            this.senderLogin = senderLogin;
            return this;
        }

        public ContactFormBuilder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Shows the values that build would use at this moment.
         */
        public String toString() {
            return "ContactForm.ContactFormBuilder(senderLogin=" + this.senderLogin + ", senderEmail=" + this.senderEmail + ", deviceUid=" + this.deviceUid + ", productId=" + this.productId + ", title=" + this.title + ", content=" + this.content + ")";
        }
    }
}
