/*
 * Holds two recording totals, a quota total and a time total, as read-only ints.
 */
package pl.prilatro.obvolor.portal.models;

public class RecordingsStats {
    private int quotaTotal;
    private int timeTotal;

    public int getQuotaTotal() {
        return quotaTotal;
    }

    public int getTimeTotal() {
        return timeTotal;
    }
}
