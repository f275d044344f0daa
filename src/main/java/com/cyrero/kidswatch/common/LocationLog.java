/*
 * Appends one line per fetched kid position to locations.log in the app's files: time, location
 * type, location and radius, separated by spaces.
 */
package com.cyrero.kidswatch.common;

import android.util.Log;

import com.cyrero.kidswatch.BuildConfig;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationsResponse;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * Appends fetched kid positions to locations.log in the app's files, for builds that may log
 * private data.
 */
public class LocationLog {
    private static final String TAG = "LocationLog";

    public static boolean isLogLocations() {
        return BuildConfig.LOG_PRIVATE;
    }

    /**
     * This method does not check isLogLocations itself; the build flag takes effect only where a
     * caller tests it.
     */
    public void saveLocationList(List<GetKidLocationsResponse.LocationListItem> locations) {
        try {
            // The true argument opens the file in append mode, so every call adds to earlier lines
            // and the file only grows.
            FileWriter writer = new FileWriter(new File(KidsWatchApp.getInstance().getFilesDir(), "locations.log"), true);
            for (GetKidLocationsResponse.LocationListItem item : locations) {
                writer.write(item.time + " " + item.loc_type + " " + item.location + " " + item.radius + "\n");
            }
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "can't write the location log", e);
        }
    }
}
