package models;

/**
 * A subscriber of the user.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class Subscriber {

    private int id;
    private String identity;
    private String countryName;
    private String photo;

    public Subscriber(int id, String identity, String countryName, String photo) {
        this.id = id;
        this.identity = identity;
        this.countryName = countryName;
        this.photo = photo;
    }

    public int getId() {
        return id;
    }

    public String getAvatar() {
        return identity;
    }

    public String getCountry() {
        return countryName;
    }

    public String getPhotoName() {
        return photo;
    }
}
