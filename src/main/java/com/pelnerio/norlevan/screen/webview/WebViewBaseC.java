/*
 * Empty abstract class with no members, adding no behavior in this package.
 */
package com.pelnerio.norlevan.screen.webview;

abstract public class WebViewBaseC {
}
