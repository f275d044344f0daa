/*
 * Part of the backend stand-in (see BackendServer): watch firmware and the app store page.
 */
package backend;

class UpdateEndpoints {

    static void register(BackendServer server) {
    }
}
