/*
 * Holds a document's title and content as passed in, read only through getters.
 */
package pl.prilatro.obvolor.portal.models;

public class Document {
    String title;
    String content;

    public Document(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
