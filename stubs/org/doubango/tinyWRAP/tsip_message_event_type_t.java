// Stand-in for the doubango engine's MESSAGE event types (org.doubango.tinyWRAP, not served).
package org.doubango.tinyWRAP;

public enum tsip_message_event_type_t {
    tsip_i_message,
    tsip_ao_message
}
