package standin;

import com.google.gson.JsonObject;

import static standin.Http.num;

/** For tests only: marks a product paid or unpaid in the portal stand-in, whose billing itself only answers unpaid. */
public final class TestBilling {

	private TestBilling() {
	}

	/** Marks a product (channel, film, series, episode or packet) paid for its payment hours (720 when unset), or unpaid. */
	public static void setPaid(PortalApiServer api, int productId, boolean isPaid) {
		synchronized (api) {
			JsonObject p = api.products.get(productId);
			long now = System.currentTimeMillis(), hours = p == null || num(p, "paymentHours") == 0 ? 720 : num(p, "paymentHours");
			if (isPaid) api.paid.put(productId, new long[]{now, now + hours * 3_600_000L});
			else api.paid.remove(productId);
		}
	}
}
