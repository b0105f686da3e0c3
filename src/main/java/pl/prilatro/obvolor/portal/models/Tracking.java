/*
 * Carries one tracking record: a session, a URL, optional numeric ids and free-form JSON data. It
 * offers the record in three shapes: a readable toString, a JSON string from serialize, and
 * customData flattened into a string map.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class Tracking {
	private String sessionId;
	private String url;
	private Integer customerId;
	private Integer subscriberId;
	private Integer contentId;
	private JsonObject customData;

	@Override
	public String toString() {
		return "Tracking(url=" + this.getUrl() + ", sessionId=" + this.getSessionId() + ", customerId=" + this.getCustomerId() + ", subscriberId=" + this.getSubscriberId() + ", contentId=" + this.getContentId() + ", customData=" + this.getCustomData() + ")";
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUrl() {
		return url;
	}

	public Integer getContentId() {
		return contentId;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public Integer getSubscriberId() {
		return subscriberId;
	}

	public JsonObject getCustomData() {
		return customData;
	}

	/**
	 * Returns a new map on each call, empty when customData is null; every value must be a JSON
	 * primitive, since getAsString throws on a nested object, an array or JSON null.
	 */
	public Map<String, String> getCustomParams() {
		Map<String, String> customParams = Maps.newHashMap();
		if (customData == null) return customParams;
		for (Map.Entry<String, JsonElement> entry : customData.entrySet()) {
			customParams.put(entry.getKey(), entry.getValue().getAsString());
		}
		return customParams;
	}

	public String serialize() {
		return ToStringHelper.toJson(this);
	}

}
