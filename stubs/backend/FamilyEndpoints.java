/*
 * Part of the backend stand-in (see BackendServer): a kid's contacts (family numbers).
 */
package backend;

class FamilyEndpoints {

    static void register(BackendServer server) {
    }
}
