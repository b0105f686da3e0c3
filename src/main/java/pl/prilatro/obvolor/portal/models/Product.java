/*
 * Models a catalogue product with titles, flags, cover maps and share data. Objects come from the
 * public constructors or from the nested builder, whose chained setters fill matching fields
 * before build passes all fourteen to the full constructor. The type string drives a family of isX
 * checks, and getCover picks a single image URL from the cover maps, falling back to the images
 * map.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Product model
 */
public class Product {

    /**
     * These are type strings compared against the type field. TYPE_SERIAL and TYPE_VOD_SERIAL both
     * count as a serial, and PC_COVERS is the key getCover reads from the cover map.
     */
    public static final String TYPE_VOD_SERIAL = "VOD_SERIAL";
    public static final String PC_COVERS = "pc";
    public static final String TYPE_SERIAL = "SERIAL";
    public static final String TYPE_VOD = "VOD";

    int id;
    int duration;
    int year;
    /**
     * rating and serialId are boxed and can be null when absent, while the other numbers default
     * to zero.
     */
    Integer rating;
    String title;
    String originalTitle;
    boolean hd;
    String type;
    /**
     * Both maps are keyed by a cover group name and hold cover lists; images is the fallback
     * source when covers is null.
     */
    Map<String, List<Cover>> covers;
    Map<String, List<Cover>> images;
    boolean active;
    String shareUrl;
    Integer serialId;

    /**
     * This field is protected, unlike the package-private fields, so subclasses outside this
     * package can set it.
     */
    protected boolean offlineAvailable;

    public String toString() {
        return "Product(id=" + getId() + ", duration=" + getDuration() + ", year=" + getYear() + ", rating=" + getRating() + ", title=" + getTitle() + ", originalTitle=" + getOriginalTitle() + ", hd=" + isHd() + ", type=" + getType() + ", covers=" + getCovers() + ", images=" + getImages() + ", active=" + isActive() + ", shareUrl=" + getShareUrl() + ", serialId=" + getSerialId() + ", offlineAvailable=" + isOfflineAvailable() + ")";
    }

    public static ProductBuilder builder() {
        return new ProductBuilder();
    }

    /**
     * Stores every argument as given without copying, so the maps passed in are shared with the
     * caller. The argument order must match ProductBuilder.build.
     */
    public Product(int id, int duration, int year, Integer rating, String title, String originalTitle, boolean hd, String type, Map<String, List<Cover>> covers, Map<String, List<Cover>> images, boolean active, String shareUrl, Integer serialId, boolean offlineAvailable) {
        this.id = id;
        this.duration = duration;
        this.year = year;
        this.rating = rating;
        this.title = title;
        this.originalTitle = originalTitle;
        this.hd = hd;
        this.type = type;
        this.covers = covers;
        this.images = images;
        this.active = active;
        this.shareUrl = shareUrl;
        this.serialId = serialId;
        this.offlineAvailable = offlineAvailable;
    }

    public int getId() {
        return this.id;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getYear() {
        return this.year;
    }

    public Integer getRating() {
        return this.rating;
    }

    public String getTitle() {
        return this.title;
    }

    public String getOriginalTitle() {
        return this.originalTitle;
    }

    public boolean isHd() {
        return this.hd;
    }

    public String getType() {
        return this.type;
    }

    public Map<String, List<Cover>> getCovers() {
        return this.covers;
    }

    public Map<String, List<Cover>> getImages() {
        return this.images;
    }

    public boolean isActive() {
        return this.active;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public Integer getSerialId() {
        return this.serialId;
    }

    public boolean isOfflineAvailable() {
        return this.offlineAvailable;
    }

    /**
     * Leaves every field at its default: zero for numbers, false for flags and null for
     * references.
     */
    public Product() {
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as empty, so either gives false.
     */
    public boolean hasShareUrl() {
        return !TextUtils.isEmpty(this.shareUrl);
    }

    /**
     * Returns the main URL of the first cover under the pc key. It returns null when there is no
     * map, no pc entry or an empty list. When covers is null it is replaced by images and kept, so
     * getCovers and toString show the images map afterwards.
     */
    public String getCover() {
        if (this.covers == null) {
            this.covers = this.images;
        }

        if (this.covers == null) {
            return null;
        }

        List<Cover> productCovers = this.covers.get(PC_COVERS);
        if (productCovers == null) {
            return null;
        }

        if (productCovers.size() == 0) {
            return null;
        }

        return productCovers.get(0).getMainUrl();
    }

    /**
     * The constant is on the left of equals, so a null type gives false rather than an exception;
     * the same holds for every isX check below.
     */
    public boolean isVod() {
        return TYPE_VOD.equals(this.type);
    }

    public boolean isSerial() {
        return TYPE_VOD_SERIAL.equals(this.type) || TYPE_SERIAL.equals(this.type);
    }

    public boolean isEpisode() {
        return "EPISODE".equals(this.type) || "VOD_EPISODE".equals(this.type);
    }

    public boolean isLive() {
        return "LIVE".equals(this.type);
    }

    public boolean isNpvr() {
        return "N_PVR".equals(this.type);
    }

    public boolean isTimeshift() {
        return "TIMESHIFT".equals(this.type);
    }

    public boolean isCatchUp() {
        return "CATCH_UP".equals(this.type);
    }

    public boolean isPacket() {
        return "PACKET".equals(this.type);
    }


    /**
     * Values never set on the builder reach the constructor as defaults: null for references and
     * boxed numbers, zero or false for primitives.
     */
    public static class ProductBuilder {
        private boolean active;
        private Map<String, List<Cover>> covers;
        private int duration;
        private boolean hd;
        private int id;
        private Map<String, List<Cover>> images;
        private boolean offlineAvailable;
        private String originalTitle;
        private Integer rating;
        private Integer serialId;
        private String shareUrl;
        private String title;
        private String type;
        private int year;

        ProductBuilder() {
        }

        public ProductBuilder active(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * build does not clear the builder, so repeated calls give separate products with the same
         * values that share any maps passed in.
         */
        public Product build() {
            return new Product(this.id, this.duration, this.year, this.rating, this.title, this.originalTitle, this.hd, this.type, this.covers, this.images, this.active, this.shareUrl, this.serialId, this.offlineAvailable);
        }

        public ProductBuilder covers(Map<String, List<Cover>> covers) {
            this.covers = covers;
            return this;
        }

        public ProductBuilder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public ProductBuilder hd(boolean hd) {
            this.hd = hd;
            return this;
        }

        public ProductBuilder id(int id) {
            this.id = id;
            return this;
        }

        public ProductBuilder images(Map<String, List<Cover>> images) {
            this.images = images;
            return this;
        }

        public ProductBuilder offlineAvailable(boolean offlineAvailable) {
            this.offlineAvailable = offlineAvailable;
            return this;
        }

        public ProductBuilder originalTitle(String originalTitle) {
            this.originalTitle = originalTitle;
            return this;
        }

        public ProductBuilder rating(Integer rating) {
            this.rating = rating;
            return this;
        }

        public ProductBuilder serialId(Integer serialId) {
            this.serialId = serialId;
            return this;
        }

        public ProductBuilder shareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        public ProductBuilder title(String title) {
            this.title = title;
            return this;
        }

        public String toString() {
            return "Product.ProductBuilder(id=" + this.id + ", duration=" + this.duration + ", year=" + this.year + ", rating=" + this.rating + ", title=" + this.title + ", originalTitle=" + this.originalTitle + ", hd=" + this.hd + ", type=" + this.type + ", covers=" + this.covers + ", images=" + this.images + ", active=" + this.active + ", shareUrl=" + this.shareUrl + ", serialId=" + this.serialId + ", offlineAvailable=" + this.offlineAvailable + ")";
        }

        public ProductBuilder type(String type) {
            this.type = type;
            return this;
        }

        public ProductBuilder year(int year) {
            this.year = year;
            return this;
        }
    }
}
