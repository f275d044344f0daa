/*
 * Part of the backend stand-in (see BackendServer): push tokens and notifications. The token
 * itself (/user/set_device) is in CoreEndpoints; the unread information that the polling
 * notifications fetch and then delete (/inform/unread, /inform/delete) is the message centre's
 * (MessageEndpoints).
 */
package backend;

class PushEndpoints {

    static void register(BackendServer server) {
    }
}
