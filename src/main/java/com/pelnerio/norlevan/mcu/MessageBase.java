/*
 * Declares an empty abstract base type with no members.
 */
package com.pelnerio.norlevan.mcu;

public abstract class MessageBase {

}
