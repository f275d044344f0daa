/*
 * Part of the backend stand-in (see BackendServer): one parsed request, with its query, JSON body
 * and multipart parts.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request {

    /** One part of a multipart body. */
    public static class Part {
        public String filename;
        public String contentType;
        public byte[] data;
    }

    public final String method;
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, Part> parts = new HashMap<>();
    public final JsonObject body;
    private final HttpExchange exchange;

    Request(HttpExchange exchange, byte[] raw) {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (!pair.isEmpty()) {
                    query.put(decode(pair), "");
                }
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject json = new JsonObject();
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (raw.length > 0) {
            JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) {
                json = parsed.getAsJsonObject();
            }
        }
        body = json;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parseMultipart(byte[] raw, String boundary) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String section : text.split("--" + boundary)) {
            int headerEnd = section.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = section.substring(0, headerEnd);
            String content = section.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.data = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name != null) {
                parts.put(name, part);
            }
        }
    }

    private static String attribute(String line, String key) {
        int at = line.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = line.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return line.substring(start, line.indexOf('"', start));
    }

    /** A field of the JSON body, else a query parameter, else null. */
    public String param(String name) {
        JsonElement e = body.get(name);
        if (e != null && !e.isJsonNull()) {
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return query.get(name);
    }

    /** A field that must be there and not empty (error 2, missing param). */
    public String require(String name) throws BackendServer.ApiError {
        String value = param(name);
        if (value == null || value.isEmpty()) {
            throw new BackendServer.ApiError(2, name);
        }
        return value;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }
}
