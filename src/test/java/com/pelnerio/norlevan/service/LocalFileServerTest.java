package com.pelnerio.norlevan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline inspection pack, served on the loopback as ScreenInspectionForCSI starts it. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileServerTest {
    private File root;
    private LocalFileServer server;
    private int port;

    @Before
    public void start() throws Exception {
        File base = Files.createTempDirectory("pack").toFile();
        root = new File(base, "xpwk-pack");
        new File(root, "js").mkdirs();
        Files.write(new File(root, "index.html").toPath(), "<html>task</html>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "js/app.js").toPath(), "var a=1;".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new LocalFileServer(null, root.getPath(), "127.0.0.1", port);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void servesThePackFilesWithTheirTypesAndNothingOutsideIt() throws Exception {
        HttpURLConnection page = open("/index.html");
        assertEquals(200, page.getResponseCode());
        assertEquals("<html>task</html>", read(page.getInputStream()));

        HttpURLConnection script = open("/js/app.js");
        assertEquals(200, script.getResponseCode());
        assertTrue(script.getContentType(), script.getContentType().contains("javascript"));

        assertEquals(404, open("/missing.html").getResponseCode());
        assertEquals(404, open("/../secret.txt").getResponseCode());
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
