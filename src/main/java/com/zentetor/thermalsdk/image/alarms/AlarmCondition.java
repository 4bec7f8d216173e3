/*
 * Package-private enum of alarm conditions, with an INVALID constant alongside the comparison
 * values.
 */
package com.zentetor.thermalsdk.image.alarms;

enum AlarmCondition {
    BELOW,
    ABOVE,
    MATCH,
    INVALID
}
