/*
 * Groups recordings under a named directory. The list getter returns a new empty list instead of
 * null, so callers can iterate at once, but additions to that list are not kept.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.List;

public class RecordingDirectory {

    private int id;
    private String name;
    private List<Recording> recordings;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Recording> getRecordings() {
        return recordings != null ? recordings : Lists.newArrayList();
    }
}
