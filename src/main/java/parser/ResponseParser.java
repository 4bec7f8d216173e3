package parser;

import android.net.Uri;

import com.ixvatro.onvif.onvifcamera.DiscoveryMode;
import com.ixvatro.onvif.onvifcamera.OnvifCamera;
import com.ixvatro.onvif.onvifcamera.OnvifResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the cameras out of one discovery answer. An ONVIF (WS-Discovery) answer holds a
 * ProbeMatch per device, with its service addresses (XAddrs) and its scopes, of which
 * ".../name/<name>" names it; an SSDP (UPnP) answer gives the device's address in its LOCATION
 * header. A device that gives no address is known by the host the answer came from.
 */
public class ResponseParser {
    private static final Pattern PROBE_MATCH = Pattern.compile("<(\\w+:)?ProbeMatch\\b.*?</(\\w+:)?ProbeMatch>", Pattern.DOTALL);
    private static final Pattern X_ADDRS = Pattern.compile("<(\\w+:)?XAddrs>([^<]*)<");
    private static final Pattern SCOPES = Pattern.compile("<(\\w+:)?Scopes[^>]*>([^<]*)<");
    private static final Pattern LOCATION = Pattern.compile("(?im)^location:\\s*(\\S+)");

    private final DiscoveryMode mode;
    private String hostName;

    public ResponseParser(DiscoveryMode mode) {
        this.mode = mode;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public List<OnvifCamera> parse(OnvifResponse response) {
        String text = response.getContent();
        List<OnvifCamera> cameras = new ArrayList<>();
        if (mode == DiscoveryMode.UPNP) {
            Matcher location = LOCATION.matcher(text);
            cameras.add(new OnvifCamera(location.find() ? location.group(1) : hostName));
            return cameras;
        }
        Matcher match = PROBE_MATCH.matcher(text);
        while (match.find()) {
            String block = match.group();
            Matcher addresses = X_ADDRS.matcher(block);
            String address = addresses.find() ? addresses.group(2).trim().split("\\s+")[0] : "";
            OnvifCamera camera = new OnvifCamera(address.isEmpty() ? hostName : address);
            Matcher scopes = SCOPES.matcher(block);
            if (scopes.find()) {
                for (String scope : scopes.group(2).trim().split("\\s+")) {
                    int at = scope.indexOf("/name/");
                    if (at >= 0) {
                        camera.setName(Uri.decode(scope.substring(at + 6)));
                    }
                }
            }
            cameras.add(camera);
        }
        return cameras;
    }
}
