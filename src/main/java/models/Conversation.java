/*
 * Holds one conversation entry's values as constructed. unreadCount is the only field that can
 * change after construction, through setUnreadCount; every other field is fixed and read through
 * its getter.
 */
package models;

/**
 * A conversation of the messages list.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class Conversation {

    private int contactId;
    private String avatar;
    private String photo;
    private String lastMessage;
    private String lastImage;
    private String readState;
    private String date;
    private int senderId;
    /**
     * The one mutable field. Its value comes from the constructor and afterwards only from
     * setUnreadCount.
     */
    private int unreadCount;

    /**
     * Stores every argument unchecked. The date stays the caller's text and is not parsed, so its
     * format is whatever the caller supplies.
     */
    public Conversation(int contactId, String avatar, String photo, String lastMessage, String lastImage, String readState, String date, int senderId, int unreadCount) {
        this.contactId = contactId;
        this.avatar = avatar;
        this.photo = photo;
        this.lastMessage = lastMessage;
        this.lastImage = lastImage;
        this.readState = readState;
        this.date = date;
        this.senderId = senderId;
        this.unreadCount = unreadCount;
    }

    public int getContactId() {
        return contactId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastImage() {
        return lastImage;
    }

    public String getReadState() {
        return readState;
    }

    public String getDate() {
        return date;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Accepts any int, negatives included. It replaces the count outright rather than adding to
     * it.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
