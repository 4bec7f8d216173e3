/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package org.norlevan.ngn.utils;

public interface ContactListener {
}
