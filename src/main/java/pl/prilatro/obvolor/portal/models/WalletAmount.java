/*
 * Holds a single integer wallet amount, exposed read-only through getAmount.
 */
package pl.prilatro.obvolor.portal.models;

public class WalletAmount {

	int amount;

	public int getAmount() {
		return amount;
	}

}
