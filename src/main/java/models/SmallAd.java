package models;

/**
 * A small ad.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class SmallAd {

    private int id;
    private String country;
    private int authorId;
    private String authorPhoto;
    private String authorName;
    private String type;
    private String description;
    private String telephone;
    private String image;
    private String videoThumbnail;
    private String subscribed;
    private String alreadySeen;

    public SmallAd(int id, int authorId, String authorPhoto, String authorName, String type, String description, String telephone, String image, String videoThumbnail, String subscribed, String alreadySeen) {
        this.id = id;
        this.authorId = authorId;
        this.authorPhoto = authorPhoto;
        this.authorName = authorName;
        this.type = type;
        this.description = description;
        this.telephone = telephone;
        this.image = image;
        this.videoThumbnail = videoThumbnail;
        this.subscribed = subscribed;
        this.alreadySeen = alreadySeen;
    }

    public SmallAd(int id, String country, int authorId, String authorPhoto, String authorName, String type, String description, String telephone, String image, String videoThumbnail, String subscribed, String alreadySeen) {
        this.id = id;
        this.country = country;
        this.authorId = authorId;
        this.authorPhoto = authorPhoto;
        this.authorName = authorName;
        this.type = type;
        this.description = description;
        this.telephone = telephone;
        this.image = image;
        this.videoThumbnail = videoThumbnail;
        this.subscribed = subscribed;
        this.alreadySeen = alreadySeen;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getAuthorPhoto() {
        return authorPhoto;
    }

    public String getAuthorAvatar() {
        return authorName;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getTelephone() {
        return telephone;
    }

    /** The picture the list shows first: a video's thumbnail, blank for a photo ad (TalvaTecListAdapter then shows getMedia's photos). */
    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    /** The ad's media: its photos "id1/id2", or its video file name, which has a "." (TalvaTecListAdapter's video test). */
    public String getMedia() {
        return image;
    }

    public String getSubscribed() {
        return subscribed;
    }
}
