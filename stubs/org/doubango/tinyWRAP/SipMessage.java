// Stand-in for org.doubango.tinyWRAP.SipMessage, a SIP request or response of the doubango engine (a native
// library that no registry serves). Header values are kept as on the wire (From: <sip:alice@realm>;tag=...);
// a header is found by its name in any case or by its compact form (f, t, i, c, m, s, l).
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SipMessage {
    private static final String[][] COMPACT = {{"f", "from"}, {"t", "to"}, {"i", "call-id"}, {"c", "content-type"},
            {"m", "contact"}, {"s", "subject"}, {"l", "content-length"}};

    private final tsip_request_type_t method;
    private final short code;
    private final String phrase;
    private final List<String[]> headers = new ArrayList<>();
    private byte[] content;

    private SipMessage(tsip_request_type_t method, short code, String phrase) {
        this.method = method;
        this.code = code;
        this.phrase = phrase;
    }

    static SipMessage request(tsip_request_type_t method, String from, String to, String callId) {
        return new SipMessage(method, (short) 0, null)
                .header("From", "<" + from + ">;tag=" + newId().substring(0, 8))
                .header("To", "<" + to + ">")
                .header("Call-ID", callId)
                .header("CSeq", "1 " + method.name().substring(5));
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A request in the dialog of this INVITE, sent by its caller or by its callee. */
    SipMessage inDialog(tsip_request_type_t method, boolean byCallee) {
        return new SipMessage(method, (short) 0, null)
                .header("From", g(byCallee ? "To" : "From"))
                .header("To", g(byCallee ? "From" : "To"))
                .header("Call-ID", g("Call-ID"))
                .header("CSeq", "2 " + method.name().substring(5));
    }

    /** The answer to this request: same From, To, Call-ID and CSeq. */
    SipMessage response(int code, String phrase) {
        SipMessage r = new SipMessage(method, (short) code, phrase);
        for (String name : new String[]{"From", "To", "Call-ID", "CSeq"}) {
            r.header(name, g(name));
        }
        return r;
    }

    SipMessage header(String name, String value) {
        if (value != null) {
            headers.add(new String[]{name, value});
        }
        return this;
    }

    SipMessage headers(Iterable<String[]> more) {
        for (String[] h : more) {
            header(h[0], h[1]);
        }
        return this;
    }

    SipMessage content(String type, byte[] body) {
        content = body;
        return header("Content-Type", type).header("Content-Length", String.valueOf(body.length));
    }

    String phrase() {
        return phrase;
    }

    /** The method of a request, or of the request that a response answers. */
    public tsip_request_type_t b() {
        return method;
    }

    /** The status code of a response; 0 for a request. */
    public short c() {
        return code;
    }

    /** The body, or null. */
    public byte[] e() {
        return content;
    }

    /** The first value of a header, or null. */
    public String g(String name) {
        return h(name, 0L);
    }

    /** The value at an index among the headers of that name, or null. */
    public String h(String name, long index) {
        String wanted = longName(name);
        long i = 0;
        for (String[] h : headers) {
            if (longName(h[0]).equals(wanted) && i++ == index) {
                return h[1];
            }
        }
        return null;
    }

    /** True for a response, false for a request. */
    public boolean i() {
        return code != 0;
    }

    private static String longName(String name) {
        String n = name.toLowerCase();
        for (String[] pair : COMPACT) {
            if (pair[0].equals(n)) {
                return pair[1];
            }
        }
        return n;
    }
}
