/*
 * Package-private class in the image processing package that declares no members.
 */
package com.zentetor.thermalsdk.image.imageprocessing;

class ImageProcessing {
}
