/*
 * One page of wallet payment entries together with its Meta block.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class WalletItems {

	Meta meta;
	List<WalletItem> items;

	public Meta getMeta() {
		return meta;
	}

	public List<WalletItem> getItems() {
		return items;
	}
}
