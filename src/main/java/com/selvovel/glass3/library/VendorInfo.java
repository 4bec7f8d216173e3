/*
 * Holds string constants only: eight product model names and two ISP version identifiers.
 */
package com.selvovel.glass3.library;

public class VendorInfo {
    public static final String PRODUCT_NAME_G25A = "G25A";
    public static final String PRODUCT_NAME_G25B = "G25B";
    public static final String PRODUCT_NAME_G26 = "G26";
    public static final String PRODUCT_NAME_G26X = "G26X";
    public static final String PRODUCT_NAME_G30 = "G30";
    public static final String PRODUCT_NAME_G40 = "G40";
    public static final String PRODUCT_NAME_R10 = "R10";
    public static final String PRODUCT_NAME_R11 = "R11";

    public static final String ISP_VERSION_G25A = "B007";
    /**
     * One ISP version string is named for two models together, unlike the single-model constant
     * above it.
     */
    public static final String ISP_VERSION_G25B_G26 = "C002";
}
