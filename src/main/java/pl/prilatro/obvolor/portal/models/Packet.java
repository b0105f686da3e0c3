/*
 * Describes a packet of products with its platforms, schedules and payment status. Helper methods
 * derive answers from these fields: whether it is paid comes from the status, the product count
 * from the list, and the purchase and price options from the first schedule entry.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

/**
 * Packetko
 */
public class Packet {

    private boolean active;
    private String description;
    private int id;
    private List<Platform> platforms;
    private List<Product> products;
    private Schedules schedules;
    private Status status;
    private String title;


    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Schedules getSchedules() {
        return schedules;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    /**
     * A missing status counts as unpaid; otherwise the answer comes from Status.isPaid.
     */
    public boolean isPayed() {
        if (this.status == null) {
            return false;
        }
        return this.status.isPaid();
    }

    /**
     * A null product list counts as zero products.
     */
    public int countProducts() {
        return this.products == null ? 0 : this.products.size();
    }

    public String toString() {
        return ToStringHelper.toJson(this);
    }

    /**
     * True only when both the packet's own flag and the schedules' active flag are set; expects
     * schedules to be present.
     */
    public boolean isBuyable() {
        return this.active && this.schedules.isActive();
    }

    public boolean hasTestPayment() {
        return this.getSchedules().getFirst()
                .getPrices()
                .hasTestPrice();
    }

    public boolean hasAnRealPayment() {
        return this.getSchedules().getFirst()
                .getPrices()
                .isAnyRealPaymentAvailable();
    }

}
