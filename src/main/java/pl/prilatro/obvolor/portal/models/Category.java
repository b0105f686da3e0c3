/*
 * Holds a category's id, name and slug as given. toString returns the name, so lists and spinners
 * that print items show the name.
 */
package pl.prilatro.obvolor.portal.models;

public class Category {
    int id;
    String name;
    String slug;

    public Category(int id, String name, String slug) {
        this.id = id;
        this.name = name;
        this.slug = slug;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public String toString() {
        return name;
    }
}
