/*
 * Carries one identity card number and is created through a nested builder: callers get a builder
 * from builder(), set the number and call build, which copies the value into a new object.
 */
package pl.prilatro.obvolor.portal.models;

public class IdNumberVerification {
    private String identityCardNumber;

    IdNumberVerification(String identityCardNumber) {
        this.identityCardNumber = identityCardNumber;
    }

    public static IdNumberVerificationBuilder builder() {
        return new IdNumberVerificationBuilder();
    }


    public static class IdNumberVerificationBuilder {
        private String identityCardNumber;

        IdNumberVerificationBuilder() {
        }

        /**
         * A builder whose number was never set produces an object holding null.
         */
        public IdNumberVerification build() {
            return new IdNumberVerification(this.identityCardNumber);
        }

        public IdNumberVerificationBuilder identityCardNumber(String identityCardNumber) {
            this.identityCardNumber = identityCardNumber;
            return this;
        }

        @Override
        public String toString() {
            return "IdNumberVerification.IdNumberVerificationBuilder(identityCardNumber=" + this.identityCardNumber + ")";
        }
    }
}
