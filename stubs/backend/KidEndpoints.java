/*
 * Part of the backend stand-in (see BackendServer): kids, watches, kid profiles and invitations.
 * A watch is known when the start data has it (Store.watch); its binding code is its "vcode".
 * Mother ("1") and father ("2") may each be one contact of a kid; a kid has 10 contacts at most.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

class KidEndpoints {

    static final int MAX_CONTACTS = 10;

    static void register(BackendServer server) {
        final Store store = server.store;
        // "<user_id> <imei>" of each watch whose code the user has entered
        final Set<String> verified = new HashSet<>();

        server.route("POST", "/user/check_imei", request -> {
            store.auth(request);
            freeWatch(store, request.require("imei"));
            return null;
        });

        server.route("POST", "/user/check_vcode", request -> {
            Store.User user = store.auth(request);
            String imei = request.require("imei");
            JsonObject watch = freeWatch(store, imei);
            String vcode = request.require("vcode");
            if (!watch.has("vcode") || !vcode.equals(watch.get("vcode").getAsString())) {
                throw new BackendServer.ApiError(BackendServer.INVALID, "vcode");
            }
            verified.add(user.user_id + " " + imei);
            return null;
        });

        server.route("POST", "/kid/add", request -> {
            Store.User user = store.auth(request);
            String imei = request.require("watch_imei");
            freeWatch(store, imei);
            if (!verified.contains(user.user_id + " " + imei)) {
                throw new BackendServer.ApiError(BackendServer.FORBIDDEN, "watch_imei");
            }
            Store.Kid kid = new Store.Kid();
            kid.kid_id = store.newId("k");
            kid.admin = user.user_id;
            kid.watch_imei = imei;
            setProfile(kid, request);
            Store.Contact me = new Store.Contact();
            me.user_id = user.user_id;
            me.username = user.username;
            setContact(me, request, "user_profile");
            kid.contacts.add(me);
            setConfig(kid, request);
            store.kids.put(kid.kid_id, kid);
            verified.remove(user.user_id + " " + imei);
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            return answer;
        });

        server.route("POST", "/kid/update", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.adminKid(user, request.require("kid_id"));
            setProfile(kid, request);
            setContact(store.contactOf(kid, user.user_id), request, null);
            setConfig(kid, request);
            return null;
        });

        server.route("POST", "/kid/delete", request -> {
            Store.Kid kid = store.adminKid(store.auth(request), request.require("kid_id"));
            store.kids.remove(kid.kid_id);
            return null;
        });

        // By kid_id for any signed-in user (an invite names the kid), by imei for its contacts.
        server.route("GET", "/kid/info", request -> {
            Store.User user = store.auth(request);
            String imei = request.param("imei");
            if (imei != null && !imei.isEmpty()) {
                for (Store.Kid kid : store.kids.values()) {
                    if (imei.equals(kid.watch_imei)) {
                        return CoreEndpoints.kidJson(store, store.kidOf(user, kid.kid_id), user);
                    }
                }
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "imei");
            }
            Store.Kid kid = store.kids.get(request.require("kid_id"));
            if (kid == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "kid_id");
            }
            return CoreEndpoints.kidJson(store, kid, user);
        });

        // Joining a kid by its invite.
        server.route("POST", "/kid/contacts/add", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.kids.get(request.require("kid_id"));
            if (kid == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "kid_id");
            }
            String phone = request.require("phone");
            String relationship = request.require("relationship");
            if (store.contactOf(kid, user.user_id) != null) {
                throw new BackendServer.ApiError(BackendServer.EXISTS, "kid_id");
            }
            if (kid.contacts.size() >= MAX_CONTACTS) {
                throw new BackendServer.ApiError(BackendServer.FORBIDDEN, "kid_id");
            }
            for (Store.Contact contact : kid.contacts) {
                if (phone.equals(contact.phone)) {
                    throw new BackendServer.ApiError(BackendServer.EXISTS, "phone");
                }
                if (relationship.equals(contact.relationship) && ("1".equals(relationship) || "2".equals(relationship))) {
                    throw new BackendServer.ApiError(BackendServer.EXISTS, "relationship");
                }
            }
            Store.Contact me = new Store.Contact();
            me.user_id = user.user_id;
            me.username = user.username;
            setContact(me, request, "profile");
            kid.contacts.add(me);
            return null;
        });
    }

    /** A watch the service knows (5) and no kid wears (7): its reports. */
    private static JsonObject freeWatch(Store store, String imei) throws BackendServer.ApiError {
        JsonObject watch = store.watch(imei);
        if (!imei.matches("\\d{15,17}") || watch.size() == 0) {
            throw new BackendServer.ApiError(BackendServer.INVALID, "imei");
        }
        for (Store.Kid kid : store.kids.values()) {
            if (imei.equals(kid.watch_imei)) {
                throw new BackendServer.ApiError(BackendServer.EXISTS, "imei");
            }
        }
        return watch;
    }

    private static void setProfile(Store.Kid kid, Request request) throws BackendServer.ApiError {
        kid.nickname = request.require("nickname");
        kid.profile = value(request, "profile", kid.profile);
        kid.gender = value(request, "gender", kid.gender);
        kid.watch_number = value(request, "watch_number", kid.watch_number);
        kid.location_icon = value(request, "location_icon", kid.location_icon);
        kid.birthday = Long.parseLong(value(request, "birthday", "" + kid.birthday));
        kid.height = Integer.parseInt(value(request, "height", "" + kid.height));
        kid.weight = Integer.parseInt(value(request, "weight", "" + kid.weight));
    }

    private static void setContact(Store.Contact contact, Request request, String profileKey) {
        contact.phone = value(request, "phone", contact.phone);
        contact.relationship = value(request, "relationship", contact.relationship);
        if (profileKey != null) {
            contact.profile = value(request, profileKey, contact.profile);
        }
    }

    /** The watch settings the kid's form also sends. */
    private static void setConfig(Store.Kid kid, Request request) {
        String lang = request.param("lang");
        if (lang != null && !lang.isEmpty()) {
            kid.config.addProperty("language", lang);
        }
        if (request.param("time_format") != null) {
            kid.config.addProperty("hour24", Boolean.parseBoolean(request.param("time_format")));
        }
    }

    private static String value(Request request, String key, String old) {
        String value = request.param(key);
        return value == null ? old : value;
    }
}
