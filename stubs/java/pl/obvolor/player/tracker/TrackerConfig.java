/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * who and what the playback tracker reports about, given to ObvoLorPlayer.initTracker. */
package pl.obvolor.player.tracker;

import android.content.Context;

import java.util.Map;

public class TrackerConfig {

    public enum Terminal {
        Tablet, Phone
    }

    private Integer customerId;
    private String sessionId;
    private Integer subscriberId;
    private Map<String, String> customData;
    private String endpointUrl;
    private Integer productId;
    private Terminal terminal;

    private TrackerConfig() {
    }

    public static TrackerConfig create(Context context) {
        return new TrackerConfig();
    }

    public TrackerConfig setCustomerId(Integer customerId) {
        this.customerId = customerId;
        return this;
    }

    public TrackerConfig setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public TrackerConfig setSubscriberId(Integer subscriberId) {
        this.subscriberId = subscriberId;
        return this;
    }

    public TrackerConfig setCustomData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }

    public TrackerConfig setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
        return this;
    }

    public TrackerConfig setProductId(Integer productId) {
        this.productId = productId;
        return this;
    }

    public TrackerConfig setTerminal(Terminal terminal) {
        this.terminal = terminal;
        return this;
    }

    @Override
    public String toString() {
        return "TrackerConfig{customerId=" + customerId + ", sessionId=" + sessionId + ", subscriberId=" + subscriberId
                + ", productId=" + productId + ", terminal=" + terminal + ", endpointUrl=" + endpointUrl
                + ", customData=" + customData + "}";
    }
}
