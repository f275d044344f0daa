/*
 * Part of the backend stand-in (see BackendServer): positions, history, status, statistics and safe zones.
 * What the watch reports comes from its entry in the start file (Store.watch):
 *   "time" (s), "location" [lat, lng], "location_desc", "loc_type", "radius" (m): its last position;
 *   "power" (%), "step", "calorie", "mileage" (m): today's counters; "online": true or false;
 *   "locations" [{time, location, location_desc, loc_type, radius}]: its position history;
 *   "status_list" [{time, step, calorie, mileage}]: its counter reports, summed per day or month;
 *   "cells" [{mcc, mnc, lac, cellid, lat, lng, radius}], "wifis" [{mac, lat, lng, radius}]: where
 *   the cell towers and Wi-Fi access points around it stand, for /lbs.
 * The safe zones are kept here, per kid.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class MapEndpoints {

    /** Location types (the app's LocationType): a normal fix by GPS, by cell towers, by Wi-Fi. */
    static final int NORMAL = 0x1000, GPS = 0x0001, BTS = 0x0010, WIFI = 0x0100;
    /** The accuracy of a GPS fix, in metres. */
    static final int GPS_RADIUS = 20;
    /** Fence radii, in degrees (the app's FenceItem). */
    static final double RADIUS_MIN = 0.001, RADIUS_MAX = 0.01;

    static void register(final BackendServer server) {
        final Store store = server.store;
        final Map<String, JsonArray> fences = new HashMap<>();

        server.route("GET", "/kid/status", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject watch = store.watch(kid.watch_imei);
            JsonArray status = new JsonArray();
            if (watch.has("time")) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"time", "power", "step", "calorie", "mileage", "location", "location_desc"}) {
                    if (watch.has(key)) {
                        item.add(key, watch.get(key));
                    }
                }
                item.addProperty("kid_id", kid.kid_id);
                status.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("status", status);
            return answer;
        });

        server.route("GET", "/kid/online_status", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject watch = store.watch(kid.watch_imei);
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.addProperty("online", watch.has("online") && watch.get("online").getAsBoolean());
            return answer;
        });

        // The positions from start_time to end_time (s), oldest first.
        server.route("GET", "/kid/locations", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            long start = number(request, "start_time");
            long end = number(request, "end_time");
            if (end < start) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "end_time");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject item : reports(store.watch(kid.watch_imei), "locations")) {
                long time = item.get("time").getAsLong();
                if (time >= start && time <= end) {
                    int at = found.size();
                    while (at > 0 && found.get(at - 1).get("time").getAsLong() > time) {
                        at--;
                    }
                    found.add(at, item);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.add("locations", BackendServer.GSON.toJsonTree(found));
            return answer;
        });

        // Counters summed per day ("day") or month ("month") of the zone tz (s east of UTC); each
        // sum is dated at 00:00 UTC of that day or of the month's first day. Without a time range:
        // the days of this month, or the twelve months up to this one.
        server.route("GET", "/kid/status/list", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            String by = request.require("by");
            if (!by.equals("day") && !by.equals("month")) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "by");
            }
            long tz = request.param("tz") == null ? 0 : number(request, "tz");
            long start = request.param("start_time") == null ? 0 : number(request, "start_time");
            long end = request.param("end_time") == null ? 0 : number(request, "end_time");
            if (start == 0 && end == 0) {
                end = System.currentTimeMillis() / 1000;
                Calendar first = period(end + tz, "month");
                if (by.equals("month")) {
                    first.add(Calendar.MONTH, -11);
                }
                start = first.getTimeInMillis() / 1000 - tz;
            }
            Map<Long, JsonObject> sums = new HashMap<>();
            List<Long> order = new ArrayList<>();
            for (JsonObject item : reports(store.watch(kid.watch_imei), "status_list")) {
                long time = item.get("time").getAsLong();
                if (time < start || time > end) {
                    continue;
                }
                long date = period(time + tz, by).getTimeInMillis() / 1000;
                JsonObject sum = sums.get(date);
                if (sum == null) {
                    sum = new JsonObject();
                    sum.addProperty("time", date);
                    sums.put(date, sum);
                    order.add(date);
                }
                for (String key : new String[]{"step", "calorie", "mileage"}) {
                    long value = item.has(key) ? item.get(key).getAsLong() : 0;
                    sum.addProperty(key, (sum.has(key) ? sum.get(key).getAsLong() : 0) + value);
                }
            }
            order.sort(null);
            JsonArray status = new JsonArray();
            for (long date : order) {
                status.add(sums.get(date));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.add("status", status);
            return answer;
        });

        server.route("GET", "/kid/get_fence", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.add("fences", fences.containsKey(kid.kid_id) ? fences.get(kid.kid_id) : new JsonArray());
            return answer;
        });

        // The whole list of the kid's safe zones, or only "disabled" to switch them all on or off.
        server.route("POST", "/kid/set_fence", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonElement list = request.body.get("fences");
            if (list == null && request.body.has("disabled")) {
                boolean disabled = request.body.get("disabled").getAsBoolean();
                for (JsonElement fence : fences.containsKey(kid.kid_id) ? fences.get(kid.kid_id) : new JsonArray()) {
                    fence.getAsJsonObject().addProperty("disabled", disabled);
                }
                return null;
            }
            if (list == null || !list.isJsonArray()) {
                throw new BackendServer.ApiError(2, "fences");
            }
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject fence = e.getAsJsonObject();
                JsonElement location = fence.get("location");
                double radius = fence.has("radius") ? fence.get("radius").getAsDouble() : 0;
                if (!fence.has("name") || fence.get("name").getAsString().trim().isEmpty()
                        || location == null || !location.isJsonArray() || location.getAsJsonArray().size() != 2
                        || radius < RADIUS_MIN || radius > RADIUS_MAX) {
                    throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "fences");
                }
            }
            fences.put(kid.kid_id, list.getAsJsonArray().deepCopy());
            return null;
        });

        // A position for a watch's message: its GPS fix as it is, else the mean of the cell towers
        // and Wi-Fi access points known around it (the accuracy: the widest of theirs).
        server.route("POST", "/lbs", request -> {
            String imei = request.require("imei");
            Store.Kid kid = null;
            for (Store.Kid k : store.kids.values()) {
                if (imei.equals(k.watch_imei)) {
                    kid = k;
                }
            }
            if (kid == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "imei");
            }
            JsonObject answer = new JsonObject();
            JsonElement gps = request.body.get("gps");
            if (gps != null && gps.isJsonObject()) {
                answer.addProperty("lat", gps.getAsJsonObject().get("lat").getAsDouble());
                answer.addProperty("lng", gps.getAsJsonObject().get("lng").getAsDouble());
                answer.addProperty("loc_type", NORMAL | GPS);
                answer.addProperty("radius", GPS_RADIUS);
                answer.addProperty("addr", "");
                return answer;
            }
            JsonObject watch = store.watch(imei);
            List<JsonObject> seen = new ArrayList<>();
            if (request.body.has("bts")) {
                seen.add(request.body.getAsJsonObject("bts"));
            }
            for (String key : new String[]{"nearbts", "nearwifi"}) {
                if (request.body.has(key) && request.body.get(key).isJsonArray()) {
                    for (JsonElement e : request.body.getAsJsonArray(key)) {
                        seen.add(e.getAsJsonObject());
                    }
                }
            }
            double lat = 0, lng = 0;
            int radius = 0, type = 0, found = 0;
            for (JsonObject near : seen) {
                boolean wifi = near.has("mac");
                for (JsonObject known : reports(watch, wifi ? "wifis" : "cells")) {
                    boolean same = wifi ? known.get("mac").getAsString().equalsIgnoreCase(near.get("mac").getAsString())
                            : sameCell(known, near);
                    if (same) {
                        lat += known.get("lat").getAsDouble();
                        lng += known.get("lng").getAsDouble();
                        radius = Math.max(radius, known.has("radius") ? known.get("radius").getAsInt() : 0);
                        type |= wifi ? WIFI : BTS;
                        found++;
                        break;
                    }
                }
            }
            if (found == 0) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "bts");
            }
            answer.addProperty("lat", lat / found);
            answer.addProperty("lng", lng / found);
            answer.addProperty("loc_type", NORMAL | type);
            answer.addProperty("radius", radius);
            answer.addProperty("addr", "");
            return answer;
        });
    }

    /** The objects of one of the watch's report lists, none when it has not reported it. */
    static List<JsonObject> reports(JsonObject watch, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (watch.has(key)) {
            for (JsonElement e : watch.getAsJsonArray(key)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static boolean sameCell(JsonObject a, JsonObject b) {
        for (String key : new String[]{"mcc", "mnc", "lac", "cellid"}) {
            if (!a.has(key) || !b.has(key) || a.get(key).getAsLong() != b.get(key).getAsLong()) {
                return false;
            }
        }
        return true;
    }

    /** A whole number parameter (error 4 when it is not one). */
    static long number(Request request, String name) throws BackendServer.ApiError {
        try {
            return Long.parseLong(request.require(name));
        } catch (NumberFormatException e) {
            throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, name);
        }
    }

    /** The start, in UTC, of the day or month holding the given time (s). */
    static Calendar period(long seconds, String by) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(seconds * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (by.equals("month")) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }
}
