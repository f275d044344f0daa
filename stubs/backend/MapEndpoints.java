/*
 * Part of the backend stand-in (see BackendServer): positions, history, status, statistics and safe zones.
 */
package backend;

class MapEndpoints {

    static void register(BackendServer server) {
    }
}
