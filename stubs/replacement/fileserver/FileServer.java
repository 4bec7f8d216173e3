// Small working replacement of the customer's document server (the login reply's system_ext "fileserver"; the
// real one can't be had), on this machine's loopback: POST /auth/login (form username, password) answers
// status 201 with a bearer access token, or 401; with that token GET /data/all lists every document,
// GET /data/<memo id> the documents of one memo, and GET /data/download/<id> sends a document's bytes.
package replacement.fileserver;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public final class FileServer extends NanoHTTPD implements Closeable {
    static final class Document {
        final String id, name, mimeType, memo, owner;
        final byte[] data;

        Document(String id, String name, String mimeType, String memo, String owner, byte[] data) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.memo = memo;
            this.owner = owner;
            this.data = data;
        }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Document> documents = new LinkedHashMap<>();

    public FileServer(int port) throws IOException {
        super("127.0.0.1", port);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public synchronized void addUser(String username, String password) {
        passwords.put(username, password);
    }

    public synchronized void addDocument(String id, String name, String mimeType, String memo, String owner, byte[] data) {
        documents.put(id, new Document(id, name, mimeType, memo, owner, data));
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.equals("/auth/login") && session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
                String user = session.getParms().get("username");
                if (user == null || !session.getParms().get("password").equals(passwords.get(user))) {
                    return json(new JSONObject().put("status", 401).put("message", "Wrong username or password").toString());
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return json(new JSONObject().put("status", 201).put("access_token", token).toString());
            }
            String authorization = session.getHeaders().get("authorization");
            if (authorization == null || !tokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"message\":\"Unauthorized\"}");
            }
            if (uri.startsWith("/data/download/")) {
                Document document = documents.get(uri.substring("/data/download/".length()));
                if (document == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                return newFixedLengthResponse(Response.Status.OK, document.mimeType, new ByteArrayInputStream(document.data), document.data.length);
            }
            if (uri.startsWith("/data/")) {
                String memo = uri.substring("/data/".length());
                JSONArray list = new JSONArray();
                for (Document document : documents.values()) {
                    if (memo.equals("all") || memo.equals(document.memo)) list.put(describe(document));
                }
                return json(list.toString());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject describe(Document document) throws JSONException {
        return new JSONObject().put("_id", document.id).put("name", document.name).put("path", "/" + document.memo + "/" + document.name)
                .put("mimeType", document.mimeType).put("size", document.data.length).put("isDeleted", false)
                .put("createdBy", document.owner).put("createdAt", "2024-10-22T08:00:00Z").put("updatedAt", "2024-10-22T08:00:00Z")
                .put("editors", new JSONArray().put(document.owner)).put("viewers", new JSONArray());
    }

    private Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }
}
