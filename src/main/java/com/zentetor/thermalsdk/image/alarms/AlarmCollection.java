/*
 * Package-private class that declares no fields, constructors or methods.
 */
package com.zentetor.thermalsdk.image.alarms;

class AlarmCollection {
}
