package com.zentetor.thermalsdk.image;

/**
 * Indicates that an error occurred during the processing of a thermal image.
 *
 */
public class ThermalException extends Exception {}
