/*
 * Base for discovery probes: subclasses build the bytes to send, and the no-argument constructor
 * starts with an empty name and an empty payload.
 */
package onvif.model;

public abstract class ProbeRequest {
    private String name;
    private byte[] payload;

    public ProbeRequest() {
        this("", new byte[0]);
    }

    public ProbeRequest(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }

    public abstract byte[] buildPayload();
}
