/*
 * Adds three read-only boolean flags to the subscriber model: adult content accepted, parental
 * control enabled and PIN verified.
 */
package pl.prilatro.obvolor.portal.models;

public class SubscriberDetail extends Subscriber {
	private boolean adultAccepted;
	private boolean parentalControlEnabled;
	private boolean pinVerified;

	public boolean isAdultAccepted() {
		return adultAccepted;
	}

	public boolean isParentalControlEnabled() {
		return parentalControlEnabled;
	}

	public boolean isPinVerified() {
		return pinVerified;
	}




}
