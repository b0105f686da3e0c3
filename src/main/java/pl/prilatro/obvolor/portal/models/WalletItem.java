/*
 * One wallet payment entry with funded and charged amounts, plus a status string tested by the is*
 * checks.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class WalletItem {

	int id;
	Date createdAt;
	String status;
	int amountFunded;
	int amountCharged;

	public int getId() {
		return id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getStatus() {
		return status;
	}

	public int getAmountFunded() {
		return amountFunded;
	}

	public int getAmountCharged() {
		return amountCharged;
	}

	/**
	 * Putting the constant first in equals makes every check false for a null or unlisted status.
	 */
	public boolean isConfirmed() {
		return "CONFIRMED".equals(status);
	}

	public boolean isCancelled() {
		return "CANCELLED".equals(status);
	}

	public boolean isWaiting() {
		return "WAITING".equals(status);
	}

	public boolean isRefunded() {
		return "REFUNDED".equals(status);
	}
}
