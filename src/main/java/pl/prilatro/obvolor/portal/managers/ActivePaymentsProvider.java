/*
 * Active-payments variant of BasePaymentsProvider: pages come from the API's getActivePayments
 * call, and changes are announced on the bus with this class's own Changed event.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.models.Payments;

@EBean(scope = EBean.Scope.Singleton)
public class ActivePaymentsProvider extends BasePaymentsProvider {

  @Override
  protected Payments loadPayments(int firstProduct, int productCount) {
    return client.getApi().getActivePayments(firstProduct, productCount);
  }

  @Override
  protected void notifyChanged() {
    bus.post(new Changed());
  }

  public class Changed {

  }
}
