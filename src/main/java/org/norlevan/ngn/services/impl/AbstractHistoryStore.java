/*
 * An abstract class that declares no fields, constructors or methods.
 */
package org.norlevan.ngn.services.impl;

public abstract class AbstractHistoryStore {
}
