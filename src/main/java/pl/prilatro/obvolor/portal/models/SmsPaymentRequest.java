/*
 * Request body pairing agreement ids with a code, both kept as passed in, with no getters.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class SmsPaymentRequest {

    private final List<IdObject> agreements;
    private final String code;

    public SmsPaymentRequest(List<IdObject> agreements, String code) {
        this.agreements = agreements;
        this.code = code;
    }
}
