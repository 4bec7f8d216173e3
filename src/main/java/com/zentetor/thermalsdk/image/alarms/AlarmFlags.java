/*
 * Package-private enum of alarm flags: NONE plus two ISO values that share names with Alarm's
 * accessors.
 */
package com.zentetor.thermalsdk.image.alarms;

enum AlarmFlags {
    NONE,
    ISO_INDICATION,
    ISO_COVERAGE
}
