/*
 * Holds one place's values for the lists. Its two constructors differ only in whether country is
 * passed, and it has no setters, so each getter keeps returning the constructed value.
 */
package models;

/**
 * A place (location) of the lists.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class PlaceItem {

    private int id;
    private String country;
    private String type;
    private String name;
    private String description;
    private String mainMedia;
    private String videoThumbnail;
    private String mapIcon;
    private String alreadySeen;

    /**
     * Leaves country unset, so getCountry returns null for places built through this overload.
     * Every other argument is stored unchecked, nulls included.
     */
    public PlaceItem(int id, String type, String name, String description, String mainMedia, String videoThumbnail, String mapIcon, String alreadySeen) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.mainMedia = mainMedia;
        this.videoThumbnail = videoThumbnail;
        this.mapIcon = mapIcon;
        this.alreadySeen = alreadySeen;
    }

    /**
     * Takes country as the second argument, ahead of type. Both are Strings, so a call with the
     * two reversed compiles and stores them in the wrong fields.
     */
    public PlaceItem(int id, String country, String type, String name, String description, String mainMedia, String videoThumbnail, String mapIcon, String alreadySeen) {
        this.id = id;
        this.country = country;
        this.type = type;
        this.name = name;
        this.description = description;
        this.mainMedia = mainMedia;
        this.videoThumbnail = videoThumbnail;
        this.mapIcon = mapIcon;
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

    public String getDescription() {
        return description;
    }

    /**
     * Returns mainMedia and videoThumbnail as two separate values; neither getter falls back to
     * the other when one is empty.
     */
    public String getMainMedia() {
        return mainMedia;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public String getMapIcon() {
        return mapIcon;
    }
}
