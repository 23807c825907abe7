/*
 * Holds a product the user has shared, with the same product, shop and author values as Product.
 * It has no country and no alreadySeen, and adds a click count. Everything is set once by the
 * single constructor and read through getters. Two getters use names that differ from their
 * fields: getImageName reads image and getClickCount reads numberOfClick.
 */
package models;

/**
 * A product the user has shared (wallet), with its number of clicks.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class SharedProduct {

    private int id;
    private int onlineShopId;
    private String onlineShopName;
    private String onlineShopImage;
    private String name;
    private String description;
    private String image;
    private String oldPrice;
    private String newPrice;
    private String currency;
    private String telephone;
    private String email;
    private String webSite;
    private int authorId;
    private String authorName;
    private String authorPhoto;
    /**
     * The click count as passed in. Nothing in this class increments it.
     */
    private int numberOfClick;

    /**
     * Stores the seventeen arguments unchecked, in this order. Because many neighbouring
     * parameters are Strings, a swap compiles, so the order must match exactly.
     */
    public SharedProduct(int id, int onlineShopId, String onlineShopName, String onlineShopImage, String name, String description, String image, String oldPrice, String newPrice, String currency, String telephone, String email, String webSite, int authorId, String authorName, String authorPhoto, int numberOfClick) {
        this.id = id;
        this.onlineShopId = onlineShopId;
        this.onlineShopName = onlineShopName;
        this.onlineShopImage = onlineShopImage;
        this.name = name;
        this.description = description;
        this.image = image;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
        this.currency = currency;
        this.telephone = telephone;
        this.email = email;
        this.webSite = webSite;
        this.authorId = authorId;
        this.authorName = authorName;
        this.authorPhoto = authorPhoto;
        this.numberOfClick = numberOfClick;
    }

    public int getId() {
        return id;
    }

    public int getOnlineShopId() {
        return onlineShopId;
    }

    public String getOnlineShopName() {
        return onlineShopName;
    }

    public String getOnlineShopImage() {
        return onlineShopImage;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reads the image field; this corresponds to Product's getImage.
     */
    public String getImageName() {
        return image;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public String getNewPrice() {
        return newPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebSite() {
        return webSite;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorPhoto() {
        return authorPhoto;
    }

    /**
     * Returns numberOfClick unchanged. Negative or zero values are not treated specially.
     */
    public int getClickCount() {
        return numberOfClick;
    }
}
