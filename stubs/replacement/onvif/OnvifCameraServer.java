// Small working replacement of an ONVIF PTZ camera (no camera can be had here), on this machine's
// loopback: it answers WS-Discovery probes over UDP with a ProbeMatch, and serves the device, media
// and PTZ SOAP operations that the app calls over HTTP (NanoHTTPD), checking the WS-Security
// password digest. Its PTZ position moves with the requests; presets and profiles are kept.
package replacement.onvif;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public final class OnvifCameraServer extends NanoHTTPD implements Closeable {
    private static final String SCHEMA = "http://www.onvif.org/ver10/schema";
    private static final String[][] SERVICES = {
            {"http://www.onvif.org/ver10/device/wsdl", "/onvif/device_service"},
            {"http://www.onvif.org/ver10/media/wsdl", "/onvif/media_service"},
            {"http://www.onvif.org/ver20/media/wsdl", "/onvif/media2_service"},
            {"http://www.onvif.org/ver20/ptz/wsdl", "/onvif/ptz_service"},
    };

    private final String model;
    private final String username;
    private final String password;
    private final String streamUri;
    private final String endpoint = "urn:uuid:" + UUID.randomUUID();
    private final DatagramSocket discovery;
    private final Map<String, String> profiles = new LinkedHashMap<>();
    private final Map<String, float[]> presets = new HashMap<>();
    private final float[] position = new float[3];
    private final float[] velocity = new float[3];

    /** A camera of the given model whose profiles all stream from streamUri. */
    public OnvifCameraServer(String model, String username, String password, String streamUri) throws IOException {
        super("127.0.0.1", 0);
        this.model = model;
        this.username = username;
        this.password = password;
        this.streamUri = streamUri;
        profiles.put("profile_1", "MainStream");
        start(SOCKET_READ_TIMEOUT, true);
        discovery = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(this::answerProbes, "OnvifDiscoveryResponder");
        responder.setDaemon(true);
        responder.start();
    }

    /** Where WS-Discovery probes reach this camera. */
    public InetSocketAddress discoveryAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), discovery.getLocalPort());
    }

    public String deviceServiceUrl() {
        return "http://127.0.0.1:" + getListeningPort() + SERVICES[0][1];
    }

    /** Pan, tilt and zoom now. */
    public synchronized float[] position() {
        return position.clone();
    }

    @Override
    public void close() {
        stop();
        discovery.close();
    }

    private void answerProbes() {
        byte[] buffer = new byte[8192];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!operation(probe).equals("Probe")) continue;
                String types = value(probe, "Types");
                if (types != null && !types.contains("NetworkVideoTransmitter")) continue;
                String match = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                        + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                        + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>"
                        + "<a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID><a:RelatesTo>" + value(probe, "MessageID") + "</a:RelatesTo>"
                        + "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>"
                        + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header>"
                        + "<s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>" + endpoint + "</a:Address></a:EndpointReference>"
                        + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                        + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/type/ptz onvif://www.onvif.org/name/" + model.replace(' ', '_')
                        + " onvif://www.onvif.org/hardware/" + model.replace(' ', '_') + "</d:Scopes>"
                        + "<d:XAddrs>" + deviceServiceUrl() + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
                byte[] reply = match.getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return fault("Receiver", "ter:Action", e.toString());
        }
        String request = files.getOrDefault("postData", "");
        if (!authorized(request)) return fault("Sender", "ter:NotAuthorized", "The login is wrong");
        String operation = operation(request);
        String body = answer(operation, request);
        if (body == null) return fault("Receiver", "ter:ActionNotSupported", operation + " is not supported");
        return newFixedLengthResponse(Response.Status.OK, "application/soap+xml; charset=utf-8", envelope(body));
    }

    private synchronized String answer(String operation, String request) {
        String token = value(request, "ProfileToken");
        if (token != null && !profiles.containsKey(token)) return null;
        switch (operation) {
            case "GetServices": {
                StringBuilder services = new StringBuilder("<tds:GetServicesResponse xmlns:tds=\"" + SERVICES[0][0] + "\">");
                for (String[] service : SERVICES) {
                    services.append("<tds:Service><tds:Namespace>").append(service[0]).append("</tds:Namespace><tds:XAddr>http://127.0.0.1:")
                            .append(getListeningPort()).append(service[1]).append("</tds:XAddr></tds:Service>");
                }
                return services.append("</tds:GetServicesResponse>").toString();
            }
            case "GetDeviceInformation":
                return "<tds:GetDeviceInformationResponse xmlns:tds=\"" + SERVICES[0][0] + "\"><tds:Manufacturer>Replacement</tds:Manufacturer><tds:Model>"
                        + model + "</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>" + endpoint.hashCode()
                        + "</tds:SerialNumber><tds:HardwareId>" + model + "</tds:HardwareId></tds:GetDeviceInformationResponse>";
            case "GetProfiles": {
                StringBuilder list = new StringBuilder("<tr2:GetProfilesResponse xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\" xmlns:tt=\"" + SCHEMA + "\">");
                for (Map.Entry<String, String> profile : profiles.entrySet()) {
                    list.append("<tr2:Profiles token=\"").append(profile.getKey()).append("\"><tt:Name>").append(profile.getValue())
                            .append("</tt:Name><tr2:Configurations><tr2:VideoEncoder><tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>1280</tt:Width>")
                            .append("<tt:Height>720</tt:Height></tt:Resolution></tr2:VideoEncoder></tr2:Configurations></tr2:Profiles>");
                }
                return list.append("</tr2:GetProfilesResponse>").toString();
            }
            case "CreateProfile": {
                String created = "profile_" + (profiles.size() + 1);
                profiles.put(created, value(request, "Name"));
                return "<tr2:CreateProfileResponse xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\"><tr2:Token>" + created + "</tr2:Token></tr2:CreateProfileResponse>";
            }
            case "GetStreamUri":
                return "<tr2:GetStreamUriResponse xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\"><tr2:Uri>" + streamUri + "</tr2:Uri></tr2:GetStreamUriResponse>";
            case "GetNodes":
                return "<tptz:GetNodesResponse xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"" + SCHEMA + "\"><tptz:PTZNode token=\"node_1\">"
                        + "<tt:SupportedPTZSpaces><tt:ContinuousPanTiltVelocitySpace>" + range("XRange") + range("YRange") + "</tt:ContinuousPanTiltVelocitySpace>"
                        + "<tt:ContinuousZoomVelocitySpace>" + range("XRange") + "</tt:ContinuousZoomVelocitySpace></tt:SupportedPTZSpaces>"
                        + "<tt:HomeSupported>true</tt:HomeSupported></tptz:PTZNode></tptz:GetNodesResponse>";
            case "GetConfigurations":
            case "GetCompatibleConfigurations":
                return "<tptz:" + operation + "Response xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"" + SCHEMA + "\"><tptz:PTZConfiguration token=\"ptz_1\">"
                        + "<tt:NodeToken>node_1</tt:NodeToken><tt:DefaultPTZSpeed><tt:PanTilt x=\"0.5\" y=\"0.5\"/><tt:Zoom x=\"0.5\"/></tt:DefaultPTZSpeed>"
                        + "<tt:DefaultPTZTimeout>PT5S</tt:DefaultPTZTimeout><tt:PanTiltLimits><tt:Range>" + range("XRange") + range("YRange")
                        + "</tt:Range></tt:PanTiltLimits><tt:ZoomLimits><tt:Range>" + range("XRange") + "</tt:Range></tt:ZoomLimits></tptz:PTZConfiguration></tptz:" + operation + "Response>";
            case "GetMetadataConfigurations":
                return "<trt:GetMetadataConfigurationsResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"/>";
            case "GetPresets": {
                StringBuilder list = new StringBuilder("<tptz:GetPresetsResponse xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"" + SCHEMA + "\">");
                for (Map.Entry<String, float[]> preset : presets.entrySet()) {
                    list.append("<tptz:Preset token=\"").append(preset.getKey()).append("\"><tt:Name>").append(preset.getKey()).append("</tt:Name>")
                            .append(point("tt:PTZPosition", preset.getValue())).append("</tptz:Preset>");
                }
                return list.append("</tptz:GetPresetsResponse>").toString();
            }
            case "GetStatus":
                return "<tptz:GetStatusResponse xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"" + SCHEMA + "\"><tptz:PTZStatus>"
                        + point("tt:Position", position) + "<tt:MoveStatus><tt:PanTilt>" + (velocity[0] != 0 || velocity[1] != 0 ? "MOVING" : "IDLE")
                        + "</tt:PanTilt><tt:Zoom>" + (velocity[2] != 0 ? "MOVING" : "IDLE") + "</tt:Zoom></tt:MoveStatus></tptz:PTZStatus></tptz:GetStatusResponse>";
            case "ContinuousMove":
                System.arraycopy(vector(request), 0, velocity, 0, 3);
                return ptzReply(operation);
            case "RelativeMove": {
                float[] step = vector(request);
                for (int i = 0; i < 3; i++) position[i] = Math.max(-1f, Math.min(1f, position[i] + step[i]));
                return ptzReply(operation);
            }
            case "Stop":
                if (!"true".equals(value(request, "Zoom"))) velocity[0] = velocity[1] = 0;
                if (!"true".equals(value(request, "PanTilt"))) velocity[2] = 0;
                return ptzReply(operation);
            case "GotoHomePosition":
                position[0] = position[1] = position[2] = 0;
                return ptzReply(operation);
            case "SetPreset": {
                String preset = value(request, "PresetToken");
                presets.put(preset, position.clone());
                return "<tptz:SetPresetResponse xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\"><tptz:PresetToken>" + preset + "</tptz:PresetToken></tptz:SetPresetResponse>";
            }
            case "GotoPreset": {
                float[] preset = presets.get(value(request, "PresetToken"));
                if (preset == null) return null;
                System.arraycopy(preset, 0, position, 0, 3);
                return ptzReply(operation);
            }
            default:
                return null;
        }
    }

    /** The password digest of the UsernameToken: Base64(SHA-1(nonce + created + password)). */
    private boolean authorized(String request) {
        String nonce = value(request, "Nonce");
        String created = value(request, "Created");
        if (!username.equals(value(request, "Username")) || nonce == null || created == null) return false;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(nonce));
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest(password.getBytes(StandardCharsets.UTF_8))).equals(value(request, "Password"));
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return false;
        }
    }

    private static float[] vector(String request) {
        float[] v = new float[3];
        Matcher panTilt = Pattern.compile("<(?:\\w+:)?PanTilt[^>]*\\sx=\"([^\"]+)\"[^>]*\\sy=\"([^\"]+)\"").matcher(request);
        if (panTilt.find()) {
            v[0] = Float.parseFloat(panTilt.group(1));
            v[1] = Float.parseFloat(panTilt.group(2));
        }
        Matcher zoom = Pattern.compile("<(?:\\w+:)?Zoom[^>]*\\sx=\"([^\"]+)\"").matcher(request);
        if (zoom.find()) v[2] = Float.parseFloat(zoom.group(1));
        return v;
    }

    private static String range(String axis) {
        return "<tt:" + axis + "><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:" + axis + ">";
    }

    private static String point(String element, float[] p) {
        return "<" + element + "><tt:PanTilt x=\"" + p[0] + "\" y=\"" + p[1] + "\"/><tt:Zoom x=\"" + p[2] + "\"/></" + element + ">";
    }

    private static String ptzReply(String operation) {
        return "<tptz:" + operation + "Response xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static Response fault(String code, String subcode, String reason) {
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/soap+xml; charset=utf-8", envelope(
                "<s:Fault><s:Code><s:Value>s:" + code + "</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code>"
                        + "<s:Reason><s:Text xml:lang=\"en\">" + reason + "</s:Text></s:Reason></s:Fault>"));
    }

    /** The first element of the SOAP body. */
    private static String operation(String envelope) {
        Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(envelope);
        return m.find() ? m.group(1) : "";
    }

    /** The text of the first element of this local name, or null. */
    private static String value(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
