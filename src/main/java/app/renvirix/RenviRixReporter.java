/*
 * Keeps per-row audio values in the "renvirix" shared preferences and exchanges device data with
 * an HTTP service through a background task. restoreAndFetch loads the saved rows back into
 * MediaSessionMgr, then sends a GET carrying the device name and OS version. saveAndReport
 * rewrites the saved rows from MediaSessionMgr and, when at least one row has a positive playback
 * rate, POSTs those rows as one JSON object. RenviRixTask runs each request on the thread-pool
 * executor and then either parses a "Found: " reply into values handed to MediaSessionMgr or logs
 * the reply. The keys that saveAndReport writes are the ones that restoreAndFetch reads.
 */
package app.renvirix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.HttpUtil;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class RenviRixReporter {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static RenviRixReporter INSTANCE = new RenviRixReporter();
    private static String logTag = "TAGTA";


    static String getLogTag() {
        return logTag;
    }

    /**
     * Builds a new WebRtcAudioManager on each call and returns its output buffer size.
     */
    private static int  getOutputBufferSize() {
        WebRtcAudioManager webRtcAudioManager = new WebRtcAudioManager();
        return webRtcAudioManager.GetOutputBufferSize();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static int getDeviceSampleRate() {
        WebRtcAudioManager webRtcAudioManager = new WebRtcAudioManager();
        return webRtcAudioManager.GetDeviceSampleRate();
    }

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " " + Build.VERSION.INCREMENTAL;
    }

    public static RenviRixReporter getInstance() {
        return INSTANCE;
    }

    public void restoreAndFetch() {
        SharedPreferences sharedPref = NgnApplication.getContext().getSharedPreferences("renvirix", Context.MODE_PRIVATE);
        int num = sharedPref.getInt("num_elements", -1);
        // A missing count key yields -1 and skips the restore, while a stored 0 still reaches
        // MediaSessionMgr.z with no rows after it.
        if (num >= 0) {
            MediaSessionMgr.z(num);
            for (int i = 0; i < num; i++) {
                int playbackRate = sharedPref.getInt("playback_rate_" + i, -1);
                int speaker = sharedPref.getInt("speaker_" + i, -1);
                // Each field has its own default when a key is missing, -1000 for renvirix and -1
                // for the others.
                int renvirix = sharedPref.getInt("renvirix_" + i, -1000);
                MediaSessionMgr.w(i, playbackRate, speaker, renvirix);
            }
        }

        String info = "name=" + RenviRixReporter.getDeviceName() + "&model=" + RenviRixReporter.getOsVersion();
        // Only spaces are replaced, so "A B" becomes "A%20B"; other characters are left as they
        // are.
        info = info.replaceAll(" ", "%20");
        // The false flag makes the task issue a GET with this query appended to the service path.
        new RenviRixTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
    }

    public void saveAndReport() {
        SharedPreferences sharedPref = NgnApplication.getContext().getSharedPreferences("renvirix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clearing first removes keys for rows beyond the new count, so entries from a longer
        // earlier save do not linger.
        editor.clear();

        int num = MediaSessionMgr.q();
        for (int i = 0; i < num; i++) {
            int playbackRate = MediaSessionMgr.l(i);
            int speaker = MediaSessionMgr.m(i);
            int renvirix = MediaSessionMgr.k(i);
            editor.putInt("playback_rate_" + i, playbackRate);
            editor.putInt("speaker_" + i, speaker);
            editor.putInt("renvirix_" + i, renvirix);
        }
        editor.putInt("num_elements", num);
        // commit writes synchronously on the calling thread before the report is built.
        editor.commit();

        int rowDataPos = MediaSessionMgr.r();
        if (rowDataPos > 0) {
            // Creating payload
            int bufferSize = getOutputBufferSize();
            int samplerate = getDeviceSampleRate();
            String payload = "{";
            boolean hasData = false;
            for (int i = 0; i < rowDataPos; i++) {
                int playbackRate = MediaSessionMgr.o(i);
                int speakerCondition = MediaSessionMgr.p(i);
                // Fixed at 1, the only audio mode that handleResult accepts from the service.
                int audioMode = 1;
                int renviRix = MediaSessionMgr.n(i);
                // Rows with a non-positive rate are logged and skipped but still use their index i
                // as the JSON key, so the keys can have gaps.
                if (playbackRate <= 0) {
                    Log.e(getLogTag(), "The echo tail value is invalid playbackRate " + playbackRate );
                } else {
                    hasData = true;
                    payload += "\"" + i + "\":" + "{\"name\":\"" + getDeviceName() + "\",\"version\":\"" + getOsVersion() +
                            "\",\"echoTail\":" + renviRix +
                            ",\"playbackRate\":" + playbackRate +
                            ",\"deviceBuffersize\":" + bufferSize +
                            ",\"deviceSamplerate\":" + samplerate +
                            ",\"audioMode\":" + audioMode +
                            ",\"speakerCondition\":" + speakerCondition + "}";
                    // With three rows where row 2 is skipped, rows 0 and 1 each get a comma, and
                    // the trim below removes the one left at the end.
                    if (i != rowDataPos - 1)
                        payload += ",";
                }
            }
            // Drop a trailing separator left when the last rows were skipped
            if (payload.endsWith(","))
                payload = payload.substring(0, payload.length() - 1);
            payload += "}";

            // If every row was skipped, the payload is "{}" and nothing is sent.
            if (hasData) {
                // The upload task gets the form key "value" with the JSON text as its value.
                new RenviRixTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "value", payload);

            }
        }
    }

    /**
     * The result is the raw response body, or null when the POST throws.
     */
    private static class RenviRixTask extends AsyncTask<String, Object, String> {
        boolean isUpload;

        public RenviRixTask(boolean isUpload) {
            this.isUpload = isUpload;
        }

        @Override
        protected String doInBackground(String... voids) {
            return executeRequest(voids);
        }

        protected String executeRequest(final String... params) {
            if (isUpload) {
                HttpUtil.PostBuilder postBuilder = new HttpUtil.PostBuilder("/AndroidLatency/postService.php?");
                // Expects exactly a key at index 0 and its value at index 1.
                postBuilder.put(params[0], params[1]);
                try {
                    return HttpUtil.post(postBuilder);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                String info = params[0];
                String url = "/AndroidLatency/getService.php?" + info;
                HttpUtil.UrlBuilder urlBuilder = new HttpUtil.UrlBuilder(url);
                return HttpUtil.get(urlBuilder);
            }
        }

        @Override
        protected void onPostExecute(String jsonResp) {
            // Because AsyncTask calls onPostExecute on the main thread, handleResult runs there.
            handleResult(jsonResp);
        }

        protected void handleResult(final String jsonResp) {
            // An empty or null reply, including a failed POST, is ignored.
            if (TextUtils.isEmpty(jsonResp)) {
                return;
            }

            if (jsonResp.contains("Found: ")) {
                // Drops the seven characters of "Found: ", leaving the JSON array text.
                String sub = jsonResp.substring(7);
                try {
                    JSONArray arr = new JSONArray(sub);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        int audioMode = obj.getInt("AudioMode");
                        // Entries whose AudioMode is not 1 are skipped.
                        if (audioMode != 1)
                            continue;
                        int renviRix = obj.getInt("renviRix");
                        int sampleRated = obj.getInt("SampleRate");
                        int speakerCondition = obj.getInt("SpeakerCondition");
                        // A missing key throws JSONException and ends the loop, but entries
                        // already passed to MediaSessionMgr stay applied.
                        MediaSessionMgr.x(sampleRated, speakerCondition, renviRix);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (jsonResp.contains("Sucessfull")){
                Log.i(getLogTag(), "JohnDoe: Upload successfully");
            }
            else {
                // Any other reply is logged along with whether the task was an upload.
                Log.i(getLogTag(), "RenviRix(" + isUpload + ") result = " + jsonResp);
            }
        }
    }
}
