/*
 * Immutable value holding a product id, a movie flag and a cover URL. All three fields are final
 * and set once in the constructor.
 */
package pl.prilatro.obvolor.portal.events;

public class CatalogProductSelectedEvent {
    final int id;
    final boolean movie;
    final String coverUrl;

    public CatalogProductSelectedEvent(int id, boolean movie, String coverUrl) {
        this.id = id;
        this.movie = movie;
        this.coverUrl = coverUrl;
    }

    public int getId() {
        return id;
    }

    public boolean isMovie() {
        return movie;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
