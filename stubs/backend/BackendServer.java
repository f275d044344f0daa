/*
 * Stand-in for the watch service's REST backend (the real one is a remote service that also
 * commands the watches). A small working server on 127.0.0.1 that keeps users, kids, contacts,
 * settings, messages and files in memory and answers the JSON the app's ResponseBody classes
 * read: every answer is HTTP 200 with the envelope {error_id, error_field} beside its payload.
 * What only a watch reports (positions, battery, steps, firmware) comes from a JSON file given at
 * start (see Store.watch); with none it answers empty. Start it alone with
 * `java backend.BackendServer [port] [watch-data.json]`; tests start it in-process.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    /** One endpoint: returns the payload object (a JsonObject, a map or a bean) or throws ApiError. */
    public interface Handler {
        Object handle(Request request) throws ApiError;
    }

    /** An answer with the given error id (type/Constants), and the request field it is about. */
    public static class ApiError extends Exception {
        public final int id;
        public final String field;

        public ApiError(int id, String field) {
            super("error " + id + " " + field);
            this.id = id;
            this.field = field;
        }
    }

    public static final int PARAM_ERROR = 4;
    public static final int INVALID = 5;
    public static final int NOT_FOUND = 6;
    public static final int EXISTS = 7;
    public static final int UNAUTHORIZED = 10;
    public static final int FORBIDDEN = 11;

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    private HttpServer server;
    public final Store store;

    public BackendServer(JsonObject watchData) {
        store = new Store(this, watchData == null ? new JsonObject() : watchData);
        CoreEndpoints.register(this);
        UserEndpoints.register(this);
        KidEndpoints.register(this);
        FamilyEndpoints.register(this);
        MapEndpoints.register(this);
        MessageEndpoints.register(this);
        PushEndpoints.register(this);
        SettingsEndpoints.register(this);
        UpdateEndpoints.register(this);
    }

    /** Registers an endpoint, e.g. route("POST", "/user/login", handler). */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** Registers an endpoint for every path below a prefix, e.g. "GET", "/files/". */
    public void routePrefix(String method, String prefix, Handler handler) {
        prefixRoutes.put(method + " " + prefix, handler);
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port). */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The base URL the app is pointed at, e.g. http://127.0.0.1:8080 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, readAll(exchange.getRequestBody()));
            Handler handler = routes.get(request.method + " " + request.path);
            if (handler == null) {
                for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                    if ((request.method + " " + request.path).startsWith(e.getKey())) {
                        handler = e.getValue();
                    }
                }
            }
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no " + request.method + " " + request.path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object result;
            synchronized (store) {
                try {
                    result = handler.handle(request);
                } catch (ApiError error) {
                    JsonObject envelope = new JsonObject();
                    envelope.addProperty("error_id", error.id);
                    envelope.addProperty("error_field", error.field == null ? "" : error.field);
                    result = envelope;
                }
            }
            if (result instanceof Raw) {
                send(exchange, 200, ((Raw) result).contentType, ((Raw) result).bytes);
                return;
            }
            JsonObject json = result == null ? new JsonObject() : GSON.toJsonTree(result).getAsJsonObject();
            if (!json.has("error_id")) {
                json.addProperty("error_id", 0);
                json.addProperty("error_field", "");
            }
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A non-JSON answer: a file or a page. */
    public static class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        JsonObject watchData = args.length > 1
                ? GSON.fromJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), JsonObject.class)
                : null;
        BackendServer backend = new BackendServer(watchData).start(port);
        System.out.println("backend stand-in listening on " + backend.url());
    }
}
