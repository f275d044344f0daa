/*
 * Part of the backend stand-in (see BackendServer): sign-in, registration, password recovery and
 * account deletion. Codes and mailed passwords go to Store.mailbox, where a test reads them as the
 * user reads a mail or an SMS. A Facebook or Twitter account is made at its first sign-in; the
 * stand-in has no such service to ask about its token. The deletion calls (user/verify,
 * user/delete, user/reactivate) answer {"errorId": 0, ...}, and wrong input with HTTP 500.
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class UserEndpoints {

    static final String PASSWORD = "[a-zA-Z0-9]{8,16}";
    static final long DELETION_GRACE_SECONDS = 30 * 24 * 3600;

    /** Wrong input to a deletion call: BackendServer answers HTTP 500, as the app expects. */
    static class Refused extends RuntimeException {
        Refused(String what) {
            super(what, null, false, false);
        }

        @Override
        public void printStackTrace() {
            System.err.println("backend: refused " + getMessage());
        }
    }

    static void register(BackendServer server) {
        final Store store = server.store;
        final SecureRandom random = new SecureRandom();
        // users who signed in with a mailed password they have not changed yet
        final Set<String> resetUsers = new HashSet<>();
        // tokens of a phone recovery, which may set a password without the old one
        final Set<String> resetTokens = new HashSet<>();
        // deletion sid -> "<user_id> <code>"
        final Map<String, String> deletions = new HashMap<>();

        server.route("POST", "/user/login", request -> {
            String name = request.require("username");
            String password = request.require("password");
            String type = request.param("account_type") == null ? "" : request.param("account_type");
            if (!type.matches("|facebook|twitter")) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "account_type");
            }
            Store.User user = null;
            for (Store.User u : store.users.values()) {
                if (u.username.equals(name) && u.account_type.equals(type)) {
                    user = u;
                }
            }
            if (user == null && !type.isEmpty()) {
                user = store.addUser(name, password, "", "");
                user.account_type = type;
            }
            if (user == null) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "username");
            }
            if (type.isEmpty() && !user.password.equals(password)) {
                throw new BackendServer.ApiError(BackendServer.INVALID, "password");
            }
            JsonObject answer = session(store, user);
            answer.addProperty("account_expired_time", user.account_expired_time);
            answer.addProperty("reset_password", resetUsers.contains(user.user_id));
            return answer;
        });

        server.route("POST", "/user/register", request -> {
            String name = request.require("username");
            String password = request.require("password");
            if (!name.matches("[\\w.\\-@]{4,60}")) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "username");
            }
            if (!password.matches(PASSWORD)) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "password");
            }
            if (store.userByName(name) != null) {
                throw new BackendServer.ApiError(BackendServer.EXISTS, "username");
            }
            String email = request.param("email") == null ? "" : request.param("email");
            String phone = request.param("phone") == null ? "" : request.param("phone");
            String field = !email.isEmpty() ? "email" : "phone";
            String address = request.require(field);
            for (Store.User u : store.users.values()) {
                if (address.equalsIgnoreCase(field.equals("email") ? u.email : u.phone)) {
                    throw new BackendServer.ApiError(BackendServer.EXISTS, field);
                }
            }
            takeCode(store, address, request.param("vcode"), BackendServer.PARAM_ERROR);
            Store.User user = store.addUser(name, password, email, phone);
            user.lang = request.param("language") == null ? "" : request.param("language");
            JsonObject answer = session(store, user);
            answer.addProperty("account_expired_time", 0);
            return answer;
        });

        server.route("POST", "/user/email/confirm", request ->
                sendCode(store, random, request.require("email")));

        // With a token: a signed-in user's new number. With a user name: password recovery, so the
        // number must be that account's.
        server.route("POST", "/user/phone/confirm", request -> {
            String phone = request.require("phone");
            String name = request.param("username");
            if (request.param("access_token") != null) {
                store.auth(request);
            } else if (name != null) {
                Store.User user = store.userByName(name);
                if (user == null) {
                    throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "username");
                }
                if (!phone.equals(user.phone)) {
                    throw new BackendServer.ApiError(BackendServer.INVALID, "phone");
                }
            }
            return sendCode(store, random, phone);
        });

        // By e-mail: a new password is mailed. By phone: the code gives a token to set one.
        server.route("POST", "/user/password/reset", request -> {
            Store.User user = store.userByName(request.require("username"));
            String email = request.param("email");
            JsonObject answer = new JsonObject();
            if (email != null && !email.isEmpty()) {
                if (user == null || !email.equalsIgnoreCase(user.email)) {
                    throw new BackendServer.ApiError(BackendServer.INVALID, "email");
                }
                StringBuilder password = new StringBuilder();
                while (password.length() < 8) {
                    password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
                }
                user.password = password.toString();
                store.mailbox.put(user.email, user.password);
                resetUsers.add(user.user_id);
                return answer;
            }
            String phone = request.require("phone");
            if (user == null || !phone.equals(user.phone)) {
                throw new BackendServer.ApiError(BackendServer.INVALID, "phone");
            }
            takeCode(store, phone, request.param("vcode"), BackendServer.INVALID);
            String token = store.issueToken(user);
            resetTokens.add(token);
            answer.addProperty("access_token", token);
            answer.addProperty("expired", System.currentTimeMillis() / 1000 + 600);
            return answer;
        });

        server.route("POST", "/user/password/change", request -> {
            Store.User user = store.auth(request);
            String token = request.param("access_token");
            String password = request.param("new_password");
            if (password == null || !password.matches(PASSWORD)) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "new_password");
            }
            if (!resetTokens.remove(token) && !user.password.equals(request.param("old_password"))) {
                throw new BackendServer.ApiError(BackendServer.INVALID, "old_password");
            }
            user.password = password;
            resetUsers.remove(user.user_id);
            return null;
        });

        server.route("POST", "/user/verify", request -> {
            Store.User user = deletionUser(store, request);
            if (user == null) {
                return errorId(BackendServer.UNAUTHORIZED);
            }
            String email = request.param("email");
            boolean social = !user.account_type.isEmpty();
            if (email == null || !email.equalsIgnoreCase(user.email)
                    || (!social && !user.password.equals(request.param("password")))) {
                throw new Refused("e-mail or password");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            store.mailbox.put(user.email, code);
            String sid = store.newId("sid");
            deletions.put(sid, user.user_id + " " + code);
            JsonObject answer = errorId(0);
            answer.addProperty("sid", sid);
            return answer;
        });

        server.route("POST", "/user/delete", request -> {
            Store.User user = deletionUser(store, request);
            if (user == null) {
                return errorId(BackendServer.UNAUTHORIZED);
            }
            String expected = deletions.get(String.valueOf(request.param("sid")));
            if (!(user.user_id + " " + request.param("code")).equals(expected)
                    || !"confirm".equals(request.param("confirm"))) {
                throw new Refused("code");
            }
            deletions.remove(request.param("sid"));
            user.account_expired_time = System.currentTimeMillis() / 1000 + DELETION_GRACE_SECONDS;
            return errorId(0);
        });

        server.route("POST", "/user/reactivate", request -> {
            Store.User user = deletionUser(store, request);
            if (user == null) {
                return errorId(BackendServer.UNAUTHORIZED);
            }
            user.account_expired_time = 0;
            return errorId(0);
        });
    }

    private static JsonObject session(Store store, Store.User user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", user.user_id);
        answer.addProperty("access_token", store.issueToken(user));
        return answer;
    }

    private static JsonObject sendCode(Store store, SecureRandom random, String address) {
        store.mailbox.put(address, String.format("%06d", random.nextInt(1000000)));
        JsonObject answer = new JsonObject();
        answer.addProperty("expire", System.currentTimeMillis() / 1000 + 1800);
        return answer;
    }

    /** The code last sent to the address must be given; it is used up. */
    private static void takeCode(Store store, String address, String code, int error) throws BackendServer.ApiError {
        if (code == null || !code.equals(store.mailbox.get(address))) {
            throw new BackendServer.ApiError(error, "vcode");
        }
        store.mailbox.remove(address);
    }

    /** The deletion calls read errorId, not the envelope; null when the token is not known. */
    private static Store.User deletionUser(Store store, Request request) {
        try {
            return store.auth(request);
        } catch (BackendServer.ApiError e) {
            return null;
        }
    }

    private static JsonObject errorId(int id) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorId", id);
        return answer;
    }
}
