package models;

/**
 * An event of the lists (the events of a place, of the user, of the search, of the notifications).
 * Written from its callers (constructors and getters as the app calls them).
 */
public class EventItem {

    private int id;
    private String country;
    private String dateTime;
    private String type;
    private String name;
    private String mainMedia;
    private String videoThumbnail;
    private String alreadySeen;

    public EventItem(int id, String dateTime, String type, String name, String mainMedia, String videoThumbnail, String alreadySeen) {
        this.id = id;
        this.dateTime = dateTime;
        this.type = type;
        this.name = name;
        this.mainMedia = mainMedia;
        this.videoThumbnail = videoThumbnail;
        this.alreadySeen = alreadySeen;
    }

    public EventItem(int id, String country, String dateTime, String type, String name, String mainMedia, String videoThumbnail, String alreadySeen) {
        this.id = id;
        this.country = country;
        this.dateTime = dateTime;
        this.type = type;
        this.name = name;
        this.mainMedia = mainMedia;
        this.videoThumbnail = videoThumbnail;
        this.alreadySeen = alreadySeen;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getMedia() {
        return mainMedia;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }
}
