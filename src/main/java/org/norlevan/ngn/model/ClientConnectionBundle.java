/*
 * Parses one JSON connection report and keeps a few network or media fields for later reading. The
 * constructor checks the top-level key and records the report kind in code: -1 when no known key
 * is present, 0 for an RTCReport, 1 for a MediaReport and 2 once an audio track is seen. Parse
 * failures are logged and swallowed, so every field left unset keeps its default.
 */
package org.norlevan.ngn.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.norlevan.ngn.utils.AppLog;

public class ClientConnectionBundle implements Serializable {

    public int getCode() {
        return code;
    }

    private int code = -1;

    public String getProtocol() {
        return protocol;
    }

    private String protocol;

    public String getCandidateType() {
        return candicateType;
    }

    private String candicateType;

    /**
     * Only media reports (code 1 or 2) yield a track id. The text from the last underscore onward
     * is dropped, so "cam1_audio" becomes "cam1", and an id without any underscore is returned
     * whole.
     */
    public String getTrackId() {
        if (code == 1 || code == 2) {
            // Strip the media suffix after the last underscore
            int separatorIndex = trackId.lastIndexOf("_");
            if (separatorIndex < 0) {
                return trackId;
            }
            String tmpTrackId = trackId.substring(0, separatorIndex);
            return tmpTrackId;
        }
        return "";
    }

    private String trackId = "";

    public String getCodecName() {
        return codecName;
    }

    private String codecName;

    public ClientConnectionBundle(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("RTCReport")) {
                code = 0;
                JSONArray rtcReportJsonArray = jsonObject.getJSONArray("RTCReport");
                // Only the first report entry is read. An empty array throws here, and the catch
                // then leaves code at 0 with protocol and candidate type still null.
                JSONObject reportObject = (JSONObject) rtcReportJsonArray.get(0);
                if (reportObject.has("LocalNetwork")) {
                    JSONObject localNetworkJsonObject = reportObject.getJSONObject("LocalNetwork");
                    protocol = localNetworkJsonObject.optString("protocol");
                    candicateType = localNetworkJsonObject.optString("candidateType");
                }
            } else if (jsonObject.has("MediaReport")) {
                code = 1;
                JSONArray mediaReportJsonArray = jsonObject.getJSONArray("MediaReport");
                // Each entry that carries a googTrackId overwrites the previous track id and
                // codec, so the last such entry wins. Once any of them contains "_audio", code
                // stays 2.
                for (int j = 0; j < mediaReportJsonArray.length(); j++) {
                    JSONObject innerObject = mediaReportJsonArray.getJSONObject(j);
                    if (innerObject.has("googTrackId")) {
                        trackId = innerObject.optString("googTrackId", "");
                        codecName = innerObject.optString("googCodecName", "");

                        if (trackId.contains("_audio")) {
                            code = 2;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.info("===>>> Invalid media info: " + data);
        }
    }

}
