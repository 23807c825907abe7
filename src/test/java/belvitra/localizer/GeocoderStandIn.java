package belvitra.localizer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

/**
 * The geocoding service behind android.location.Geocoder, which these machines lack (Robolectric's own shadow answers
 * only per instance): every position lies in the country that the test names, in the Geocoder's language.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
    static String english, french;
    private Locale locale = Locale.getDefault();

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(locale);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryName(locale.getLanguage().equals("fr") ? french : english);
        return List.of(address);
    }
}
