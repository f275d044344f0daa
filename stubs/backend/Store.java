/*
 * Part of the backend stand-in (see BackendServer): the in-memory data of the service, and the
 * watches' own reports read from the start file.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    public static class User {
        public String user_id, username, password, email, phone;
        public String account_type = "";
        public long account_expired_time;
        public String device_id = "";
        public String lang = "";
    }

    /** A kid's contact, also the answer rows of /kid/contacts/list. */
    public static class Contact {
        public String user_id = "", username = "", phone = "", relationship = "", profile = "", profile_url = "";
    }

    public static class Kid {
        public String kid_id, nickname = "", profile = "", profile_url = "", gender = "", admin = "";
        public String watch_imei = "", watch_number = "", location_icon = "";
        public long birthday;
        public int height, weight;
        public List<Contact> contacts = new ArrayList<>();
        public JsonObject config = new JsonObject();
    }

    public static class StoredFile {
        public String contentType;
        public byte[] data;
    }

    private final BackendServer server;
    /** The watches' own reports by IMEI, from the start file: {"<imei>": {...}}. */
    private final JsonObject watchData;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Kid> kids = new LinkedHashMap<>();
    public final Map<String, StoredFile> files = new HashMap<>();
    /** The last code or password mailed or texted, by e-mail address or phone number, as the user reads it. */
    public final Map<String, String> mailbox = new HashMap<>();
    private int nextId = 1;

    Store(BackendServer server, JsonObject watchData) {
        this.server = server;
        this.watchData = watchData;
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    /** The reports of one watch (its "watches" entry in the start file), empty when none. */
    public JsonObject watch(String imei) {
        JsonElement watches = watchData.get("watches");
        if (imei != null && watches != null && watches.getAsJsonObject().has(imei)) {
            return watches.getAsJsonObject().getAsJsonObject(imei);
        }
        return new JsonObject();
    }

    /** Sets what a watch reports (the start file's entry for that IMEI). */
    public void setWatch(String imei, JsonObject report) {
        if (!watchData.has("watches")) {
            watchData.add("watches", new JsonObject());
        }
        watchData.getAsJsonObject("watches").add(imei, report);
    }

    /** The start file's data: tests list the store's app versions in it ("store"). */
    public JsonObject startData() {
        return watchData;
    }

    /** A user with a password account; the tests and the start file's seeds use it too. */
    public User addUser(String username, String password, String email, String phone) {
        User user = new User();
        user.user_id = newId("u");
        user.username = username;
        user.password = password;
        user.email = email == null ? "" : email;
        user.phone = phone == null ? "" : phone;
        users.put(user.user_id, user);
        return user;
    }

    public User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    public String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.user_id);
        return token;
    }

    /** The user of a request's access_token (body, query, else header); error 10 without one. */
    public User auth(Request request) throws BackendServer.ApiError {
        String token = request.param("access_token");
        if (token == null || token.isEmpty()) {
            token = request.header("access_token");
        }
        String userId = token == null ? null : tokens.get(token);
        if (userId == null || !users.containsKey(userId)) {
            throw new BackendServer.ApiError(BackendServer.UNAUTHORIZED, "access_token");
        }
        return users.get(userId);
    }

    public Contact contactOf(Kid kid, String userId) {
        for (Contact contact : kid.contacts) {
            if (userId.equals(contact.user_id)) {
                return contact;
            }
        }
        return null;
    }

    /** A kid the user is a contact of: error 6 when there is no such kid, 10 when not theirs. */
    public Kid kidOf(User user, String kidId) throws BackendServer.ApiError {
        Kid kid = kidId == null ? null : kids.get(kidId);
        if (kid == null) {
            throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "kid_id");
        }
        if (contactOf(kid, user.user_id) == null) {
            throw new BackendServer.ApiError(BackendServer.UNAUTHORIZED, "kid_id");
        }
        return kid;
    }

    /** A kid of which the user is the admin: error 11 otherwise. */
    public Kid adminKid(User user, String kidId) throws BackendServer.ApiError {
        Kid kid = kidOf(user, kidId);
        if (!user.user_id.equals(kid.admin)) {
            throw new BackendServer.ApiError(BackendServer.FORBIDDEN, "kid_id");
        }
        return kid;
    }

    /** Keeps a file and gives its absolute URL. */
    public String[] addFile(String contentType, byte[] data) {
        StoredFile file = new StoredFile();
        file.contentType = contentType == null ? "application/octet-stream" : contentType;
        file.data = data;
        String id = newId("f");
        files.put(id, file);
        return new String[]{id, server.url() + "/files/" + id};
    }

    /** The absolute URL of a kept file id, "" for none. */
    public String fileUrl(String fileId) {
        return fileId != null && files.containsKey(fileId) ? server.url() + "/files/" + fileId : "";
    }
}
