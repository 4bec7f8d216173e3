// Stand-in for Fast-Android-Networking's JSON-array request listener (no registry serves that library),
// under the name the code imports: a request's JSON array, or its error.
package callbacks;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

public interface JsonArrayListener {
    void onResponse(JSONArray response);

    void onError(ANError error);
}
