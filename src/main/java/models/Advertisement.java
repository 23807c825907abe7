/*
 * Holds one advertisement's values exactly as the constructor receives them. There are no setters,
 * so an instance never changes after construction. Each field has a getter of the same name,
 * except nbSeen, which is read through getSeenCount.
 */
package models;

/**
 * An advertising spot.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class Advertisement {

    private String adder;
    private String country;
    /**
     * id identifies the advertisement itself, while idOfPlaceAdder is a separate int. The two are
     * never compared or derived from each other here.
     */
    private int id;
    private String name;
    private String type;
    private String mainMedia;
    private String videoThumbnail;
    private String advertText;
    private int idOfPlaceAdder;
    private String mapIcon;
    private int nbSeen;
    /**
     * Kept as a String, not a boolean. Whatever text the caller passes is returned unchanged by
     * getAlreadySeen.
     */
    private String alreadySeen;

    /**
     * Stores each argument without checks, so null strings and any int values pass straight
     * through. Many neighbouring parameters are Strings, so swapping two of them still compiles;
     * callers must keep this order.
     */
    public Advertisement(String adder, String country, int id, String name, String type, String mainMedia, String videoThumbnail, String advertText, int idOfPlaceAdder, String mapIcon, int nbSeen, String alreadySeen) {
        this.adder = adder;
        this.country = country;
        this.id = id;
        this.name = name;
        this.type = type;
        this.mainMedia = mainMedia;
        this.videoThumbnail = videoThumbnail;
        this.advertText = advertText;
        this.idOfPlaceAdder = idOfPlaceAdder;
        this.mapIcon = mapIcon;
        this.nbSeen = nbSeen;
        this.alreadySeen = alreadySeen;
    }

    public String getAdder() {
        return adder;
    }

    public String getCountry() {
        return country;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMainMedia() {
        return mainMedia;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public String getAdvertText() {
        return advertText;
    }

    public int getIdOfPlaceAdder() {
        return idOfPlaceAdder;
    }

    public String getMapIcon() {
        return mapIcon;
    }

    public int getSeenCount() {
        return nbSeen;
    }

    public String getAlreadySeen() {
        return alreadySeen;
    }
}
