/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * base of the Widevine licence callbacks. It tells whether the licence request is keyed by the
 * content id of the item. Subclasses (the recorder's WidevineStoringDrmCallback) do the request. */
package pl.obvolor.player.players.exo;

public abstract class WidevineDrmCallback {

    protected final String contentId;

    protected WidevineDrmCallback(String contentId) {
        this.contentId = contentId;
    }

    public boolean isContentId() {
        return contentId != null;
    }
}
