/*
 * Streams a multipart/form-data POST to the URL from HttpUtil.getSyncUrl. Calls must go
 * constructor, open, any number of writeFormField and writeFilePart, finish, then readResponse;
 * the writers use outputStream, which is null before open, and finish writes the closing boundary
 * that ends the body. All parts share the one boundary chosen at construction.
 */
package app.util;

import org.norlevan.ngn.utils.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartUploader {
    private String boundary;

    private static final String boundaryPrefix = "--";
    private OutputStream outputStream;
    private java.net.HttpURLConnection connection;

    private String url;

    public MultipartUploader() {
        // The boundary puts the current millis between two markers, so 1234 gives SwA1234SwA; it
        // must match the Content-Type header set in open.
        boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
        this.url = HttpUtil.getSyncUrl();
    }

    public static String readStream(InputStream in) {
        return readStreamToString(in, 7777777);
    }

    public static String readStreamToString(InputStream in, int maxReadSize) {

        try {

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] bs = new byte[1024];
            int available;
            while ((available = in.read(bs)) != -1) {
                bo.write(bs, 0, available);
            }
            // The loop reads until end of stream and the bytes are decoded with the platform
            // default charset; any failure returns null.
            return bo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void writeFilePart(final String filefield, final String filename, byte[] data) throws IOException {
        this.outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
        this.outputStream.write((
                "Content-Disposition: " + "form-data; name=\""
                        + filefield
                        + "\"; filename=\"" + filename + "\"\r\n")
                .getBytes());
        this.outputStream.write(("Content-Type: application/octet-stream\r\n").getBytes());
        this.outputStream.write(("Content-Transfer-Encoding: binary\r\n").getBytes());
        // The empty line ends the part headers; the CRLF after the data separates the part from
        // the next boundary.
        this.outputStream.write("\r\n".getBytes());
        this.outputStream.write(data);
        this.outputStream.write("\r\n".getBytes());
    }

    public void writeFormField(final String fieldName, final String fieldValue) throws java.io.IOException {
        outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
        outputStream.write("Content-Type: text/plain\r\n".getBytes());
        outputStream.write("Content-Disposition: ".getBytes());
        outputStream.write(("form-data; name=\"" + fieldName + "\"\r\n").getBytes());
        outputStream.write(("\r\n" + fieldValue + "\r\n").getBytes());
    }

    public void open() throws java.io.IOException {
        connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        connection.connect();
        outputStream = connection.getOutputStream();
    }

    public void finish() throws java.io.IOException {
        // The closing delimiter is the boundary with -- on both sides; no part may be written
        // after it.
        outputStream.write((boundaryPrefix + boundary + boundaryPrefix
                + "\r\n").getBytes());
    }

    public String readResponse() throws java.io.IOException {
        // Reading the input stream completes the request, so this call comes after finish.
        return readStream(connection.getInputStream());
    }

}
