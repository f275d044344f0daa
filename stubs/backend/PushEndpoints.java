/*
 * Part of the backend stand-in (see BackendServer): push tokens and notifications.
 */
package backend;

class PushEndpoints {

    static void register(BackendServer server) {
    }
}
