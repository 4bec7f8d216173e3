/*
 * Declares an empty abstract type with no fields, methods or constructors.
 */
package com.pelnerio.norlevan.service;

public abstract class PlaceholderBaseA {
}
