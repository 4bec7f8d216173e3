/*
 * Isotherm subclass that adds no members beyond the base appearance and contrast colour accessors.
 */
package com.zentetor.thermalsdk.image.isotherms;

class IsothermInterval extends Isotherm {
}
