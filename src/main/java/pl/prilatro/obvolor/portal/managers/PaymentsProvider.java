/*
 * Singleton bean that fetches pages of payments from the REST API through the inherited
 * loadPayments hook and announces changes with its own Changed event.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Payments;

@EBean(scope = EBean.Scope.Singleton)
public class PaymentsProvider extends BasePaymentsProvider {

    public class Changed {
    }

    @Override
    protected Payments loadPayments(int page, int pageSize) {
        return client.getApi().getPayments(page, pageSize);
    }

    @Override
    protected void notifyChanged() {
        bus.post(new Changed());
    }
}
