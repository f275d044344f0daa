/*
 * Part of the backend stand-in (see BackendServer): the account's settings and the settings pages.
 */
package backend;

class SettingsEndpoints {

    static void register(BackendServer server) {
    }
}
