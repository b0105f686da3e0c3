package pl.prilatro.obvolor.portal.models;

/**
 * Request body element sent by its id alone.
 */
public class IdObject {

    private final Integer id;

    public IdObject(Integer id) {
        this.id = id;
    }
}
