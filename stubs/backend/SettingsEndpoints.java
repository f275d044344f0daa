/*
 * Part of the backend stand-in (see BackendServer): the account's settings and the settings pages.
 * A code the service "sends" by mail or SMS is kept in Store.mailbox under its address, where a
 * test reads it as a user reads the message.
 */
package backend;

import java.nio.charset.StandardCharsets;

class SettingsEndpoints {

    static void register(BackendServer server) {
        final Store store = server.store;

        server.route("POST", "/user/email/change", request -> {
            Store.User user = store.auth(request);
            String email = request.require("email");
            checkPasswordAndCode(store, user, request.param("password"), email, request.param("vcode"));
            notUsed(store, email, user, "email");
            user.email = email;
            store.mailbox.remove(email);
            return null;
        });

        server.route("POST", "/user/phone/change", request -> {
            Store.User user = store.auth(request);
            String phone = request.require("phone");
            checkPasswordAndCode(store, user, request.param("password"), phone, request.param("vcode"));
            notUsed(store, phone, user, "phone");
            user.phone = phone;
            store.mailbox.remove(phone);
            return null;
        });

        // The online user terms (UserTermsWebActivity); the language is in the URL's #fragment.
        server.route("GET", "/help/", request -> new BackendServer.Raw("text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>User terms</title></head><body>"
                        + "<h1>User terms</h1><p>Use the app only for watches and kids in your care, and keep "
                        + "your password to yourself. Positions may be late or inexact: in an emergency, call "
                        + "the local emergency number.</p></body></html>").getBytes(StandardCharsets.UTF_8)));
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
        if (code == null || !code.equals(store.mailbox.get(address))) {
            throw new BackendServer.ApiError(BackendServer.PARAM_ERROR, "vcode");
        }
    }
}
