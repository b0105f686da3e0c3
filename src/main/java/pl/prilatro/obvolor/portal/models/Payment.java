/*
 * Holds one payment record: its timing, price, channel, status, active and cyclic flags, and the
 * product paid for, each read through a getter.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class Payment {

    public enum Type {
        Vod, Live, VodSerial, Packet, Unknown;
    }

    /**
     * id is a boxed Integer and may be null, unlike the primitive price, duration and
     * timeLeftToEnd, which default to zero when unset.
     */
    Integer id;
    Date createdAt;
    Date since;
    Date till;
    int price;
    String channel;
    String status;
    boolean active;
    boolean cyclic;
    int duration;
    int timeLeftToEnd;

    Product product;

    public Integer getId() {
        return this.id;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getSince() {
        return this.since;
    }

    public Date getTill() {
        return this.till;
    }

    public int getPrice() {
        return this.price;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getStatus() {
        return this.status;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isCyclic() {
        return this.cyclic;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getTimeLeftToEnd() {
        return this.timeLeftToEnd;
    }

    public Product getProduct() {
        return this.product;
    }

}
