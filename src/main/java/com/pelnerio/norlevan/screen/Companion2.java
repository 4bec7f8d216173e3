/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.pelnerio.norlevan.screen;

public abstract class Companion2 {
}
