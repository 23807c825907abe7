/*
 * Holds one online shop's values for the lists. The shorter constructor leaves country null. name,
 * type and mainMedia can be replaced later through their setters, while id, country and
 * alreadySeen keep their constructed values.
 */
package models;

/**
 * An online shop of the lists.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class OnlineShopItem {

    private int id;
    private String country;
    private String type;
    private String name;
    private String mainMedia;
    private String alreadySeen;

    /**
     * country is not assigned here, so getCountry returns null for shops built with this
     * constructor.
     */
    public OnlineShopItem(int id, String type, String name, String mainMedia, String alreadySeen) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.mainMedia = mainMedia;
        this.alreadySeen = alreadySeen;
    }

    public OnlineShopItem(int id, String country, String type, String name, String mainMedia, String alreadySeen) {
        this.id = id;
        this.country = country;
        this.type = type;
        this.name = name;
        this.mainMedia = mainMedia;
        this.alreadySeen = alreadySeen;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns mainMedia, including any value set later through setMainMedia.
     */
    public String getMedia() {
        return mainMedia;
    }

    /**
     * Overwrites the media with no check, null included. Later getMedia calls return the new
     * value.
     */
    public void setMainMedia(String mainMedia) {
        this.mainMedia = mainMedia;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
