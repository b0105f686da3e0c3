/*
 * Lists live channels along with a reference time. When no channels were set, getLives returns a
 * new empty list, so anything added to that result is not kept.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class Epgs {
    private Date now;
    private List<Epg> lives;

    public Date getNow() {
        return this.now;
    }

    public List<Epg> getLives() {
        if (lives == null) {return Lists.newArrayList();}
        return lives;
    }
}
