/*
 * Part of the backend stand-in (see BackendServer): the account's settings and the settings pages.
 * A code the service "sends" by mail or SMS is kept in Store.sentCodes under its address, where a
 * test reads it as a user reads the message.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

class SettingsEndpoints {

    static void register(BackendServer server) {
        final Store store = server.store;

        server.route("POST", "/user/email/confirm", request -> sendCode(store, request.require("email")));

        // A code for a phone: with a token, for the signed-in user (e.g. a new number); with only
        // a user name, for that account's own number.
        server.route("POST", "/user/phone/confirm", request -> {
            String phone = request.require("phone");
            String username = request.param("username");
            if (request.param("access_token") != null) {
                store.auth(request);
            } else if (username != null && !username.isEmpty()) {
                Store.User user = store.userByName(username);
                if (user == null) {
                    throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "username");
                }
                if (!phone.equals(user.phone)) {
                    throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "phone");
                }
            }
            return sendCode(store, phone);
        });

        server.route("POST", "/user/email/change", request -> {
            Store.User user = store.auth(request);
            String email = request.require("email");
            checkPasswordAndCode(store, user, request.param("password"), email, request.param("vcode"));
            notUsed(store, email, user, "email");
            user.email = email;
            store.sentCodes.remove(email);
            return null;
        });

        server.route("POST", "/user/phone/change", request -> {
            Store.User user = store.auth(request);
            String phone = request.require("phone");
            checkPasswordAndCode(store, user, request.param("password"), phone, request.param("vcode"));
            notUsed(store, phone, user, "phone");
            user.phone = phone;
            store.sentCodes.remove(phone);
            return null;
        });

        server.route("POST", "/user/password/change", request -> {
            Store.User user = store.auth(request);
            if (!user.password.equals(request.param("old_password"))) {
                throw new BackendServer.ApiError(BackendServer.INVALID, "old_password");
            }
            String password = request.require("new_password");
            if (!password.matches("[a-zA-Z0-9]{8,16}")) {
                throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "new_password");
            }
            user.password = password;
            return null;
        });

        // The online user terms (UserTermsWebActivity); the language is in the URL's #fragment.
        server.route("GET", "/help/", request -> new BackendServer.Raw("text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>User terms</title></head><body>"
                        + "<h1>User terms</h1><p>Use the app only for watches and kids in your care, and keep "
                        + "your password to yourself. Positions may be late or inexact: in an emergency, call "
                        + "the local emergency number.</p></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    private static Object sendCode(Store store, String address) {
        store.sentCodes.put(address, String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
        java.util.Map<String, Object> answer = new java.util.HashMap<>();
        answer.put("expire", System.currentTimeMillis() / 1000 + 30 * 60);
        return answer;
    }

    /** Error 7 on the field when an account other than `self` has this e-mail address or phone. */
    private static void notUsed(Store store, String address, Store.User self, String field) throws BackendServer.ApiError {
        for (Store.User user : store.users.values()) {
            if (user != self && address.equals("email".equals(field) ? user.email : user.phone)) {
                throw new BackendServer.ApiError(BackendServer.EXISTS, field);
            }
        }
    }

    /** Error 5 "password" for a wrong password, then 4 "vcode" unless the code sent to the address. */
    private static void checkPasswordAndCode(Store store, Store.User user, String password, String address, String code)
            throws BackendServer.ApiError {
        if (!user.password.equals(password)) {
            throw new BackendServer.ApiError(BackendServer.INVALID, "password");
        }
        if (code == null || !code.equals(store.sentCodes.get(address))) {
            throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "vcode");
        }
    }
}
