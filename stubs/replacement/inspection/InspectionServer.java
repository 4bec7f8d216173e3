// Small working replacement of the XPERT inspection server (the login reply's xpert_work_server; the real one
// can't be had), on this machine's loopback. It holds inspection tasks, each of a category and an organisation
// and assigned to a user, and serves what the app and its inspection web app call: GET /api.php?secret=&get=my|all
// (the user's own tasks or all of them), POST /api.php with the JSON {"x":"csiTaskList","secret"} (the tasks
// grouped by category and organisation, for the CSI build), POST /upload.php (the web app's photo and report
// uploads, through the app's FaceProNative.uploadFiles), and the web app itself: /index.html, and its offline
// pack /xpwk-pack.zip with its checksum /xpwk-pack.md5. Its secrets are the app server's access tokens: a secret
// that no signed-in user holds gets c 401.
package replacement.inspection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public final class InspectionServer extends NanoHTTPD implements Closeable {
    /** The web app: it keeps its answers through the app's store and uploads them with the photos taken. */
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Inspection</title></head><body>\n"
            + "<h1 id=\"task\"></h1><textarea id=\"notes\"></textarea>\n"
            + "<button onclick=\"FaceProNative.takePhoto()\">Photo</button><button onclick=\"send()\">Upload</button>\n"
            + "<script>\nvar q = new URLSearchParams(location.search), key = 'task-' + q.get('task'), files = [];\n"
            + "document.getElementById('task').textContent = q.get('task');\n"
            + "document.getElementById('notes').value = FaceProNative.loadData(key) || '';\n"
            + "function setPhotoData3(json) { var p = JSON.parse(json).path; files.push({path: p, name: p.split('/').pop()}); }\n"
            + "function send() {\n FaceProNative.saveData(key, document.getElementById('notes').value);\n"
            + " FaceProNative.uploadFiles(q.get('server').replace('api.php', 'upload.php'), JSON.stringify({task: q.get('task'),"
            + " token: q.get('token'), notes: document.getElementById('notes').value, filenum: files.length, files: files}));\n}\n"
            + "function setUploadFinished() { document.body.className = 'done'; files = []; }\n"
            + "function setUploadFailed() { document.body.className = 'failed'; }\nFaceProNative.contentLoad();\n"
            + "</script></body></html>\n";

    static final class Task {
        final String category, org, id, name, assignee;
        final int orgId;
        int progress;
        final long time = System.currentTimeMillis() / 1000, version = 1;

        Task(String category, int orgId, String org, String id, String name, String assignee) {
            this.category = category;
            this.orgId = orgId;
            this.org = org;
            this.id = id;
            this.name = name;
            this.assignee = assignee;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    /** Access token → the user signed in with it (null: nobody). */
    private Function<String, String> users = token -> null;
    /** Uploads received: each one's form fields, and the file names under "files". */
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private final byte[] pack;

    public InspectionServer(int port) throws IOException {
        super("127.0.0.1", port);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("xpwk-pack/index.html"));
            out.write(PAGE.getBytes(StandardCharsets.UTF_8));
        }
        pack = zip.toByteArray();
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Takes the access tokens of the server that signs the users in (token → user name). */
    public synchronized void trust(Function<String, String> signedInUser) {
        users = signedInUser;
    }

    public synchronized void addTask(String category, int orgId, String org, String id, String name, String assignee) {
        tasks.add(new Task(category, orgId, org, id, name, assignee));
    }

    public synchronized List<Map<String, String>> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            switch (session.getUri()) {
                case "/index.html":
                    return newFixedLengthResponse(Response.Status.OK, "text/html", PAGE);
                case "/xpwk-pack.zip":
                    return newFixedLengthResponse(Response.Status.OK, "application/zip", new java.io.ByteArrayInputStream(pack), pack.length);
                case "/xpwk-pack.md5":
                    return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, md5(pack));
                case "/api.php":
                    return json(session.getMethod() == Method.POST ? taskList(new JSONObject(files.get("postData")))
                            : tasks(session.getParms().get("secret"), session.getParms().get("get")));
                case "/upload.php":
                    return json(upload(session.getParms(), files));
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    private static JSONObject refused() throws JSONException {
        return new JSONObject().put("c", 401).put("i", "Invalid secret");
    }

    /** get=my: the tasks assigned to the token's user; get=all: every task. */
    private synchronized JSONObject tasks(String secret, String which) throws JSONException {
        String user = users.apply(secret);
        if (user == null) return refused();
        JSONArray list = new JSONArray();
        for (Task task : tasks) {
            if ("all".equals(which) || user.equals(task.assignee)) {
                list.put(new JSONObject().put("task", task.id).put("code", "").put("name", task.name).put("time", task.time));
            }
        }
        return new JSONObject().put("c", 0).put("d", list);
    }

    /** csiTaskList: every task, by category and then organisation, in the order they were added. */
    private synchronized JSONObject taskList(JSONObject request) throws JSONException {
        if (!"csiTaskList".equals(request.optString("x"))) return new JSONObject().put("c", 400).put("i", "Unknown request");
        if (users.apply(request.optString("secret")) == null) return refused();
        Map<String, Map<Integer, JSONObject>> categories = new LinkedHashMap<>();
        for (Task task : tasks) {
            Map<Integer, JSONObject> orgs = categories.computeIfAbsent(task.category, c -> new LinkedHashMap<>());
            JSONObject org = orgs.get(task.orgId);
            if (org == null) {
                orgs.put(task.orgId, org = new JSONObject().put("id", task.orgId).put("name", task.org).put("total", 0).put("task", new JSONArray()));
            }
            org.getJSONArray("task").put(new JSONObject().put("recid", tasks.indexOf(task) + 1).put("name", task.name)
                    .put("task", task.id).put("progress", task.progress).put("time", task.time).put("ver", task.version));
            org.put("total", org.getInt("total") + 1);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Map<Integer, JSONObject>> category : categories.entrySet()) {
            data.put(new JSONObject().put("category", category.getKey()).put("org", new JSONArray(category.getValue().values())));
        }
        return new JSONObject().put("c", 0).put("data", data);
    }

    /** Keeps the upload's form fields and the names of its files; the token must be a signed-in user's. */
    private synchronized JSONObject upload(Map<String, String> fields, Map<String, String> files) throws IOException, JSONException {
        if (users.apply(fields.get("token")) == null) return new JSONObject().put("code", 401);
        Map<String, String> upload = new HashMap<>(fields);
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, String> file : files.entrySet()) {
            if (file.getKey().equals("postData")) continue;
            names.append(names.length() > 0 ? "," : "").append(fields.getOrDefault("name" + file.getKey().substring(4), file.getKey()))
                    .append(':').append(Files.size(Paths.get(file.getValue())));
        }
        upload.put("files", names.toString());
        uploads.add(upload);
        return new JSONObject().put("code", 0);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
