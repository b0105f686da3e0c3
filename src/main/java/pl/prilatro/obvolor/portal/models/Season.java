/*
 * Groups a season's episodes under an id, a number and a title, built through the Lombok builder.
 * countEpisodes treats a null list as zero, while getEpisode indexes the list directly and needs
 * it present.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

import lombok.Builder;

@Builder
public class Season {
    private int id;
    private int number;
    private List<Episode> episodes;
    private String title;

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String getTitle() {
        return title;
    }

    public int countEpisodes() {
        return episodes == null ? 0 : episodes.size();
    }

    public Episode getEpisode(int i) {
        return episodes.get(i);
    }
}
