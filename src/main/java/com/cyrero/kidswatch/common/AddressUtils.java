package com.cyrero.kidswatch.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * Turns a position into an address with the phone's geocoder.
 */
public class AddressUtils {

    /**
     * The address lines of the position in the user's language, or the given fallback when the
     * geocoder has none.
     */
    public static String getAddressFromLatLng(Context context, double latitude, double longitude, String fallback) {
        try {
            if (Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (i > 0) {
                            text.append(", ");
                        }
                        text.append(address.getAddressLine(i));
                    }
                    if (text.length() > 0) {
                        return text.toString();
                    }
                }
            }
        } catch (Exception e) {
            // no geocoder service: the fallback serves
        }
        return fallback;
    }
}
