/*
 * Serves files from one local directory over HTTP with NanoHTTPD, answering each request with the
 * file's bytes or a fixed Not found page. serve strips the leading slash from the URI and picks a
 * MIME type from Android's MimeTypeMap or a small extension table. It then confines the path to
 * the root directory and streams the file.
 */
package com.pelnerio.norlevan.service;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;

public class LocalFileServer extends NanoHTTPD {

    private String rootDirectory;
    Activity activity;
    public LocalFileServer(Activity activity, String rootDir, String hostname, int port) {
        super(hostname, port);
        this.activity = activity;
        rootDirectory = rootDir;
    }

    /**
     * Takes the extension with MimeTypeMap.getFileExtensionFromUrl and lowercases it before the
     * lookup. Returns null when there is no extension or no registered type.
     */
    private String guessMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = null;
        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        Log.i("LocalFileServer", "系统定义的MIME类型为：" + mimeType);
        return mimeType;
    }

    @Override
    public Response serve(IHTTPSession uriResource) {
        uriResource.getMethod();
        String path = uriResource.getUri();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String mimeType = guessMimeType(path);
        // Fallback for extensions MimeTypeMap did not resolve, matching the text from the last dot
        // case-insensitively. For example, "app/main.JS" gives ".JS", which maps to
        // application/javascript. An unlisted extension leaves mimeType null.
        if(TextUtils.isEmpty(mimeType)) {
            int index;
            index = path.lastIndexOf(".");
            if (index >= 0) {
                String extend = path.substring(index);
                Log.d("LocalFileServer", "Extension:" + extend);

                if (".js".equalsIgnoreCase(extend)) {
                    mimeType = "application/javascript";
                } else if (".css".equalsIgnoreCase(extend)) {
                    mimeType = "text/css";
                } else if (".json".equalsIgnoreCase(extend)) {
                    mimeType = "application/json";
                } else if (".woff".equalsIgnoreCase(extend) || ".woff".equalsIgnoreCase(extend)) {
                    mimeType = "application/font-woff";
                } else if (".pdf".equalsIgnoreCase(extend)) {
                    mimeType = "application/pdf";
                } else if (".jpg".equalsIgnoreCase(extend)) {
                    mimeType = "image/jpeg";
                } else if (".png".equalsIgnoreCase(extend)) {
                    mimeType = "image/png";
                } else if (".log".equalsIgnoreCase(extend)) {
                    mimeType = "application/octet-stream";
                }
            }
        }

        try {
            File root = new File(rootDirectory);
            // Only serve files that resolve inside the root directory
            if (!new File(root, path).getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<html><body><h1>Not found</h1></body></html>");
            }
            FileInputStream stream = new FileInputStream(rootDirectory + "/" + path);
            // The length is taken from available() on the freshly opened stream, and NanoHTTPD
            // sends the stream as the body.
            return newFixedLengthResponse(Response.Status.OK, mimeType, stream, stream.available());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<html><body><h1>Not found</h1></body></html>");
    }
}
