/*
 * Part of the backend stand-in (see BackendServer): voice messages and the message centre.
 */
package backend;

class MessageEndpoints {

    static void register(BackendServer server) {
    }
}
