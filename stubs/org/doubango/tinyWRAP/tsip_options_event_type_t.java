// Stand-in for the doubango engine's OPTIONS event types (org.doubango.tinyWRAP, not served): an OPTIONS the
// server sends to this stack, and the answer to one this stack sent (OptionsSession.send).
package org.doubango.tinyWRAP;

public enum tsip_options_event_type_t {
    tsip_i_options,
    tsip_ao_options
}
