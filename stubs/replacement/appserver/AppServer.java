// Small working replacement of the app's own server (the real one can't be had), on this machine's loopback.
// It holds accounts, personal contacts and contact groups, the company directory, meetings, user rights and
// the app's releases, and serves what the app calls: the login server's POST /oauth/x.php (sign-in, sign-out,
// the forgot-password check, all as the DES form field x that oauth.OAuthClient builds), the numbered web API
// /service/syncx.php?x=<code> (120, 170/180, 191/192, 740/745, 750, 760/766, 780, 910, 3040, 3050-3070,
// 3100, 3300, 3400, 3500) and the chat's attachment uploads (a multipart "file" to syncx.php, served back under
// /files/). Its login reply names no REST API (system_ext rest_api), so the app's meeting calls take the numbered
// routes. Its sign-in is a plain stand-in: the login
// reply hands out the servers of this machine (this web server, the SIP realm of the in-process doubango
// stand-in, the chat server, and the inspection and document servers set on it), and it answers
// 100 (wrong verification code), 300 (wrong user or password),
// 2500 (version below the oldest it serves), 2600 (account disallowed), 9000 (licence's user count reached)
// and 500 (a device that another device has since replaced signs in again with its old access token).
// The web API answers err 401 to a secret or access token that is not the account's current one. It tells the
// doubango stand-in's conference focus who chairs the meeting at each mcu id (SipServer.setMeetings).
// Identity verification (/service/uidapi.php) checks the name and ID number against the accounts and keeps the
// photo; face matching is a service this replacement can't run, so no face is compared. The profile picture
// (/service/vfonx.php) is kept and named in the account's "avatar" wherever the app reads one.
package replacement.appserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import replacement.fileserver.FileServer;
import replacement.inspection.InspectionServer;

public final class AppServer extends NanoHTTPD implements Closeable {
    /** The fixed verification code the app's settings (OAUTH_FIX_CAPTCHA) and this server share. */
    public static final String FIX_CAPTCHA = "^C0dE";
    /** The release the server hands out; clients below minVersion get 2500. */
    static final int[] LATEST_VERSION = {4, 7, 52};
    private int[] latestVersion = LATEST_VERSION;
    private int[] minVersion = {4, 0, 0};

    /** A user the server holds. */
    public static final class Account {
        final String id, login, name, email, phone, title;
        String password;
        /** The SIP and chat password, also the secret of the web API calls. */
        final String sipPassword;
        /** The ID card number that identity verification checks. */
        final String idNumber;
        boolean disallowed;
        final JSONObject acl = new JSONObject();
        /** Personal contact groups, by name, in order, each with its members' ids. */
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        final Map<String, String> aliases = new HashMap<>();
        String accessToken, deviceId, deviceName, passCode;
        /** The rest of the profile (3070): date of birth (yyyy-MM-dd), gender (1 male, 2 female), address. */
        String dob = "", country = "", state = "", city = "";
        /** The profile picture's URL, "" without one. */
        String avatar = "";
        int gender;
        long signedInAt;
        /** Access tokens of devices this account's later sign-ins replaced: token → {time, device name}. */
        final Map<String, String[]> replaced = new HashMap<>();

        Account(String id, String login, String password, String name, String email, String phone, String title) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.title = title;
            this.sipPassword = "sip-" + login;
            this.idNumber = "11010519900101" + id;
        }
    }

    static final class DirectoryGroup {
        final String id, name;
        final int priority;
        final List<DirectoryGroup> subGroups = new ArrayList<>();
        final List<String> users = new ArrayList<>();

        DirectoryGroup(String id, String name, int priority) {
            this.id = id;
            this.name = name;
            this.priority = priority;
        }
    }

    static final class Meeting {
        final String id;
        String chairman, topic, password = "", description = "", extra = "";
        long start, created;
        /** In seconds, as the app sends and reads it. */
        int duration;
        boolean cancelled, audioOnly;
        /** Participant id → role id, the chairman first. */
        final Map<String, Integer> roles = new LinkedHashMap<>();
        final List<String> hiddenFor = new ArrayList<>();

        Meeting(String id) {
            this.id = id;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<DirectoryGroup> directory = new ArrayList<>();
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String sipRealm, sipProxy, chatServer, stunServer;
    private int licencedUsers = 50;
    private int nextMeetingId = 100001;
    private int nextGuestId = 9001;
    private InspectionServer inspection;
    private FileServer fileServer;

    /**
     * Starts on 127.0.0.1 at the given port (0: any free one), handing out the given SIP realm and proxy
     * ("host:port"), chat server ("host:port") and STUN server in its login replies.
     */
    public AppServer(int port, String sipRealm, String sipProxy, String chatServer, String stunServer) throws IOException {
        super("127.0.0.1", port);
        this.sipRealm = sipRealm;
        this.sipProxy = sipProxy;
        this.chatServer = chatServer;
        this.stunServer = stunServer;
        seed();
        start(SOCKET_READ_TIMEOUT, true);
        org.doubango.tinyWRAP.SipServer.setMeetings(this::chairmanOfFocus);
    }

    /** The servers of this machine: the doubango stand-in's realm, the chat server on 5222. */
    public AppServer(int port) throws IOException {
        this(port, "127.0.0.1", "127.0.0.1:5088", "127.0.0.1:5222", "127.0.0.1:3478");
    }

    /** The address the app's server setting takes: "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + getListeningPort();
    }

    public String url() {
        return "http://" + address();
    }

    /** How many accounts may be signed in at once (9000 beyond it). */
    public synchronized void setLicencedUsers(int count) {
        licencedUsers = count;
    }

    /** Makes the given version the latest release that the update check (3300) offers. */
    public synchronized void setLatestVersion(int major, int minor, int build) {
        latestVersion = new int[]{major, minor, build};
    }

    /** The oldest release the server still serves (2500 below it). */
    public synchronized void setMinVersion(int major, int minor, int build) {
        minVersion = new int[]{major, minor, build};
    }

    /** Names the inspection server in the login replies (xpert_work_server); it takes the access tokens of this server. */
    public void setInspectionServer(InspectionServer server) {
        synchronized (this) {
            inspection = server;
        }
        server.trust(this::signedInUser);
    }

    /** Names the document server in the managed accounts' login replies; it signs them in with their id and SIP password. */
    public synchronized void setFileServer(FileServer server) {
        fileServer = server;
        for (Account a : accounts.values()) {
            if (a.acl.optInt("managed") == 1) server.addUser(a.id, a.sipPassword);
        }
    }

    /** The login name of the account signed in with this access token, or null. */
    public synchronized String signedInUser(String accessToken) {
        for (Account a : accounts.values()) {
            if (a.accessToken != null && a.accessToken.equals(accessToken)) return a.login;
        }
        return null;
    }

    /** The verification code last sent to the account's phone (the stand-in for the SMS). */
    public synchronized String passCode(String login) {
        Account account = find(login);
        return account == null ? null : account.passCode;
    }

    @Override
    public void close() {
        stop();
    }

    private void seed() {
        Account alice = add(new Account("1001", "alice", "alice-pass", "Alice Martin", "alice@example.com", "2025550101", "Field engineer"));
        Account bob = add(new Account("1002", "bob", "bob-pass", "Bob Keller", "bob@example.com", "2025550102", "Remote expert"));
        bob.dob = "1986-03-14";
        bob.gender = 1;
        bob.country = "United States";
        bob.city = "Portland";
        add(new Account("1003", "carol", "carol-pass", "Carol Diaz", "carol@example.com", "2025550103", "Dispatcher"));
        // the customer's managed account: its documents are on the file server (system_ext fileserver, customer)
        put(add(new Account("1004", "dave", "dave-pass", "Dave Olsen", "dave@example.com", "2025550104", "Technician")).acl, "managed", 1);
        add(new Account("1005", "erin", "erin-pass", "Erin Walsh", "erin@example.com", "2025550105", "Contractor")).disallowed = true;
        alice.groups.put("Friends", new ArrayList<>(List.of("1002", "1003")));
        alice.groups.put("Colleagues", new ArrayList<>(List.of("1004")));
        for (Account account : accounts.values()) {
            if (account != alice) {
                account.groups.put("Colleagues", new ArrayList<>(List.of("1001")));
            }
        }
        DirectoryGroup company = new DirectoryGroup("10", "Northwind Services", 0);
        DirectoryGroup engineering = new DirectoryGroup("11", "Engineering", 2);
        DirectoryGroup support = new DirectoryGroup("12", "Support", 1);
        engineering.users.addAll(List.of("1001", "1002"));
        support.users.addAll(List.of("1003", "1004"));
        company.subGroups.add(engineering);
        company.subGroups.add(support);
        directory.add(company);
        Meeting review = new Meeting(String.valueOf(nextMeetingId++));
        review.chairman = "1002";
        review.topic = "Weekly review";
        review.created = now();
        review.start = (now() / 86400 + 1) * 86400 + 9 * 3600;
        review.duration = 3600;
        review.roles.put("1002", 1);
        review.roles.put("1001", 0);
        meetings.put(review.id, review);
    }

    private Account add(Account account) {
        for (String key : new String[]{"p2p", "mcu", "inspection", "send_file", "take_photo", "app_share", "extra_attachment"}) {
            put(account.acl, key, 1);
        }
        put(account.acl, "max_video", "1080");
        accounts.put(account.id, account);
        return account;
    }

    /** The files uploaded to the chat, by the path they are served at. */
    private final Map<String, byte[]> uploads = new HashMap<>();

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String userHeader = session.getHeaders().get("sf-user-id");
        String tokenHeader = session.getHeaders().get("sf-access-token");
        String path = session.getUri();
        try {
            synchronized (this) {
                if (path.equals("/oauth/x.php")) {
                    return json(login(params.get("x")));
                } else if (path.equals("/service/syncx.php") && params.get("x") == null && files.containsKey("file")) {
                    // the chat's attachment upload (upload.Uploader): kept and served back under /files/
                    String stored = "/files/" + (uploads.size() + 1) + "-" + params.get("file").replaceAll("[^\\w.-]", "_");
                    uploads.put(stored, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(files.get("file"))));
                    return json(code(0).put("f", stored));
                } else if (uploads.containsKey(path)) {
                    byte[] data = uploads.get(path);
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(data), data.length);
                } else if (path.equals("/service/syncx.php")) {
                    JSONObject reply = api(params.get("x"), params, userHeader, tokenHeader);
                    if (reply == null) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown code");
                    }
                    return "3500".equals(params.get("x")) ? compressed(reply) : json(reply);
                } else if (path.equals("/service/uidapi.php")) {
                    return identity(params, files);
                } else if (path.equals("/service/vfonx.php")) {
                    return avatar(params, files);
                }
            }
        } catch (JSONException | IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    // ---- identity verification (ScreenVerifyUser): the photo in "faceImg" and x, the DES envelope of {name, idcard}
    // keyed by the lower-cased verification code; "s" is 1 when an account has that name and ID number (no face is
    // matched), "u" the key under which ?f= serves the kept photo back.

    /** The photos sent for identity checks, by key. */
    private final Map<String, byte[]> faces = new HashMap<>();

    private Response identity(Map<String, String> params, Map<String, String> files) throws JSONException, IOException {
        if (params.containsKey("f")) {
            return served(faces, params.get("f"));
        }
        JSONObject request;
        try {
            request = new JSONObject(decrypt("sfx" + FIX_CAPTCHA.toLowerCase(Locale.ROOT), params.get("x")));
        } catch (Exception e) {
            return json(code(100));
        }
        int known = 0;
        for (Account account : accounts.values()) {
            if (account.name.equals(request.optString("name")) && account.idNumber.equals(request.optString("idcard"))) known = 1;
        }
        return json(code(0).put("s", known).put("u", keep(faces, files.get("faceImg"))));
    }

    /** Keeps the uploaded file's bytes in these pictures under a new key, which it answers. */
    private static String keep(Map<String, byte[]> pictures, String file) throws IOException {
        String key = String.valueOf(pictures.size() + 1);
        pictures.put(key, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)));
        return key;
    }

    /** The kept picture of this key, served back (?f=). */
    private static Response served(Map<String, byte[]> pictures, String key) {
        byte[] picture = pictures.get(key);
        return picture == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
                : newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(picture), picture.length);
    }

    /** Whether a request's user_secret is the account's (its SIP password, plain or md5), or absent. */
    private static boolean secretOk(Account user, String secret) {
        return secret == null || secret.equals(user.sipPassword) || secret.equals(md5(user.sipPassword));
    }

    // ---- the profile picture (UserAccount.uploadAvatar): user_id and user_secret with the picture in "avatar", or
    // delete=1; the reply's "avatar" is the URL under which ?f= serves the kept picture back (the app keeps what
    // follows "service/vfonx.php" and puts its own server before it).

    /** The profile pictures, by key. */
    private final Map<String, byte[]> avatars = new HashMap<>();

    private Response avatar(Map<String, String> params, Map<String, String> files) throws JSONException, IOException {
        if (params.containsKey("f")) {
            return served(avatars, params.get("f"));
        }
        Account user = find(params.get("user_id"));
        String secret = params.get("user_secret");
        if (user == null || !secretOk(user, secret)) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "no such user or wrong secret");
        }
        if (files.containsKey("avatar")) {
            user.avatar = url() + "/service/vfonx.php?f=" + keep(avatars, files.get("avatar"));
        } else {
            user.avatar = "";
        }
        return json(ok().put("avatar", user.avatar));
    }

    // ---- the login server

    private JSONObject login(String x) throws JSONException {
        // the sign-in lower-cases the code that keys the request, the forgot-password check does not
        String key = "sfx" + FIX_CAPTCHA.toLowerCase(Locale.ROOT);
        JSONObject request;
        try {
            request = new JSONObject(decrypt(key, x));
        } catch (Exception lowerCase) {
            try {
                key = "sfx" + FIX_CAPTCHA;
                request = new JSONObject(decrypt(key, x));
            } catch (Exception e) {
                return code(100);
            }
        }
        if (request.has("signout")) {
            for (Account account : accounts.values()) {
                if (request.optString("t").equals(account.accessToken)) {
                    account.accessToken = null;
                }
            }
            return code(0).put("x", encrypt(key, "{\"signout\":1}"));
        }
        if (!key.equalsIgnoreCase(request.optString("c"))) {
            return code(100);
        }
        Account account = find(request.optString("u"));
        if ("gmccgd".equals(request.optString("x"))) {
            if (account == null) {
                return code(300);
            }
            if (!request.has("p")) {
                account.passCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                System.out.println("AppServer: verification code for " + account.phone + ": " + account.passCode);
                return code(0);
            }
            if (account.passCode == null || !account.passCode.equals(request.optString("p"))) {
                return code(200);
            }
            JSONObject extra = new JSONObject().put("vmeet_id", account.id).put("sip_svr", sipRealm);
            return code(0).put("x", encrypt(key, extra.toString()));
        }
        int[] version = {request.optInt("ver_major"), request.optInt("ver_minor"), request.optInt("ver_build")};
        if (compare(version, minVersion) < 0) {
            return code(2500).put("app", release(request.optString("ver_name")));
        }
        if (account == null || !account.password.equals(request.optString("p"))) {
            return code(300);
        }
        if (account.disallowed) {
            return code(2600);
        }
        String[] replacedBy = account.replaced.get(request.optString("t"));
        if (replacedBy != null) {
            JSONObject info = new JSONObject().put("time", Long.parseLong(replacedBy[0]))
                    .put("device", new JSONObject().put("devicename", replacedBy[1]));
            return code(500).put("x", encrypt(key, info.toString()));
        }
        if (account.accessToken == null && signedIn() >= licencedUsers) {
            return code(9000);
        }
        JSONObject device = new JSONObject(request.optString("dev", "{}"));
        String deviceName = device.optString("devicename", device.optString("model"));
        boolean sameDevice = device.optString("id").equals(account.deviceId);
        if (account.accessToken != null && !sameDevice) {
            account.replaced.put(account.accessToken, new String[]{String.valueOf(now()), deviceName});
        }
        // (a device that signs in again with its session's token, as a screen does when SIP was lost, keeps it)
        if (!sameDevice || account.accessToken == null || !account.accessToken.equals(request.optString("t"))) {
            account.accessToken = newToken();
        }
        account.deviceId = device.optString("id");
        account.deviceName = deviceName;
        account.signedInAt = now();
        JSONObject systemExt = new JSONObject().put("map_type", "1");
        if (fileServer != null && account.acl.optInt("managed") == 1) {
            systemExt.put("fileserver", fileServer.url()).put("customer", "acmegrid");
        }
        JSONObject reply = new JSONObject()
                .put("vmeet_id", account.id)
                .put("token", account.sipPassword)
                .put("access_token", account.accessToken)
                .put("sip_svr", sipRealm)
                .put("sip_proxy", sipProxy)
                .put("chat_server", chatServer)
                .put("stun_servers", stunServer)
                .put("web_server", url())
                .put("api_ver", "6.0.2")
                .put("user_acl", account.acl)
                .put("xpert_work_server", inspection == null ? "" : inspection.url())
                .put("system_ext", systemExt.toString());
        return code(0).put("x", encrypt(key, reply.toString()));
    }

    private int signedIn() {
        int count = 0;
        for (Account account : accounts.values()) {
            if (account.accessToken != null) count++;
        }
        return count;
    }

    private JSONObject release(String name) throws JSONException {
        return new JSONObject().put("name", name)
                .put("ver", (latestVersion[0] << 24) + (latestVersion[1] << 16) + latestVersion[2])
                .put("size", 52428800)
                .put("changes", "Sign-in, contacts, meetings and calls.")
                .put("url", url() + "/download/" + name + "-" + latestVersion[0] + "." + latestVersion[1] + "." + latestVersion[2] + ".apk");
    }

    // ---- the numbered web API

    private JSONObject api(String code, Map<String, String> p, String userHeader, String tokenHeader) throws JSONException {
        if (code == null) return null;
        switch (code) {
            case "170":
            case "180":
                return resetPassword(p);
            case "910":
                return guest(p);
            case "3300":
                return appVersion(p);
            case "120":
                return search(p);
            case "3070": {
                Account account = find(p.get("user_id"));
                // the profile, under the id as the app writes it (with or without the leading zero)
                return account == null ? error(404, "no such user") : contact(account, null).put("code", 1)
                        .put("user_id", p.get("user_id")).put("name", account.name).put("email", account.email).put("dob", account.dob)
                        .put("age", account.dob.isEmpty() ? "" : String.valueOf(java.time.Period.between(java.time.LocalDate.parse(account.dob), java.time.LocalDate.now()).getYears()))
                        .put("gender", account.gender).put("country", account.country).put("state", account.state).put("city", account.city);
            }
        }
        Account user = find(first(p.get("user_id"), p.get("vMeetId"), p.get("chairman_vmeetid"), userHeader));
        if (user == null) {
            return error(404, "no such user");
        }
        String secret = p.get("user_secret");
        if (!secretOk(user, secret) || (tokenHeader != null && !tokenHeader.isEmpty() && !tokenHeader.equals(user.accessToken))) {
            return error(401, "signed in elsewhere or wrong secret");
        }
        switch (code) {
            case "191":
            case "192":
                return meetingAction(p.get("act"), user, p);
            case "740":
            case "745":
                return meetingList(user, p);
            case "750": {
                Meeting m = meetings.get(p.get("meeting_id"));
                return m == null ? error(404, "no such meeting") : ok().put("mcu_id", mcuId(m));
            }
            case "760":
            case "766":
                return meetingInfo(user, p);
            case "780":
                return invite(user, p);
            case "3040":
                return personalContacts(user);
            case "3050":
                return addContacts(user, p);
            case "3055":
                return renameGroup(user, p.get("group"), p.get("new_group"));
            case "3060":
                for (String id : ids(p.get("contact"))) {
                    for (List<String> members : user.groups.values()) members.remove(id);
                }
                return ok();
            case "3065":
                for (String group : p.getOrDefault("group", "").split(",")) {
                    user.groups.remove(group.trim());
                }
                return ok();
            case "3100":
                return directory(user, p.get("hash"), false).put("code", 1);
            case "3400":
                return usersByPhone(p.get("phone"));
            case "3500":
                return directory(user, p.get("hash"), true);
        }
        return null;
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        Account account = find(p.get("user_id"));
        if (account == null) {
            return error(404, "no such user");
        }
        String code = first(p.get("verify_code"), p.get("check_code"));
        if (code == null) {
            account.passCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
            System.out.println("AppServer: verification code for " + account.phone + ": " + account.passCode);
            return ok();
        }
        if (!code.equals(account.passCode)) {
            return error(200, "wrong verification code");
        }
        if (p.containsKey("password")) {
            account.password = p.get("password");
            account.passCode = null;
        }
        return ok();
    }

    private JSONObject guest(Map<String, String> p) throws JSONException {
        String id = String.valueOf(nextGuestId++);
        String name = p.getOrDefault("user_name", "");
        Account guest = add(new Account(id, "guest" + id, newToken(), name.isEmpty() ? "Guest " + id : name, "", "", "Guest"));
        put(guest.acl, "guest", 1);
        guest.accessToken = newToken();
        Meeting m = meetings.get(p.get("meeting_id"));
        if (m != null) m.roles.put(id, 0);
        return new JSONObject().put("code", 0).put("user_id", id).put("user_passwd", guest.sipPassword)
                .put("access_token", guest.accessToken).put("sip_svr", sipRealm).put("sip_proxy", sipProxy);
    }

    private JSONObject appVersion(Map<String, String> p) throws JSONException {
        String name = decode(p.getOrDefault("name", ""));
        if (!name.startsWith("facepro")) {
            return error(404, "unknown app");
        }
        int[] version = {parse(p.get("ver_major")), parse(p.get("ver_minor")), parse(p.get("ver_build"))};
        if (compare(version, latestVersion) >= 0) {
            return ok().put("uptodate", 1);
        }
        JSONObject release = release(name);
        Iterator<String> keys = release.keys();
        JSONObject reply = ok().put("uptodate", 0);
        while (keys.hasNext()) {
            String k = keys.next();
            reply.put(k, release.get(k));
        }
        return reply;
    }

    private JSONObject search(Map<String, String> p) throws JSONException {
        String text = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        int from = parse(p.get("from"));
        int count = p.containsKey("n_return") ? parse(p.get("n_return")) : 20;
        List<Account> hits = new ArrayList<>();
        for (Account a : accounts.values()) {
            if ("1".equals(p.get("filter_no_email")) && a.email.isEmpty()) continue;
            if ((a.name + " " + a.login + " " + a.email + " " + a.phone + " " + a.id).toLowerCase(Locale.ROOT).contains(text)) {
                hits.add(a);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(hits.size(), from + count); i++) {
            list.put(contact(hits.get(i), null));
        }
        return ok().put("total", hits.size()).put("from", from).put("contacts", list);
    }

    private JSONObject personalContacts(Account user) throws JSONException {
        JSONArray groups = new JSONArray();
        int index = 0;
        for (Map.Entry<String, List<String>> group : user.groups.entrySet()) {
            JSONArray members = new JSONArray();
            for (String id : group.getValue()) {
                Account a = accounts.get(id);
                if (a != null) members.put(contact(a, user));
            }
            groups.put(new JSONObject().put("group", group.getKey()).put("group_id", String.valueOf(index++)).put("contacts", members));
        }
        return ok().put("total", 0).put("contacts", new JSONArray()).put("group_num", groups.length()).put("group_contacts", groups);
    }

    private JSONObject addContacts(Account user, Map<String, String> p) throws JSONException {
        if (p.containsKey("contact_alias")) {
            JSONObject aliases = new JSONObject(p.get("contact_alias"));
            Iterator<String> keys = aliases.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                if (find(id) == null) return error(404, "no such user");
                user.aliases.put(find(id).id, aliases.getString(id));
            }
            return ok();
        }
        String group = first(p.get("group"), "Friends");
        JSONArray added = new JSONArray();
        for (String id : ids(p.get("contact"))) {
            Account a = accounts.get(id);
            if (a == null) return error(404, "no such user: " + id);
            for (List<String> members : user.groups.values()) members.remove(id);
            user.groups.computeIfAbsent(group, g -> new ArrayList<>()).add(id);
            added.put(contact(a, user));
        }
        return ok().put("contacts", added);
    }

    private JSONObject renameGroup(Account user, String group, String newGroup) throws JSONException {
        if (group == null || newGroup == null || !user.groups.containsKey(group) || user.groups.containsKey(newGroup)) {
            return error(404, "no such group");
        }
        Map<String, List<String>> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : user.groups.entrySet()) {
            renamed.put(e.getKey().equals(group) ? newGroup : e.getKey(), e.getValue());
        }
        user.groups.clear();
        user.groups.putAll(renamed);
        return ok();
    }

    private JSONObject usersByPhone(String phones) throws JSONException {
        JSONArray list = new JSONArray();
        for (String phone : phones == null ? new String[0] : phones.split(",")) {
            if (phone.trim().isEmpty()) continue;
            int uid = 0;
            for (Account a : accounts.values()) {
                if (!a.phone.isEmpty() && a.phone.equals(phone.replaceAll("[^0-9]", ""))) uid = Integer.parseInt(a.id);
            }
            list.put(new JSONObject().put("phone", phone).put("uid", uid));
        }
        return ok().put("phone", list);
    }

    private JSONObject directory(Account user, String hash, boolean withUsers) throws JSONException {
        JSONArray groups = new JSONArray();
        String[] mine = {""};
        for (DirectoryGroup g : directory) groups.put(group(g, withUsers, user.id, mine));
        String current = md5(groups.toString() + withUsers);
        if (current.equals(hash)) {
            return new JSONObject().put("uptodate", 1).put("group", new JSONArray());
        }
        return new JSONObject().put("uptodate", 0).put("hash", current).put("my_group", mine[0]).put("group", groups);
    }

    private JSONObject group(DirectoryGroup g, boolean withUsers, String userId, String[] mine) throws JSONException {
        JSONObject o = new JSONObject().put("group_name", g.name).put("group_id", g.id).put("priority", g.priority)
                .put("group_user_count", g.users.size()).put("subgroup_user_count", countUsers(g) - g.users.size());
        if (g.users.contains(userId)) mine[0] = g.id;
        if (!g.subGroups.isEmpty()) {
            JSONArray subs = new JSONArray();
            for (DirectoryGroup s : g.subGroups) subs.put(group(s, withUsers, userId, mine));
            o.put("sub_group", subs);
        }
        if (withUsers) {
            JSONArray users = new JSONArray();
            for (String id : g.users) users.put(contact(accounts.get(id), null));
            o.put("group_users", new JSONObject().put("users", users));
        }
        return o;
    }

    private static int countUsers(DirectoryGroup g) {
        int n = g.users.size();
        for (DirectoryGroup s : g.subGroups) n += countUsers(s);
        return n;
    }

    private JSONObject contact(Account a, Account viewer) throws JSONException {
        JSONObject o = new JSONObject().put("user_id", a.id).put("user_name", a.name).put("accountName", a.login)
                .put("avatar", a.avatar).put("user_email", a.email).put("user_title", a.title).put("user_phone", a.phone)
                .put("priority", 0);
        if (viewer != null && viewer.aliases.containsKey(a.id)) o.put("user_alias", viewer.aliases.get(a.id));
        return o;
    }

    // ---- meetings

    private JSONObject meetingAction(String act, Account user, Map<String, String> p) throws JSONException {
        if ("create".equals(act)) {
            Meeting m = new Meeting(String.valueOf(nextMeetingId++));
            m.chairman = user.id;
            m.created = now();
            m.roles.put(user.id, 1);
            apply(m, p);
            meetings.put(m.id, m);
            return ok().put("meeting_id", m.id).put("meeting", meeting(m, user, true));
        }
        Meeting m = meetings.get(p.get("meeting_id"));
        if (m == null) {
            return error(404, "no such meeting");
        }
        boolean chairman = m.chairman.equals(user.id);
        switch (act == null ? "" : act) {
            case "update":
                if (!chairman) return error(403, "only the chairman changes a meeting");
                apply(m, p);
                return ok().put("meeting_id", m.id).put("meeting", meeting(m, user, true));
            case "cancel":
                if (!chairman) return error(403, "only the chairman cancels a meeting");
                m.cancelled = true;
                return ok();
            case "delete":
                if (chairman) meetings.remove(m.id);
                else m.hiddenFor.add(user.id);
                return ok();
            case "extend":
                if (!chairman) return error(403, "only the chairman extends a meeting");
                m.duration += parse(p.get("add_time"));
                return ok().put("duration", m.duration);
        }
        return error(400, "unknown act");
    }

    private void apply(Meeting m, Map<String, String> p) {
        if (p.containsKey("topic")) m.topic = p.get("topic");
        if (p.containsKey("password")) m.password = p.get("password");
        if (p.containsKey("description")) m.description = p.get("description");
        if (p.containsKey("extra")) m.extra = p.get("extra");
        if (p.containsKey("duration")) m.duration = parse(p.get("duration"));
        m.audioOnly = "1".equals(p.get("no_video"));
        if ("1".equals(p.get("start_now"))) {
            m.start = now();
        } else if (p.containsKey("start_time")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                m.start = format.parse(p.get("start_time")).getTime() / 1000 - parse(p.get("timezone"));
            } catch (java.text.ParseException e) {
                m.start = now();
            }
        }
        String parties = first(p.get("vmeetid_list"), p.get("participant_ids"));
        if (parties != null) {
            String[] items = parties.split(",");
            for (int i = 0; i + 1 < items.length; i += 2) {
                Account a = find(items[i]);
                if (a != null && !a.id.equals(m.chairman)) m.roles.put(a.id, parse(items[i + 1]));
            }
        }
    }

    private JSONObject meetingList(Account user, Map<String, String> p) throws JSONException {
        boolean ended = "1".equals(p.get("ended_meeting"));
        boolean recent = "1".equals(p.get("recent_meeting"));
        List<Meeting> mine = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            if (!m.roles.containsKey(user.id) || m.hiddenFor.contains(user.id)) continue;
            int status = status(m);
            boolean over = status == 2 || status == 1000;
            if ((ended && !over) || (recent && over)) continue;
            mine.add(m);
        }
        int from = parse(p.get("rec_from"));
        int size = p.containsKey("rec_size") ? parse(p.get("rec_size")) : mine.size();
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(mine.size(), from + size); i++) {
            list.put(meeting(mine.get(i), user, true));
        }
        return ok().put("rec_total", String.valueOf(mine.size())).put("meetings", list);
    }

    private JSONObject meetingInfo(Account user, Map<String, String> p) throws JSONException {
        Meeting m = meetings.get(p.get("meeting_id"));
        if (m == null) {
            return error(404, "no such meeting");
        }
        String given = p.get("meeting_password");
        boolean matched = m.password.isEmpty() || m.roles.containsKey(user.id)
                || (given != null && (given.equals(md5(m.password)) || given.equals(m.password)));
        return ok().put("meeting", meeting(m, user, matched));
    }

    private JSONObject invite(Account user, Map<String, String> p) throws JSONException {
        Meeting m = meetings.get(p.get("meeting_id"));
        if (m == null || !m.roles.containsKey(user.id)) {
            return error(404, "no such meeting");
        }
        String[] items = first(p.get("invitee"), p.get("participant_ids"), "").split(",");
        for (int i = 0; i + 1 < items.length; i += 2) {
            Account a = find(items[i]);
            if (a != null && !m.roles.containsKey(a.id)) m.roles.put(a.id, 0);
        }
        return ok();
    }

    private int status(Meeting m) {
        if (m.cancelled) return 1000;
        long now = now();
        if (now < m.start) return 0;
        return now < m.start + m.duration ? 1 : 2;
    }

    /** Who chairs the meeting at this conference focus (its mcu id), for the SIP stand-in's focus. */
    private synchronized String chairmanOfFocus(String focus) {
        for (Meeting m : meetings.values()) {
            if (mcuId(m).equals(focus)) return m.chairman;
        }
        return null;
    }

    private static String mcuId(Meeting m) {
        return "mcu" + m.id;
    }

    private JSONObject meeting(Meeting m, Account viewer, boolean passwordMatched) throws JSONException {
        JSONArray participants = new JSONArray();
        for (Map.Entry<String, Integer> e : m.roles.entrySet()) {
            Account a = accounts.get(e.getKey());
            participants.put(new JSONObject().put("id", e.getKey()).put("name", a == null ? e.getKey() : a.name)
                    .put("avatar", a == null ? "" : a.avatar).put("role_id", e.getValue()));
        }
        return new JSONObject().put("meeting_id", m.id).put("meeting_status", status(m)).put("topic", m.topic)
                .put("description", m.description).put("start_time", m.start).put("create_time", m.created)
                .put("duration", m.duration).put("mcu_id", mcuId(m))
                .put("password", passwordMatched && m.roles.containsKey(viewer.id) ? m.password : "")
                .put("valid_password", passwordMatched).put("require_password", !m.password.isEmpty())
                .put("no_video", m.audioOnly ? 1 : 0).put("extra", m.extra).put("chairman_id", m.chairman)
                .put("participants", participants);
    }

    // ---- helpers

    /** An account by id (with or without the app's leading zeros), login name, e-mail or phone. */
    private Account find(String who) {
        if (who == null || who.isEmpty()) return null;
        String id = who.replaceFirst("^0+(?=.)", "");
        if (accounts.containsKey(id)) return accounts.get(id);
        for (Account a : accounts.values()) {
            if (who.equalsIgnoreCase(a.login) || who.equalsIgnoreCase(a.email) || (!a.phone.isEmpty() && who.equals(a.phone))) {
                return a;
            }
        }
        return null;
    }

    private List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String item : list == null ? new String[0] : list.split(",")) {
            Account a = find(item.trim());
            ids.add(a == null ? item.trim() : a.id);
        }
        return ids;
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return md5(Base64.getEncoder().encodeToString(bytes));
    }

    private static JSONObject code(int c) throws JSONException {
        return new JSONObject().put("c", c);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    private static JSONObject error(int err, String msg) throws JSONException {
        return new JSONObject().put("code", 0).put("err", err).put("msg", msg);
    }

    private static Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
    }

    private static Response compressed(JSONObject o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] body = bytes.toByteArray();
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(body), body.length);
    }

    // ---- the DES-CBC envelope of the login protocol: the key is every second character of characters 8..24 of
    // the key text's MD5, the IV the key text's first 8 bytes, and the plain text carries its own MD5 in front.

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String keyText) throws Exception {
        String digest = md5(keyText).substring(8, 24);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < digest.length(); i += 2) key.append(digest.charAt(i));
        byte[] iv = new byte[8];
        byte[] text = keyText.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, iv, 0, Math.min(8, text.length));
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.toString().getBytes(StandardCharsets.UTF_8), "DES"), new IvParameterSpec(iv));
        return cipher;
    }

    static String encrypt(String keyText, String clear) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, keyText).doFinal((md5(clear) + clear).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, once its MD5 checks out; anything else throws. */
    static String decrypt(String keyText, String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted.replace(' ', '+').trim());
        String text = new String(cipher(Cipher.DECRYPT_MODE, keyText).doFinal(data), StandardCharsets.UTF_8);
        if (text.length() < 32 || !md5(text.substring(32)).equals(text.substring(0, 32))) {
            throw new IllegalArgumentException("digest mismatch");
        }
        return text.substring(32);
    }
}
