/*
 * Describes one episode or film entry: its id, whether it is a movie or a trailer, whether it can
 * be watched offline, its episode number, duration, title, description and status. Instances come
 * only from builder(); each setter stores one value and returns the builder for chaining, and
 * build passes the current values to the package-private constructor. The status is optional, so
 * the progress and paid helpers check it for null first and return null or false instead of
 * failing. No setters are declared, so the values can't be changed after building.
 */
package pl.prilatro.obvolor.portal.models;

public class Episode {
    private int id;
    private boolean movie;
    private boolean trailer;
    private boolean offlineAvailable;
    private int episode;
    private int duration;
    private String title;
    private String description;
    private Status status;

    /**
     * The argument order must match the call in build. Swapping two booleans or two ints would
     * still compile but would silently mix up the values.
     */
    Episode(int id, boolean movie, boolean trailer, boolean offlineAvailable, int episode, int duration, String title, String description, Status status) {
        this.id = id;
        this.movie = movie;
        this.trailer = trailer;
        this.offlineAvailable = offlineAvailable;
        this.episode = episode;
        this.duration = duration;
        this.title = title;
        this.description = description;
        this.status = status;
    }

    public static EpisodeBuilder builder() {
        return new EpisodeBuilder();
    }

    public int getId() {
        return this.id;
    }

    public boolean isMovie() {
        return this.movie;
    }

    public boolean isOfflineAvailable() {
        return this.offlineAvailable;
    }


    public boolean isTrailer() {
        return this.trailer;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getEpisode() {
        return this.episode;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTitle() {
        return this.title;
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Returns null when there is no status, which callers can tell apart from a progress of 0.
     */
    public Integer getProgressWatching() {
        if (status == null) {
            return null;
        } else {
            return this.status.getProgressWatching();
        }
    }

    /**
     * An episode without a status counts as unpaid.
     */
    public boolean isPaid() {
        if (status == null) {
            return false;
        } else {
            return this.status.isPaid();
        }
    }

    public static class EpisodeBuilder {
        private int id;
        private boolean movie;
        private boolean trailer;
        private boolean offlineAvailable;
        private int episode;
        private int duration;
        private String title;
        private String description;
        private Status status;

        EpisodeBuilder() {
        }

        /**
         * Fields that were never set reach the episode as 0, false or null, and every call builds
         * a new episode.
         */
        public Episode build() {
            return new Episode(id, movie, trailer, offlineAvailable, episode, duration, title, description, status);
        }

        public EpisodeBuilder description(String description) {
            this.description = description;
            return this;
        }

        public EpisodeBuilder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public EpisodeBuilder episode(int episode) {
            this.episode = episode;
            return this;
        }

        public EpisodeBuilder id(int id) {
            this.id = id;
            return this;
        }

        public EpisodeBuilder movie(boolean movie) {
            this.movie = movie;
            return this;
        }

        public EpisodeBuilder offlineAvailable(boolean offlineAvailable) {
            this.offlineAvailable = offlineAvailable;
            return this;
        }

        public EpisodeBuilder status(Status status) {
            this.status = status;
            return this;
        }

        public EpisodeBuilder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Shows the values that build would use at this moment.
         */
        public String toString() {
            return "Episode.EpisodeBuilder(id=" + this.id + ", movie=" + this.movie + ", trailer=" + this.trailer + ", offlineAvailable=" + this.offlineAvailable + ", episode=" + this.episode + ", duration=" + this.duration + ", title=" + this.title + ", description=" + this.description + ", status=" + this.status + ")";
        }

        public EpisodeBuilder trailer(boolean trailer) {
            this.trailer = trailer;
            return this;
        }
    }
}
