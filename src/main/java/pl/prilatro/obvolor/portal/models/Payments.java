package pl.prilatro.obvolor.portal.models;

import java.util.List;

/**
 * One page of payments from ApiConnector.getPayments and getActivePayments.
 */
public class Payments {
    List<Payment> items;

    public List<Payment> getItems() {
        return items;
    }
}
