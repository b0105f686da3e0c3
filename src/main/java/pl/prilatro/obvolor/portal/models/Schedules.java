/*
 * Models a product's schedules as a list of schedule items plus an active flag, an end date and
 * schedules-level prices. Each item carries its own Prices, with one Integer per payment method,
 * where null means that method is not offered. The payment checks on Schedules look only at the
 * first item through getFirst. getFirst substitutes an empty Schedule when the list is null or
 * empty, so the checks then report no payment instead of throwing.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;
import java.util.List;

public class Schedules {
    List<Schedule> items;

    boolean active;
    Date till;
    int price;

    public Date getTill() {
        return till;
    }

    /**
     * One schedule item. Its till and since are kept as raw strings, while the outer till is a
     * Date.
     */
    public class Schedule {
        int id;
        int paymentDuration;
        Prices prices;
        Prices promotionPrices;
        String till;
        String since;
        private SmsPrice priceSms;
        int price;

        public int getId() {
            return id;
        }

        public int getPaymentDuration() {
            return paymentDuration;
        }

        public String getTill() {
            return till;
        }

        public String getSince() {
            return since;
        }

        public int getPrice() {
            return price;
        }

        public SmsPrice getPriceSms() {
            return priceSms;
        }


        /**
         * Missing prices become an empty Prices with every method null, so all its has checks
         * return false.
         */
        public Prices getPrices() {
            return prices == null ? new Prices() : prices;
        }

        public Prices getPromotionPrices() {
            return promotionPrices == null ? new Prices() : promotionPrices;
        }

        public class SmsPrice {
            String number;
            int value;
            String code;

            public String getCode() {
                return code;
            }

            public String getNumber() {
                return number;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * Each field holds the price for one payment method, or null when that method is not
         * offered.
         */
        public class Prices {
            Integer FREE;
            Integer TEST;
            Integer POSTPAID;
            Integer PREPAID_SMS;
            Integer WALLET;

            public boolean hasFreePrice() {
                return FREE != null;
            }

            public Integer getFreePrice() {
                return FREE;
            }

            public boolean hasTestPrice() {
                return TEST != null;
            }

            public Integer getTestPrice() {
                return TEST;
            }

            public boolean hasPostpaidPrice() {
                return POSTPAID != null;
            }

            public Integer getPostpaidPrice() {
                return POSTPAID;
            }

            public boolean hasSmsPrice() {
                return PREPAID_SMS != null;
            }

            public Integer getSmsPrice() {
                return PREPAID_SMS;
            }

            public boolean hasWalletPrice() {
                return WALLET != null;
            }

            public Integer getWalletPrice() {
                return WALLET;
            }

            /**
             * Real payments are SMS, wallet, postpaid or free, and TEST is left out. A schedule
             * priced only for TEST gives false here but true in isAnyPaymentAvailable.
             */
            public boolean isAnyRealPaymentAvailable() {
                return hasSmsPrice() || hasWalletPrice() || hasPostpaidPrice() || hasFreePrice();
            }

            public boolean isAnyPaymentAvailable() {
                return isAnyRealPaymentAvailable() || hasTestPrice();
            }
        }
    }

    public int getPrice() {
        return price;
    }

    public Integer getPromotionPrice() {
        return promotionPrice;
    }

    /**
     * Null when there is no promotion; ProductDetails.hasPromotionPrice relies on this.
     */
    Integer promotionPrice;

    public List<Schedule> getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Builds a new empty inner Schedule when there are no items. It is not stored, so each call on
     * an empty list makes another one.
     */
    public Schedule getFirst() {
        return items == null || items.isEmpty() ? new Schedule() : items.get(0);
    }

    public boolean isAnyPaymentAvailable() {
        return getFirst().getPrices().isAnyPaymentAvailable();
    }

    public boolean isAnyRealPaymentAvailable() {
        return getFirst().getPrices().isAnyRealPaymentAvailable();
    }

    public boolean isTestPaymentAvailable() {
        return getFirst().getPrices().hasTestPrice();
    }
}
