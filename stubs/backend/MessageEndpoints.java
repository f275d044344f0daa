/*
 * Part of the backend stand-in (see BackendServer): voice messages and the message centre.
 * Voices come from the parents (/message/send, a file kept by /file/upload) and from the watch;
 * the watch's voices and the notices about it (informs) are what the watch reports: the
 * "voices" [{voice_id, time, duration, file}] and "informs" [{inform_id, type, title, text, time}]
 * of its entry in the start file (Store.watch), taken in once each. A voice sent "just to the kid"
 * (broadcast false) is seen by its sender only; read and removed marks are per user. Pages hold
 * PAGE messages and run newest first; page_first_id asks for what came after that message,
 * page_last_id for what came before it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessageEndpoints {

    static final int PAGE = 10;

    static class Timed {
        long time;
    }

    static class Voice extends Timed {
        String voice_id, user_id = "", file = "";
        int duration;
        boolean from_kid, broadcast;
        final Set<String> readBy = new HashSet<>(), removedBy = new HashSet<>();
    }

    static class Inform extends Timed {
        String inform_id, kid, type, title, text;
        boolean unread = true;
        transient boolean deleted;
    }

    static void register(final BackendServer server) {
        final Store store = server.store;
        // By kid id, oldest first; removed voices and deleted informs stay as page anchors.
        final Map<String, List<Voice>> voices = new HashMap<>();
        final Map<String, List<Inform>> informs = new HashMap<>();
        final Set<String> taken = new HashSet<>();

        class Data {
            /** The kid's messages, with what its watch reported since the last call taken in. */
            List<Voice> voices(Store.Kid kid) {
                List<Voice> list = voices.computeIfAbsent(kid.kid_id, k -> new ArrayList<>());
                JsonArray reported = store.watch(kid.watch_imei).getAsJsonArray("voices");
                for (JsonElement e : reported == null ? new JsonArray() : reported) {
                    Voice v = BackendServer.GSON.fromJson(e, Voice.class);
                    if (taken.add(kid.kid_id + " voice " + v.voice_id)) {
                        v.from_kid = true;
                        v.broadcast = true;
                        add(list, v);
                    }
                }
                return list;
            }

            List<Inform> informs(Store.Kid kid) {
                List<Inform> list = informs.computeIfAbsent(kid.kid_id, k -> new ArrayList<>());
                JsonArray reported = store.watch(kid.watch_imei).getAsJsonArray("informs");
                for (JsonElement e : reported == null ? new JsonArray() : reported) {
                    Inform i = BackendServer.GSON.fromJson(e, Inform.class);
                    if (taken.add(kid.kid_id + " inform " + i.inform_id)) {
                        i.kid = kid.kid_id;
                        add(list, i);
                    }
                }
                return list;
            }

            <T extends Timed> void add(List<T> list, T v) {
                int at = list.size();
                while (at > 0 && list.get(at - 1).time > v.time) {
                    at--;
                }
                list.add(at, v);
            }

            boolean visible(Voice v, Store.User user) {
                return !v.removedBy.contains(user.user_id)
                        && (v.from_kid || v.broadcast || v.user_id.equals(user.user_id));
            }

            boolean unread(Voice v, Store.User user) {
                return !v.user_id.equals(user.user_id) && !v.readBy.contains(user.user_id);
            }

            /**
             * Up to PAGE positions of shown items (ids: all items, oldest first), newest first:
             * right after the page_first_id, right before the page_last_id, else the newest.
             */
            List<Integer> page(Request request, List<String> ids, List<Boolean> shown) throws BackendServer.ApiError {
                int after = anchor(ids, request.param("page_first_id"), "page_first_id");
                int before = anchor(ids, request.param("page_last_id"), "page_last_id");
                List<Integer> page = new ArrayList<>();
                if (after >= 0) {
                    for (int i = after + 1; i < shown.size() && page.size() < PAGE; i++) {
                        if (shown.get(i)) {
                            page.add(0, i);
                        }
                    }
                } else {
                    for (int i = (before >= 0 ? before : shown.size()) - 1; i >= 0 && page.size() < PAGE; i--) {
                        if (shown.get(i)) {
                            page.add(i);
                        }
                    }
                }
                return page;
            }

            /** The position of an anchor id, -1 for none, error 6 when unknown. */
            int anchor(List<String> ids, String id, String field) throws BackendServer.ApiError {
                if (id == null || id.isEmpty()) {
                    return -1;
                }
                if (!ids.contains(id)) {
                    throw new BackendServer.ApiError(BackendServer.NOT_FOUND, field);
                }
                return ids.indexOf(id);
            }

            Voice voice(Store.User user, String voiceId) throws BackendServer.ApiError {
                for (Store.Kid kid : store.kids.values()) {
                    if (store.contactOf(kid, user.user_id) != null) {
                        for (Voice v : voices(kid)) {
                            if (v.voice_id.equals(voiceId) && visible(v, user)) {
                                return v;
                            }
                        }
                    }
                }
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "voice_id");
            }

            Inform inform(Store.User user, String informId) throws BackendServer.ApiError {
                for (Store.Kid kid : store.kids.values()) {
                    if (store.contactOf(kid, user.user_id) != null) {
                        for (Inform i : informs(kid)) {
                            if (i.inform_id.equals(informId) && !i.deleted) {
                                return i;
                            }
                        }
                    }
                }
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "inform_id");
            }

            JsonObject json(Inform i) {
                return BackendServer.GSON.toJsonTree(i).getAsJsonObject();
            }
        }
        final Data data = new Data();

        server.route("GET", "/message/voices", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.kidOf(user, request.require("kid_id"));
            List<Voice> list = data.voices(kid);
            List<String> ids = new ArrayList<>();
            List<Boolean> shown = new ArrayList<>();
            for (Voice v : list) {
                ids.add(v.voice_id);
                shown.add(data.visible(v, user));
            }
            List<Integer> page = data.page(request, ids, shown);
            JsonArray rows = new JsonArray();
            for (int at : page) {
                Voice v = list.get(at);
                JsonObject row = new JsonObject();
                row.addProperty("voice_id", v.voice_id);
                row.addProperty("user_id", v.user_id);
                row.addProperty("time", v.time);
                row.addProperty("duration", v.duration);
                row.addProperty("voice", store.fileUrl(v.file));
                row.addProperty("unread", data.unread(v, user));
                row.addProperty("from_kid", v.from_kid);
                rows.add(row);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("kid_id", kid.kid_id);
            answer.addProperty("page_first_id", page.isEmpty() ? "" : list.get(page.get(0)).voice_id);
            answer.addProperty("page_last_id", page.isEmpty() ? "" : list.get(page.get(page.size() - 1)).voice_id);
            answer.add("voices", rows);
            return answer;
        });

        server.route("POST", "/message/send", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.kidOf(user, request.require("kid_id"));
            Voice v = new Voice();
            v.file = request.require("voice");
            if (!store.files.containsKey(v.file)) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "voice");
            }
            v.voice_id = store.newId("v");
            v.user_id = user.user_id;
            v.time = System.currentTimeMillis() / 1000;
            v.duration = request.body.has("duration") ? request.body.get("duration").getAsInt() : 0;
            v.broadcast = "true".equals(request.param("broadcast"));
            data.add(data.voices(kid), v);
            JsonObject answer = new JsonObject();
            answer.addProperty("voice_id", v.voice_id);
            answer.addProperty("time", v.time);
            return answer;
        });

        server.route("POST", "/message/read", request -> {
            Store.User user = store.auth(request);
            Voice v = data.voice(user, request.require("voice_id"));
            if ("false".equals(request.param("read"))) {
                v.readBy.remove(user.user_id);
            } else {
                v.readBy.add(user.user_id);
            }
            return null;
        });

        server.route("GET", "/message/unread", request -> {
            Store.User user = store.auth(request);
            int unread = 0;
            for (Voice v : data.voices(store.kidOf(user, request.require("kid_id")))) {
                if (data.visible(v, user) && data.unread(v, user)) {
                    unread++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("unread", unread);
            return answer;
        });

        // An empty list removes all the kid's voices the user sees; else each id must be one.
        server.route("POST", "/message/remove", request -> {
            Store.User user = store.auth(request);
            List<Voice> list = data.voices(store.kidOf(user, request.require("kid_id")));
            JsonElement ids = request.body.get("voices");
            if (ids == null || !ids.isJsonArray()) {
                throw new BackendServer.ApiError(2, "voices");
            }
            List<Voice> removed = new ArrayList<>();
            for (Voice v : list) {
                if (data.visible(v, user) && (ids.getAsJsonArray().size() == 0
                        || ids.getAsJsonArray().contains(BackendServer.GSON.toJsonTree(v.voice_id)))) {
                    removed.add(v);
                }
            }
            if (ids.getAsJsonArray().size() > removed.size()) {
                throw new BackendServer.ApiError(BackendServer.NOT_FOUND, "voices");
            }
            for (Voice v : removed) {
                v.removedBy.add(user.user_id);
            }
            return null;
        });

        server.route("GET", "/inform/list", request -> {
            Store.User user = store.auth(request);
            Store.Kid kid = store.kidOf(user, request.require("kid_id"));
            List<Inform> list = data.informs(kid);
            List<String> ids = new ArrayList<>();
            List<Boolean> shown = new ArrayList<>();
            for (Inform i : list) {
                ids.add(i.inform_id);
                shown.add(!i.deleted);
            }
            List<Integer> page = data.page(request, ids, shown);
            JsonArray rows = new JsonArray();
            for (int at : page) {
                rows.add(data.json(list.get(at)));
            }
            JsonObject answer = new JsonObject();
            answer.add("informs", rows);
            answer.addProperty("page_first_id", page.isEmpty() ? "" : list.get(page.get(0)).inform_id);
            answer.addProperty("page_last_id", page.isEmpty() ? "" : list.get(page.get(page.size() - 1)).inform_id);
            return answer;
        });

        // Also the push area's poll: the unread count and the unread informs, newest first.
        server.route("GET", "/inform/unread", request -> {
            Store.User user = store.auth(request);
            JsonArray rows = new JsonArray();
            for (Inform i : data.informs(store.kidOf(user, request.require("kid_id")))) {
                if (i.unread && !i.deleted) {
                    rows.add(data.json(i));
                }
            }
            JsonArray newestFirst = new JsonArray();
            for (int i = rows.size() - 1; i >= 0; i--) {
                newestFirst.add(rows.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("unread", rows.size());
            answer.add("informs", newestFirst);
            return answer;
        });

        server.route("POST", "/inform/read", request -> {
            Store.User user = store.auth(request);
            data.inform(user, request.require("inform_id")).unread = "false".equals(request.param("read"));
            return null;
        });

        server.route("POST", "/inform/delete", request -> {
            Store.User user = store.auth(request);
            data.inform(user, request.require("inform_id")).deleted = true;
            return null;
        });
    }
}
