/*
 * Holds one consent item: its name, content, description, current value, whether it is obligatory,
 * and a rank. No constructor or setter is declared, so an instance made with new keeps 0, null and
 * false until the fields are assigned directly from within the package.
 */
package pl.prilatro.obvolor.portal.models;

public class Agreement {
    int id;
    String name;
    String content;
    String description;
    boolean value;
    boolean obligatory;
    int rank;

    @Override
    public String toString() {
        // Builds the text through the getters, so a subclass that overrides a getter changes this
        // output too.
        return "Agreement(id=" + this.getId() + ", name=" + this.getName() + ", content=" + this.getContent() + ", description=" + this.getDescription() + ", value=" + this.isValue() + ", obligatory=" + this.isObligatory() + ", rank=" + this.getRank() + ")";
    }


    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getContent() {
        return this.content;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isValue() {
        return this.value;
    }

    public boolean isObligatory() {
        return this.obligatory;
    }

    public int getRank() {
        return this.rank;
    }
}
