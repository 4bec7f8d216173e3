package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import listener.ApiCallback;
import listener.DownloadCallback;
import listener.UploadResponseListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request layer that AppSetup hands out, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AppSetupTest {
    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String text;
            int code = 200;
            if (path.equals("/json")) {
                text = "{\"key\":\"" + exchange.getRequestHeaders().getFirst("X-Key") + "\",\"body\":"
                        + JSONObject.quote(new String(in, StandardCharsets.UTF_8)) + "}";
            } else if (path.equals("/file")) {
                text = "0123456789".repeat(2000);
            } else if (path.equals("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                text = "{}";
            } else {
                code = 500;
                text = "nope";
            }
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** A GET with a header and a form POST answer their JSON objects on the main thread. */
    @Test
    public void jsonRequests() throws Exception {
        AtomicReference<Object> get = new AtomicReference<>();
        AppSetup.createKeyParams(base + "/json").addHeaders("X-Key", "k1").setPriority(Priority.HIGH).build()
                .getAsJSONObject(jsonCallback(get));
        assertEquals("k1", ((JSONObject) await(get)).getString("key"));

        AtomicReference<Object> post = new AtomicReference<>();
        AppSetup.createQuery(base + "/json").addBodyParameter("user", "x&y").build().getAsJSONObject(jsonCallback(post));
        assertEquals("user=x%26y", ((JSONObject) await(post)).getString("body"));
    }

    /** A download lands in its file with its last progress at the full size; a multipart upload sends file and fields. */
    @Test
    public void downloadAndUpload() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        AtomicReference<Object> done = new AtomicReference<>();
        long[] progress = new long[2];
        AppSetup.createParams(base + "/file", dir.getPath(), "/f.txt").build()
                .setDownloadProgressListener((bytes, total) -> { progress[0] = bytes; progress[1] = total; })
                .startDownload(new DownloadCallback() {
                    @Override
                    public void onDownloadComplete() {
                        done.set("done");
                    }

                    @Override
                    public void onError(ANError error) {
                        done.set(error);
                    }
                });
        assertEquals("done", await(done));
        assertEquals(20000, new File(dir, "f.txt").length());
        assertEquals(20000, progress[0]);
        assertEquals(20000, progress[1]);

        AtomicReference<Object> sent = new AtomicReference<>();
        long[] uploaded = new long[2];
        AppSetup.createDescriptor(base + "/json").addMultipartFile("file0", new File(dir, "f.txt"), "text/plain", "utf-8")
                .addMultipartParameter("name0", "f.txt").build()
                .setUploadProgressListener((bytes, total) -> { uploaded[0] = bytes; uploaded[1] = total; })
                .getAsString(new UploadResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        sent.set(response);
                    }

                    @Override
                    public void onError(ANError error) {
                        sent.set(error);
                    }
                });
        String body = new JSONObject((String) await(sent)).getString("body");
        assertTrue(body.contains("name=\"file0\"; filename=\"f.txt\"") && body.contains("0123456789") && body.contains("name=\"name0\""));
        assertEquals(uploaded[1], uploaded[0]);
    }

    /** A server error hands its code and body to onError; a request disabled by its tag ends as cancelled. */
    @Test
    public void errorsAndCancel() throws Exception {
        AtomicReference<Object> failed = new AtomicReference<>();
        AppSetup.createKeyParams(base + "/fail").build().getAsJSONObject(jsonCallback(failed));
        ANError error = (ANError) await(failed);
        assertEquals(500, error.getErrorCode());
        assertEquals("nope", error.getErrorBody());

        AtomicReference<Object> cancelled = new AtomicReference<>();
        AppSetup.createKeyParams(base + "/slow").setTag("T").build().getAsJSONObject(jsonCallback(cancelled));
        Thread.sleep(300);
        AppSetup.disableFor("T");
        assertEquals("requestCancelledError", ((ANError) await(cancelled)).getErrorDetail());
    }

    private static ApiCallback jsonCallback(AtomicReference<Object> result) {
        return new ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                result.set(response);
            }

            @Override
            public void onError(ANError error) {
                result.set(error);
            }
        };
    }

    /** Runs the main looper until the listener has answered. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        return in.readAllBytes();
    }
}
