/*
 * Extends a product with detail data: cast lists, schedules with prices, a status object, seasons
 * with episodes and a screenshot gallery. Most accessors turn a missing part into a neutral
 * answer, such as a zero count, false, a null date or an empty list, so callers can ask before
 * that part is filled. Price and purchase questions go straight to schedules and need it present.
 * Episode lookups walk the seasons in list order, and offline availability combines the inherited
 * flag with the per-episode flags.
 */
package pl.prilatro.obvolor.portal.models;

import android.support.annotation.Nullable;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class ProductDetails extends Product {

    private List<Genre> genres;

    List<Category> categories;
    Status status;

    Schedules schedules;
    private List<Season> seasons;

    List<Actor> actors;
    List<Director> directors;
    List<Scriptwriter> scriptwriters;
    Gallery gallery;
    private String description;
    private Platforms platforms;
    List<Packet> packets;

    private boolean movie;
    private boolean trailer;

    public List<Actor> getActors() {
        return actors;
    }

    public List<Director> getDirectors() {
        return directors;
    }

    public Schedules getSchedules() {
        return schedules;
    }

    public List<Scriptwriter> getScriptwriters() {
        return scriptwriters;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public Status getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public boolean isMovie() {
        return movie;
    }

    public boolean isTrailer() {
        return trailer;
    }

    public List<Season> getSeasons() {
        return seasons;
    }

    public void setSeasons(List<Season> seasons) {
        this.seasons = seasons;
    }

    public Platforms getPlatforms() {
        // A missing platforms object yields a fresh empty Platforms on each call, so changes made
        // to the returned object are not kept when none was set.
        return platforms == null ? new Platforms() : platforms;
    }

    public int countPackets() {
        return packets == null ? 0 : packets.size();
    }

    public boolean isPaid() {
        return status == null ? false : status.isPaid();
    }

    public int getBookmark() {
        return status == null ? 0 : status.bookmark;
    }

    /**
     * Drops the value when there is no status, so a later getBookmark still returns 0.
     */
    public void setBookmark(int bookmark) {
        if (status == null) {
            return;
        }
        status.bookmark = bookmark;
    }

    /**
     * Requires seasons to be present and i within 0 to countSeasons() - 1.
     */
    public Season getSeason(int i) {
        return getSeasons().get(i);
    }

    /**
     * Returns the first season whose id matches. An unknown id throws IllegalArgumentException
     * rather than returning null, and seasons must be non-null.
     */
    public Season getSeasonById(int id) {
        for (Season season : seasons) {
            if (id == season.getId()) {
                return season;
            }
        }
        throw new IllegalArgumentException("no season with id " + id);
    }

    /**
     * Returns 0 both when there are no seasons and when no season has the id, so callers cannot
     * tell the two cases apart.
     */
    public int countEpisodesById(int idSeason) {
        if (countSeasons() == 0) {
            return 0;
        }
        for (Season season : seasons) {
            if (idSeason == season.getId()) {
                return season.countEpisodes();
            }
        }
        return 0;
    }

    @Nullable
    public Date getPaidTill() {
        return status == null ? null : status.getPaidTill();
    }

    public boolean isFavorite() {
        return status == null ? false : status.favourite;
    }

    /**
     * Sums the episode counts over all seasons. For example, seasons with 10 episodes, a null list
     * and 8 episodes give 18.
     */
    public int countEpisodes() {
        int records = 0;
        if (countSeasons() > 0) {
            for (Season season : seasons) {
                records += season.countEpisodes();
            }
        }
        return records;
    }

    /**
     * Searches season by season in list order and returns the first episode with the id, skipping
     * seasons without an episode list. Returns null when nothing matches or there are no seasons.
     */
    public Episode getEpisodeById(int id) {
        if (seasons == null) {
            return null;
        }
        for (Season season : seasons) {
            if (season.getEpisodes() == null) {
                continue;
            }
            for (Episode episode : season.getEpisodes()) {
                if (id == episode.getId()) {
                    return episode;
                }
            }
        }
        return null;
    }

    public String getGenresAsString() {
        return join(genres);
    }

    public String getActorsAsString() {
        return join(actors);
    }

    /**
     * Joins each element's toString with newlines, so genres, actors, directors and scriptwriters
     * print one name per line. A null list gives null rather than a string.
     */
    private String join(List list) {
        if(list == null) {
            return null;
        }
        return StringUtils.join(list, "\n");
    }

    public int countActors() {
        return actors == null ? 0 : actors.size();
    }

    public int countDirectors() {
        return directors == null ? 0 : directors.size();
    }

    public String getDirectorsAsString() {
        return join(directors);
    }

    /**
     * The availability date is the till of schedules, or null when there are no schedules.
     */
    public Date getAvailableDate() {
        return schedules == null ? null : schedules.getTill();
    }

    /**
     * One gallery image, with a small URL and a full-size URL.
     */
    public class GalleryItem {
        String miniUrl;
        String mainUrl;
        public String getMiniUrl() {
            return miniUrl;
        }

        public String getMainUrl() {
            return mainUrl;
        }
    }

    public class Genre {
        private String name;
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public class Actor {
        String name;

        public String getName() {
            return name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    public class Director {
        String name;

        public String getName() {
            return name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    public int countScriptwriters() {
        return scriptwriters == null ? 0 : scriptwriters.size();
    }

    public String getScriptwritersAsString() {
        return join(scriptwriters);
    }

    public class Scriptwriter {
        String name;

        public String getName() {
            return name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Requires schedules to be set. This reads the schedules-level price, not any per-item Prices
     * entry.
     */
    public int getPrice() {
        return schedules.getPrice();
    }

    public Integer getPromotionPrice() {
        return schedules.getPromotionPrice();
    }

    /**
     * True only when the schedules carry a non-null promotion price; it also needs schedules
     * present.
     */
    public boolean hasPromotionPrice() {
        return getPromotionPrice() != null;
    }


    @Override
    public String toString() {
        return ToStringHelper.toJson(this);
    }

    /**
     * Prefers the xhdpi list over the pc list. When gallery is missing or both lists are null it
     * returns a new empty list; otherwise it returns the stored list itself.
     */
    public List<GalleryItem> getGallery() {
        if (gallery == null) {
            return Lists.newArrayList();
        }
        if (gallery.xhdpi != null) {
            return gallery.xhdpi;
        }
        if (gallery.pc != null) {
            return gallery.pc;
        }
        return Lists.newArrayList();
    }

    /**
     * Needs schedules with a non-empty item list, because it indexes items directly instead of
     * going through Schedules.getFirst.
     */
    public int getScheduleId() {
        return schedules.getItems().get(0).getId();
    }

    /**
     * Buyable needs three things: the product active (the inherited isActive), the schedules
     * active, and the first schedule item offering any price, test prices included.
     */
    public boolean isBuyable() {
        return isActive() && schedules.isActive() && schedules.isAnyPaymentAvailable();
    }

    public boolean isAnyRealPaymentAvailable() {
        return schedules.isAnyRealPaymentAvailable();
    }

    public boolean isTestPaymentAvailable() {
        return schedules.isTestPaymentAvailable();
    }

    /**
     * Two image lists, one for pc and one for xhdpi; getGallery chooses between them.
     */
    public class Gallery {
        List<GalleryItem> pc;
        List<GalleryItem> xhdpi;
    }

    public int countSeasons() {
        return seasons == null ? 0 : seasons.size();
    }

    /**
     * Example: a serial whose episodes are flagged false and true gives true here, so the result
     * then equals offlineAvailable. A serial with no episodes at all gives false whatever
     * offlineAvailable holds.
     */
    @Override
    public boolean isOfflineAvailable() {
        // For a serial the flag starts false, so at least one episode must be offline available.
        // For a non-serial product it starts true and episode flags cannot lower it.
        boolean episodeOfflineAvailable = !isSerial(); //non-serial products don't depend on episode flags
        if(seasons != null) {
            for (Season season : seasons) {
                if (season.getEpisodes() != null) {
                    for (Episode episode : season.getEpisodes()) {
                        episodeOfflineAvailable |= episode.isOfflineAvailable(); //check if any episode is offline available
                    }
                }
            }
        }
        // offlineAvailable is the inherited product flag; both conditions must hold.
        return offlineAvailable && episodeOfflineAvailable;
    }
}
