package models;

/**
 * A user who has seen an element.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class SeenItem {

    private int id;
    private String identity;
    private String type;
    private String photo;

    public SeenItem(int id, String identity, String type, String photo) {
        this.id = id;
        this.identity = identity;
        this.type = type;
        this.photo = photo;
    }

    public int getId() {
        return id;
    }

    public String getIdentity() {
        return identity;
    }

    public String getCountry() {
        return type;
    }

    public String getPhotoName() {
        return photo;
    }
}
