/*
 * Collects agreement answers as id and value pairs, kept in the order they were added. add does
 * not check for duplicates, so adding the same id twice keeps both entries.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.List;

public class CheckedAgreements {
    private final List<CheckedAgreement> agreements = Lists.newArrayList();

    @Override
    public String toString() {
        return "CheckedAgreements(agreements=" + agreements + ")";
    }

    public void add(int id, boolean value) {
        agreements.add(new CheckedAgreement(id, value));
    }

    /**
     * The fields are written but never read inside the class, which is why the unused warning is
     * suppressed.
     */
    @SuppressWarnings("UnusedDeclaration")
    private class CheckedAgreement {
        private int id;
        private boolean value;

        public CheckedAgreement(int id, boolean value) {
            this.id = id;
            this.value = value;
        }
    }
}
