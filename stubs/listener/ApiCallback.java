// Stand-in for Fast-Android-Networking's JSON-object request listener (no registry serves that library),
// under the name the code imports: a request's JSON object, or its error.
package listener;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface ApiCallback {
    void onResponse(JSONObject response);

    void onError(ANError error);
}
