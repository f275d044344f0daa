/*
 * Part of the backend stand-in (see BackendServer): push tokens and notifications. The token
 * itself (/user/set_device) is in CoreEndpoints. Here: the unread information that the polling
 * notifications fetch and then delete; it comes from Store.User.informs (what the service raises
 * for a user about a kid).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;

class PushEndpoints {

    static void register(final BackendServer server) {
        final Store store = server.store;

        // The user's unread information about one of their kids, oldest first.
        server.route("GET", "/inform/unread", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.kidOf(user, request.require("kid_id"));
            JsonArray informs = new JsonArray();
            for (Store.Inform inform : user.informs) {
                if (inform.unread && kid.kid_id.equals(inform.kid)) {
                    informs.add(BackendServer.GSON.toJsonTree(inform));
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("unread", informs.size());
            answer.add("informs", informs);
            return answer;
        });

        server.route("POST", "/inform/delete", request -> {
            Store.User user = store.auth(request);
            String id = request.require("inform_id");
            for (Iterator<Store.Inform> it = user.informs.iterator(); it.hasNext(); ) {
                if (it.next().inform_id.equals(id)) {
                    it.remove();
                    return null;
                }
            }
            throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "inform_id");
        });
    }
}
