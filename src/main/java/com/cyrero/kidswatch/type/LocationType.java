/*
 * Decodes a location-type bit field. Each of the low three hex digits flags a source when it
 * equals exactly 1: GPS (0x1), BTS (0x10) and Wi-Fi (0x100). The fourth hex digit marks a normal
 * (0x1000) or SOS (0x8000) location.
 */
package com.cyrero.kidswatch.type;

import android.content.Context;

import com.cyrero.kidswatch.R;

public class LocationType {

    public final static int LOC_GPS     = 0x0001;  // 00000001

    public static String getLocationTypeText(Context context, int type) {
        StringBuilder typeInfo = new StringBuilder();
        boolean    formatSpace = false;
        // A whole nibble must equal 1, so 0x3 is not read as GPS. For 0x1011, GPS and BTS match,
        // giving "GPS BTS".
        if((type & 0x0000F) == LOC_GPS) {
            typeInfo.append("GPS");
            formatSpace = true;
        }
        if((type & 0x000F0) == 0x00010) {  // 00000001 0000
            if(formatSpace) typeInfo.append(" ");
            typeInfo.append("BTS");
            formatSpace = true;
        }
        if((type & 0x00F00) == 0x00100) {  // 0000 0001 0000 0000
            if(formatSpace) typeInfo.append(" ");
            typeInfo.append(context.getString(R.string.locate_type_wifi));
        }
        return String.format(context.getString(R.string.location_type), typeInfo.toString());
    }

    public static boolean isNormalLocation(int type) {
        return ( (type & 0xF000) == 0x1000);
    }

    public static boolean isSOSLocation(int type) {
        return ( (type & 0xF000) == 0x8000);
    }
}
