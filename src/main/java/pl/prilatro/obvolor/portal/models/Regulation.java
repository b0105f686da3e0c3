/*
 * Names a regulation together with its document and start date. The no-argument constructor leaves
 * all three fields null, while the other constructor sets them at once.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class Regulation {
    private String name;
    private Document document;
    private Date since;

    public Regulation() {
    }

    public Regulation(String name, Document document, Date since) {
        this.name = name;
        this.document = document;
        this.since = since;
    }

    public String getName() {
        return name;
    }

    public Document getDocument() {
        return document;
    }

    public Date getSince() {
        return since;
    }
}
