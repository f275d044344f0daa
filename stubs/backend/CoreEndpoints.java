/*
 * Part of the backend stand-in (see BackendServer): files, the session, the kid list and the
 * watch settings.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

class CoreEndpoints {

    static void register(final BackendServer server) {
        final Store store = server.store;

        server.route("POST", "/file/upload", request -> {
            store.auth(request);
            Request.Part part = request.parts.get("filedata");
            if (part == null) {
                throw new BackendServer.ApiError(2, "filedata");
            }
            String[] file = store.addFile("voice".equals(request.param("type")) ? "audio/amr" : part.contentType, part.data);
            JsonObject answer = new JsonObject();
            answer.addProperty("file_id", file[0]);
            answer.addProperty("file_url", file[1]);
            return answer;
        });

        server.routePrefix("GET", "/files/", request -> {
            Store.StoredFile file = store.files.get(request.path.substring("/files/".length()));
            if (file == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "file");
            }
            return new BackendServer.Raw(file.contentType, file.data);
        });

        server.route("GET", "/user/refresh_dtoken", request -> {
            Store.User user = store.auth(request);
            String old = request.header("access_token");
            store.tokens.remove(old);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", store.issueToken(user));
            answer.addProperty("expire", System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
            return answer;
        });

        // With a username: is the name taken (6 when free)? Else: the signed-in user's details.
        server.route("GET", "/user/info", request -> {
            String username = request.param("username");
            JsonObject answer = new JsonObject();
            if (username != null && !username.isEmpty()) {
                Store.User named = store.userByName(username);
                if (named == null) {
                    throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "username");
                }
                answer.addProperty("username", named.username);
                answer.addProperty("user_id", named.user_id);
                return answer;
            }
            Store.User user = store.auth(request);
            answer.addProperty("user_id", user.user_id);
            answer.addProperty("username", user.username);
            answer.addProperty("email", user.email);
            answer.addProperty("phone", user.phone);
            return answer;
        });

        server.route("POST", "/user/lang", request -> {
            store.auth(request).lang = request.require("lang");
            return null;
        });

        server.route("POST", "/user/logout", request -> {
            store.auth(request);
            store.tokens.remove(request.param("access_token"));
            return null;
        });

        server.route("POST", "/user/set_device", request -> {
            Store.User user = store.auth(request);
            String device = request.require("device_id");
            if ("true".equals(request.param("remove"))) {
                if (device.equals(user.device_id)) {
                    user.device_id = "";
                }
            } else {
                user.device_id = device;
            }
            return null;
        });

        server.route("GET", "/kid/list", request -> {
            Store.User user = store.auth(request);
            JsonArray kids = new JsonArray();
            for (Store.Kid kid : store.kids.values()) {
                if (store.contactOf(kid, user.user_id) != null) {
                    kids.add(kidJson(store, kid, user));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("kids", kids);
            return answer;
        });

        server.route("GET", "/kid/location", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject watch = store.watch(kid.watch_imei);
            JsonObject answer = new JsonObject();
            answer.add("location", watch.has("location") ? watch.get("location") : new JsonArray());
            answer.addProperty("time", watch.has("time") ? watch.get("time").getAsLong() : 0);
            answer.addProperty("location_desc", watch.has("location_desc") ? watch.get("location_desc").getAsString() : "");
            return answer;
        });

        server.route("GET", "/watch/get_config", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject watch = store.watch(kid.watch_imei);
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.add("config", config(store, kid));
            answer.add("languages", watch.has("languages") ? watch.get("languages") : BackendServer.GSON.toJsonTree(Arrays.asList("en")));
            answer.add("features", watch.has("features") ? watch.get("features") : new JsonArray());
            return answer;
        });

        server.route("POST", "/watch/set_config", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonElement config = request.body.get("config");
            if (config == null || !config.isJsonObject()) {
                throw new BackendServer.ApiError(2, "config");
            }
            for (String key : config.getAsJsonObject().keySet()) {
                kid.config.add(key, config.getAsJsonObject().get(key));
            }
            return null;
        });
    }

    /** A kid as /kid/list and /kid/info send it, seen by one of its contacts. */
    static JsonObject kidJson(Store store, Store.Kid kid, Store.User user) {
        JsonObject o = BackendServer.GSON.toJsonTree(kid).getAsJsonObject();
        o.remove("contacts");
        o.remove("config");
        String url = store.fileUrl(kid.profile);
        o.addProperty("profile_url", url.isEmpty() ? kid.profile_url : url);
        Store.Contact me = user == null ? null : store.contactOf(kid, user.user_id);
        o.addProperty("relationship", me == null ? "" : me.relationship);
        o.addProperty("phone", me == null ? "" : me.phone);
        JsonObject watch = store.watch(kid.watch_imei);
        for (String key : new String[]{"location", "location_desc", "loc_type", "radius"}) {
            if (watch.has(key)) {
                o.add(key, watch.get(key));
            }
        }
        return o;
    }

    /** A kid's settings: what was saved, over the watch's own (start file), over defaults. */
    static JsonObject config(Store store, Store.Kid kid) {
        JsonObject config = new JsonObject();
        config.addProperty("period", 300);
        config.addProperty("loc_mode", "normal");
        config.addProperty("sleep", false);
        config.add("sleep_time", new JsonArray());
        config.addProperty("mute", false);
        config.add("mute_time", new JsonArray());
        config.addProperty("vibrate", false);
        config.addProperty("timezone", 0);
        config.addProperty("dst", false);
        config.addProperty("language", "en");
        config.addProperty("hour24", true);
        config.addProperty("roaming", false);
        config.addProperty("ring", "");
        config.addProperty("emergency_number", "");
        JsonObject watch = store.watch(kid.watch_imei);
        if (watch.has("config")) {
            for (String key : watch.getAsJsonObject("config").keySet()) {
                config.add(key, watch.getAsJsonObject("config").get(key));
            }
        }
        for (String key : kid.config.keySet()) {
            config.add(key, kid.config.get(key));
        }
        config.addProperty("watch_number", kid.watch_number);
        return config;
    }
}
