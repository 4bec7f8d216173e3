// Stand-in for Fast-Android-Networking's string request listener (no registry serves that library),
// under the name the code imports: a request's body as text, or its error.
package listener;

import com.androidnetworking.error.ANError;

public interface UploadResponseListener {
    void onResponse(String response);

    void onError(ANError error);
}
