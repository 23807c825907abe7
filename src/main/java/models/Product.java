/*
 * Holds one product of an online shop together with its shop's name and image and its author's id,
 * name and photo. It has two constructors that differ only in country, and no setters, so values
 * never change after construction. The getters return fields unchanged; alreadySeen is stored but
 * has no getter.
 */
package models;

/**
 * A product of an online shop.
 * Written from its callers (constructors and getters as the app calls them).
 */
public class Product {

    private int id;
    private String country;
    /**
     * onlineShopId and authorId are plain ints, taken as given and never checked.
     */
    private int onlineShopId;
    private String onlineShopName;
    private String onlineShopImage;
    private String name;
    private String description;
    private String image;
    /**
     * Prices are kept as Strings, not numbers, so no arithmetic or comparison is done here. For
     * example, an oldPrice of "10" and a newPrice of "8" come back exactly as those texts.
     */
    private String oldPrice;
    private String newPrice;
    /**
     * The currency is separate text, so the caller pairs it with the price strings itself when
     * displaying them.
     */
    private String currency;
    private String telephone;
    private String email;
    private String webSite;
    private int authorId;
    private String authorName;
    private String authorPhoto;
    private String alreadySeen;

    /**
     * Takes seventeen parameters, many of them neighbouring Strings such as name, description,
     * image and the two prices. A swap between them compiles, so callers must keep this order.
     * country stays null with this overload.
     */
    public Product(int id, int onlineShopId, String onlineShopName, String onlineShopImage, String name, String description, String image, String oldPrice, String newPrice, String currency, String telephone, String email, String webSite, int authorId, String authorName, String authorPhoto, String alreadySeen) {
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
        this.alreadySeen = alreadySeen;
    }

    /**
     * Same order as the shorter constructor, with country inserted as the second argument.
     */
    public Product(int id, String country, int onlineShopId, String onlineShopName, String onlineShopImage, String name, String description, String image, String oldPrice, String newPrice, String currency, String telephone, String email, String webSite, int authorId, String authorName, String authorPhoto, String alreadySeen) {
        this.id = id;
        this.country = country;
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
        this.alreadySeen = alreadySeen;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for products built without a country.
     */
    public String getCountry() {
        return country;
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
     * Returns the stored image value exactly as received; nothing here turns it into a path.
     */
    public String getImage() {
        return image;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    /**
     * Returns the text given at construction. Nothing here checks that it is lower than the old
     * price.
     */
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
}
