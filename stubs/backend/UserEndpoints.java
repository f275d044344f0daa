/*
 * Part of the backend stand-in (see BackendServer): sign-in, registration, password recovery and account deletion.
 */
package backend;

class UserEndpoints {

    static void register(BackendServer server) {
    }
}
