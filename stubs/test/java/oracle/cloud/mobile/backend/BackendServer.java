// Stand-in for the mobile backend (the service itself cannot be had here): an in-memory HTTP
// server on 127.0.0.1 for the custom API and the binary batch endpoint, for tests and the example.
// Every answer is computed from what was stored.
package oracle.cloud.mobile.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchReader;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchWriter;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpResponse;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberInputStream;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

    public static final String CUSTOM = "/mobile/custom/";
    public static final String BATCH = "/mobile/platform/sync/binarybatch";
    private static final String RESOURCE_TYPE = "Oracle-Mobile-Sync-Resource-Type";

    /** A stored resource: its body, its content type and its version (the ETag). */
    public static class Item {
        public final byte[] body;
        public final String contentType;
        public final int version;

        Item(byte[] body, String contentType, int version) {
            this.body = body;
            this.contentType = contentType;
            this.version = version;
        }

        public boolean isObject() {
            return contentType.startsWith("application/json");
        }

        public String etag() {
            return "\"" + version + "\"";
        }
    }

    /** One answer: status, headers and body. */
    static class Answer {
        final int code;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        Answer(int code) {
            this.code = code;
        }
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored resource at a path such as /mobile/custom/api/things/1, or null. */
    public synchronized Item get(String path) {
        return items.get(path);
    }

    /** Stores a resource as if another client had written it. */
    public synchronized void put(String path, byte[] body, String contentType) {
        Item old = items.get(path);
        items.put(path, new Item(body, contentType, old == null ? 1 : old.version + 1));
    }

    public synchronized void remove(String path) {
        items.remove(path);
    }

    /** Every request line received so far, as "METHOD path", batch members included. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            // Keeps only the first value of a header sent more than once, where HTTP treats
            // repeated fields as one combined list.
            headers.put(header.getKey(), header.getValue().get(0));
        }
        byte[] body = readAll(exchange.getRequestBody());
        Answer answer;
        try {
            answer = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers, body);
        } catch (Exception e) {
            answer = new Answer(500);
            answer.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
        if (answer.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    synchronized Answer handle(String method, String path, Map<String, String> headers, byte[] body)
            throws Exception {
        requests.add(method + " " + path);
        if (path.equals(BATCH) && method.equals("POST")) {
            return batch(body);
        }
        if (!path.startsWith(CUSTOM)) {
            return new Answer(404);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Item item = items.get(path);
        switch (method) {
            case "GET":
                if (item != null) {
                    return answer(200, path, item);
                }
                if (!holdsItems(path) && holdsItems(path.substring(0, path.lastIndexOf('/')))) {
                    return new Answer(404); // an id missing under a collection that holds items
                }
                return collection(path);
            case "POST": {
                String location = path + "/" + nextId++;
                String contentType = headers.getOrDefault("Content-Type", "application/octet-stream");
                Item created = new Item(storedBody(body, contentType, location), contentType, 1);
                items.put(location, created);
                Answer answer = answer(201, location, created);
                answer.headers.put("Location", location);
                return answer;
            }
            case "PUT":
            case "PATCH": {
                if (item == null) {
                    return new Answer(404);
                }
                if (stale(headers, item)) {
                    return answer(412, path, item);
                }
                String contentType = headers.getOrDefault("Content-Type", item.contentType);
                byte[] newBody = body;
                if (method.equals("PATCH")) {
                    JSONObject merged = new JSONObject(new String(item.body, StandardCharsets.UTF_8));
                    JSONObject changes = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        merged.put(key, changes.get(key));
                    }
                    newBody = merged.toString().getBytes(StandardCharsets.UTF_8);
                }
                Item updated = new Item(storedBody(newBody, contentType, path), contentType, item.version + 1);
                items.put(path, updated);
                return answer(200, path, updated);
            }
            case "DELETE":
                if (item == null) {
                    return new Answer(404);
                }
                if (stale(headers, item)) {
                    return answer(412, path, item);
                }
                items.remove(path);
                return answer(200, path, item);
            default:
                // Answers 405 with no Allow header, unlike HTTP, which requires a 405 answer to
                // carry one.
                return new Answer(405);
        }
    }

    /** A stale If-Match fails; "*" or none passes. */
    private static boolean stale(Map<String, String> headers, Item item) {
        String ifMatch = headers.get("If-Match");
        // Compares the whole If-Match value with this item's single ETag. HTTP lets If-Match list
        // several ETags, but here such a list counts as stale even when it contains the current
        // one; only "*" or the exact value passes.
        return ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(item.etag());
    }

    /** A JSON object is stored with its id, the last segment of its location. */
    private static byte[] storedBody(byte[] body, String contentType, String location) throws Exception {
        if (!contentType.startsWith("application/json")) {
            return body;
        }
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        json.put("id", location.substring(location.lastIndexOf('/') + 1));
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Answer answer(int code, String path, Item item) {
        Answer answer = new Answer(code);
        answer.headers.put("Content-Type", item.contentType);
        answer.headers.put("ETag", item.etag());
        if (item.isObject()) {
            answer.headers.put(RESOURCE_TYPE, "object");
        }
        answer.body = item.body;
        return answer;
    }

    /** Whether any resource is stored directly under the path. */
    private boolean holdsItems(String path) {
        for (String uri : items.keySet()) {
            if (uri.startsWith(path + "/") && uri.indexOf('/', path.length() + 1) < 0) {
                return true;
            }
        }
        return false;
    }

    /** The objects stored directly under the path, in the order they were created. */
    private Answer collection(String path) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray etags = new JSONArray();
        JSONArray uris = new JSONArray();
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            String uri = entry.getKey();
            Item item = entry.getValue();
            if (item.isObject() && uri.startsWith(path + "/") && uri.indexOf('/', path.length() + 1) < 0) {
                list.put(new JSONObject(new String(item.body, StandardCharsets.UTF_8)));
                etags.put(item.etag());
                uris.put(uri);
            }
        }
        Answer answer = new Answer(200);
        answer.headers.put("Content-Type", "application/json");
        answer.headers.put(RESOURCE_TYPE, "collection");
        answer.body = new JSONObject().put("items", list).put("etags", etags).put("uris", uris)
                .toString().getBytes(StandardCharsets.UTF_8);
        return answer;
    }

    /** Each member is handled as if it had come alone; the answers go back in the same order. */
    private Answer batch(byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryBatchWriter writer = new BinaryBatchWriter(out);
        MemberInputStream in = new BinaryBatchReader(new ByteArrayInputStream(body)).next();
        while (true) {
            BinaryHttpRequest request;
            try {
                request = MemberInputStream.readHttpRequest(in);
            } catch (EOFException end) {
                break;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(request.getHeaders());
            byte[] requestBody = request.getBody() == null ? new byte[0] : request.getBody();
            Answer answer;
            try {
                answer = handle(request.getMethod(), new URI(request.getURL()).getPath(), headers, requestBody);
            } catch (Exception e) { // as a request that came alone: this member fails, not the batch
                answer = new Answer(500);
                answer.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            MemberOutputStream member = writer.next();
            MemberOutputStream.writeHttpResponse(member, new BinaryHttpResponse(answer.code,
                    answer.code < 300 ? "OK" : "Error", answer.headers, answer.body, "HTTP/1.1"));
            member.close();
        }
        Answer answer = new Answer(200);
        answer.headers.put("Content-Type", "application/octet-stream");
        answer.body = out.toByteArray();
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
