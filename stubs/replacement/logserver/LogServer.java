// Small working replacement of the FTP server that the app uploads its diagnostic logs to (the real one can't be
// had), on this machine's loopback: one account, the commands the app's upload sends (USER, PASS, CWD, TYPE, PASV,
// STOR, QUIT), passive data connections, and the uploaded files kept in memory by name.
package replacement.logserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LogServer implements Closeable {
    private final String user, password;
    private final ServerSocket control;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 at a free port, accepting the given account. */
    public LogServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!control.isClosed()) {
                try {
                    Socket client = control.accept();
                    new Thread(() -> session(client), "log server session").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "log server");
        accept.setDaemon(true);
        accept.start();
    }

    /** "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + control.getLocalPort();
    }

    /** The files uploaded so far, by name. */
    public Map<String, byte[]> uploads() {
        return uploads;
    }

    private void session(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            reply(out, "220 log server ready");
            String given = null;
            boolean signedIn = false;
            ServerSocket passive = null;
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.split(" ", 2)[0].toUpperCase();
                String argument = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
                if (command.equals("USER")) {
                    given = argument;
                    reply(out, "331 password please");
                } else if (command.equals("PASS")) {
                    signedIn = user.equals(given) && password.equals(argument);
                    reply(out, signedIn ? "230 signed in" : "530 wrong user or password");
                } else if (command.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else if (!signedIn) {
                    reply(out, "530 sign in first");
                } else if (command.equals("CWD") || command.equals("TYPE") || command.equals("MODE")) {
                    reply(out, "250 ok");
                } else if (command.equals("PASV")) {
                    if (passive != null) passive.close();
                    passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    int port = passive.getLocalPort();
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")");
                } else if (command.equals("STOR") && passive != null) {
                    reply(out, "150 send the file");
                    try (Socket data = passive.accept(); InputStream file = data.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        file.transferTo(bytes);
                        uploads.put(argument, bytes.toByteArray());
                    }
                    passive.close();
                    passive = null;
                    reply(out, "226 stored");
                } else {
                    reply(out, "502 not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        control.close();
    }
}
