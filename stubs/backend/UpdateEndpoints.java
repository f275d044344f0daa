/*
 * Part of the backend stand-in (see BackendServer): watch firmware and the app store page.
 * A watch's report in the start file (watches.<imei>) gives "version" (the firmware it runs:
 * {hw, sw, time, size, desc}), "new_version" (the firmware offered to it; offered only when its sw
 * is higher), "force" (the update is required) and "progress" (the download percent the watch
 * reports). The start file's "store" ({"<package>": "<version>"}) lists the store's app versions.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class UpdateEndpoints {

    static void register(BackendServer server) {
        final Store store = server.store;
        // kid id -> true while the watch downloads, false while paused; no entry: no download.
        final Map<String, Boolean> downloads = new HashMap<>();

        server.route("GET", "/watch/get_version", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject watch = store.watch(kid.watch_imei);
            JsonElement offered = offered(watch);
            JsonObject answer = new JsonObject();
            answer.add("current_version", watch.get("version"));
            answer.add("new_version", offered);
            answer.addProperty("upgrade", offered != null && watch.has("force") && watch.get("force").getAsBoolean());
            answer.addProperty("status", status(downloads.get(kid.kid_id), watch));
            return answer;
        });

        server.route("POST", "/watch/upgrade", request -> {
            Store.Kid kid = store.adminKid(store.auth(request), request.require("kid_id"));
            if (offered(store.watch(kid.watch_imei)) == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "kid_id");
            }
            boolean stop = "true".equals(request.param("stop"));
            if (stop && !downloads.containsKey(kid.kid_id)) {
                throw new BackendServer.ApiError(BackendServer.INVALID, "stop");
            }
            downloads.put(kid.kid_id, !stop);
            return null;
        });

        server.route("GET", "/watch/upgrade_status", request -> {
            Store.Kid kid = store.kidOf(store.auth(request), request.require("kid_id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.addProperty("status", status(downloads.get(kid.kid_id), store.watch(kid.watch_imei)));
            return answer;
        });

        // The store's page of an app: its version in the element the store marks softwareVersion.
        server.route("GET", "/store/apps/details", request -> {
            JsonObject versions = store.startData().getAsJsonObject("store");
            String id = request.param("id");
            String page = versions != null && id != null && versions.has(id)
                    ? "<div itemprop=\"softwareVersion\"> " + versions.get(id).getAsString() + " </div>"
                    : "<p>We're sorry, the requested URL was not found on this server.</p>";
            return new BackendServer.Raw("text/html; charset=utf-8",
                    ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The firmware offered to a watch: its new_version when newer than what it runs, else null. */
    private static JsonElement offered(JsonObject watch) {
        if (!watch.has("new_version")) {
            return null;
        }
        long current = watch.has("version") ? watch.getAsJsonObject("version").get("sw").getAsLong() : 0;
        return watch.getAsJsonObject("new_version").get("sw").getAsLong() > current ? watch.get("new_version") : null;
    }

    /** "" with no download, else the watch's percent, negative while paused. */
    private static String status(Boolean running, JsonObject watch) {
        if (running == null) {
            return "";
        }
        int progress = watch.has("progress") ? watch.get("progress").getAsInt() : 0;
        return String.valueOf(running ? progress : -progress);
    }
}
