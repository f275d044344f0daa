/*
 * Part of the backend stand-in (see BackendServer): a kid's contacts (family numbers). A watch
 * keeps KidEndpoints.MAX_CONTACTS numbers in order, the admin first; Kid.contacts holds them by
 * slot up to the last one used, an empty Contact being a free slot, and the list is padded with
 * free slots. Mother and father ("1" and "2") may each be held once, and a phone number once.
 * This list replaces the one KidEndpoints registers before it, and answers the same to anyone
 * signed in (joining by invite reads it first).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class FamilyEndpoints {

    static void register(BackendServer server) {
        final Store store = server.store;

        server.route("GET", "/kid/contacts/list", request -> {
            store.auth(request);
            Store.Kid kid = store.kids.get(request.require("kid_id"));
            if (kid == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "kid_id");
            }
            JsonArray contacts = new JsonArray();
            for (int i = 0; i < Math.max(KidEndpoints.MAX_CONTACTS, kid.contacts.size()); i++) {
                Store.Contact c = i < kid.contacts.size() ? kid.contacts.get(i) : new Store.Contact();
                JsonObject o = BackendServer.GSON.toJsonTree(c).getAsJsonObject();
                String url = store.fileUrl(c.profile);
                o.addProperty("profile_url", url.isEmpty() ? c.profile_url : url);
                contacts.add(o);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.add("contacts", contacts);
            return answer;
        });

        // A member changes their own number, relationship and picture.
        server.route("POST", "/kid/contacts/set", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.kidOf(user, request.require("kid_id"));
            Store.Contact me = store.contactOf(kid, user.user_id);
            Store.Contact changed = new Store.Contact();
            changed.phone = value(request.param("phone"));
            changed.relationship = request.require("relationship");
            changed.profile = value(request.param("profile"));
            List<Store.Contact> all = new ArrayList<>(kid.contacts);
            all.set(all.indexOf(me), changed);
            check(all);
            me.phone = changed.phone;
            me.relationship = changed.relationship;
            me.profile = changed.profile;
            return null;
        });

        // The admin sends the whole list: changed, emptied or reordered slots.
        server.route("POST", "/kid/contacts/update", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.adminKid(user, request.require("kid_id"));
            JsonElement sent = request.body.get("contacts");
            if (sent == null || !sent.isJsonArray() || sent.getAsJsonArray().size() > KidEndpoints.MAX_CONTACTS) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "contacts");
            }
            List<Store.Contact> all = new ArrayList<>();
            for (JsonElement e : sent.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Store.Contact c = new Store.Contact();
                c.user_id = value(o, "user_id");
                Store.Contact old = c.user_id.isEmpty() ? null : store.contactOf(kid, c.user_id);
                if (!c.user_id.isEmpty() && old == null) {
                    throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "user_id");
                }
                c.username = old == null ? "" : old.username;
                c.phone = value(o, "phone");
                c.relationship = value(o, "relationship");
                c.profile = value(o, "profile");
                all.add(c);
            }
            if (all.isEmpty() || !kid.admin.equals(all.get(0).user_id)) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "contacts");
            }
            check(all);
            for (int i = all.size() - 1; i > 0 && all.get(i).relationship.isEmpty() && all.get(i).user_id.isEmpty(); i--) {
                all.remove(i);
            }
            kid.contacts = all;
            return null;
        });

        // The admin hands the kid to a member with an account, who takes the first slot.
        server.route("POST", "/kid/contacts/admin", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.adminKid(user, request.require("kid_id"));
            Store.Contact next = store.contactOf(kid, request.require("user_id"));
            if (next == null || next.user_id.equals(kid.admin)) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "user_id");
            }
            int at = kid.contacts.indexOf(next);
            kid.contacts.set(at, kid.contacts.get(0));
            kid.contacts.set(0, next);
            kid.admin = next.user_id;
            return null;
        });
    }

    /** Error 7 on the field held twice: a phone number, or mother or father. */
    private static void check(List<Store.Contact> all) throws BackendServer.ApiError {
        for (int i = 0; i < all.size(); i++) {
            for (int j = 0; j < i; j++) {
                Store.Contact a = all.get(i), b = all.get(j);
                if (!a.phone.isEmpty() && a.phone.equals(b.phone)) {
                    throw new BackendServer.ApiError(BackendServer.EXISTS, "phone");
                }
                if (("1".equals(a.relationship) || "2".equals(a.relationship)) && a.relationship.equals(b.relationship)) {
                    throw new BackendServer.ApiError(BackendServer.EXISTS, "relationship");
                }
            }
        }
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static String value(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
