// Small working replacement of the web service's audio-latency routes (the real server can't be had), on this
// machine's loopback: devices report the echo tails their calls measured (POST /AndroidLatency/postService.php,
// form field "value": the rows as app.renvirix.RenviRixReporter builds them), and a device asks for the echo
// tails known for its name and Android version (GET /AndroidLatency/getService.php?name=&model=), answered
// "Found: " and the rows as a JSON array, or "Not found".
package replacement.latency;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public final class LatencyServer extends NanoHTTPD implements Closeable {
    /** Device name and Android version → its rows: AudioMode, SampleRate, SpeakerCondition, renviRix. */
    private final Map<String, List<JSONObject>> devices = new HashMap<>();

    public LatencyServer(int port) throws IOException {
        super("127.0.0.1", port);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Records a measured echo tail; a later one for the same mode, rate and speaker replaces it. */
    public synchronized void report(String name, String version, int audioMode, int sampleRate, int speaker, int echoTail)
            throws JSONException {
        List<JSONObject> rows = devices.computeIfAbsent(name + "\n" + version, k -> new ArrayList<>());
        rows.removeIf(row -> row.optInt("AudioMode") == audioMode && row.optInt("SampleRate") == sampleRate
                && row.optInt("SpeakerCondition") == speaker);
        rows.add(new JSONObject().put("AudioMode", audioMode).put("SampleRate", sampleRate)
                .put("SpeakerCondition", speaker).put("renviRix", echoTail));
    }

    public synchronized List<JSONObject> rows(String name, String version) {
        return new ArrayList<>(devices.getOrDefault(name + "\n" + version, new ArrayList<>()));
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getUri().equals("/AndroidLatency/getService.php")) {
                List<JSONObject> rows = rows(session.getParms().get("name"), session.getParms().get("model"));
                return text(rows.isEmpty() ? "Not found" : "Found: " + new JSONArray(rows));
            }
            if (session.getUri().equals("/AndroidLatency/postService.php") && session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
                JSONObject value = new JSONObject(session.getParms().get("value"));
                for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                    JSONObject row = value.getJSONObject(keys.next());
                    report(row.getString("name"), row.getString("version"), row.getInt("audioMode"),
                            row.getInt("playbackRate"), row.getInt("speakerCondition"), row.getInt("echoTail"));
                }
                return text("Sucessfull");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        } catch (IOException | ResponseException | JSONException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, body);
    }
}
