/*
 * One list of channel programme products together with its Meta record.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class EpgProducts {
    Meta meta;
    List<EpgProduct> items;

    public Meta getMeta() {
        return meta;
    }

    public List<EpgProduct> getItems() {
        return items;
    }
}
