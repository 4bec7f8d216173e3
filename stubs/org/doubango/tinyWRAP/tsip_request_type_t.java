// Stand-in for the doubango engine's SIP method enum (org.doubango.tinyWRAP, a native library that no registry
// serves): the methods of the messages that the SIP stand-in (SipStack, SipServer) sends and hands to the app.
package org.doubango.tinyWRAP;

public enum tsip_request_type_t {
    tsip_INVITE,
    tsip_BYE,
    tsip_CANCEL,
    tsip_REGISTER,
    tsip_MESSAGE,
    tsip_OPTIONS
}
