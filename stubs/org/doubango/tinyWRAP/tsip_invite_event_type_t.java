// Stand-in for the doubango engine's INVITE event types (org.doubango.tinyWRAP, not served): the ones the app's
// SipCallback switches on. The SIP stand-in raises i_newcall, i_request (a CANCEL) and ao_request (180, 200);
// m_report_peer comes from a media layer, which does not run here.
package org.doubango.tinyWRAP;

public enum tsip_invite_event_type_t {
    tsip_i_newcall,
    tsip_i_request,
    tsip_ao_request,
    tsip_m_report_peer
}
