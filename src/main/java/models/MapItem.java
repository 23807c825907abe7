/*
 * Describes one marker for the map clustering library. Three constructors each fill a different
 * subset of the public fields, and anything a constructor does not set stays null (or 0 for id).
 * getTitle and getSnippet read title and description directly, so what they return depends on
 * which constructor built the item.
 */
package models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * An event, place (location) or opportunity shown as a cluster item on the map.
 * Written from its callers (constructors and the public fields MapsActivity reads).
 */
public class MapItem implements ClusterItem {

    /**
     * The constructor chosen does not set type; the caller passes it. Nothing here checks that
     * type matches the constructor's field set.
     */
    public String type;
    public int id;
    public String name;
    public String title;
    public String description;
    public String iconPath;
    public String mediaName;
    public String markerText;
    public String markerColor;
    public LatLng position;

    // "location"
    public MapItem(String type, int id, String name, LatLng position, String description, String iconPath) {
        // title is never set here, so getTitle returns null for items built this way. description
        // is only filled by this constructor.
        this.type = type;
        this.id = id;
        this.name = name;
        this.position = position;
        this.description = description;
        this.iconPath = iconPath;
    }

    // "opportunity"
    public MapItem(String type, int id, LatLng position, String title, String name, String iconPath) {
        // This overload differs from the previous one only in where the LatLng sits. Moving the
        // position argument therefore selects the other constructor, which leaves description null
        // and so makes getSnippet return null.
        this.type = type;
        this.id = id;
        this.position = position;
        this.title = title;
        this.name = name;
        this.iconPath = iconPath;
    }

    // "event"
    public MapItem(String type, int id, LatLng position, String title, String name, String mediaName, String markerText, String markerColor) {
        // mediaName, markerText and markerColor are set only here. description stays null, so
        // getSnippet returns null for these items.
        this.type = type;
        this.id = id;
        this.position = position;
        this.title = title;
        this.name = name;
        this.mediaName = mediaName;
        this.markerText = markerText;
        this.markerColor = markerColor;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return description;
    }
}
