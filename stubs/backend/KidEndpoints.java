/*
 * Part of the backend stand-in (see BackendServer): kids, watches, kid profiles and invitations.
 */
package backend;

class KidEndpoints {

    static void register(BackendServer server) {
    }
}
