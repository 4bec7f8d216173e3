/*
 * Loads the native algorithm library on first companion use and exposes a static JNI recognition
 * call returning ints.
 */
package com.jalterix.algorithm

internal abstract class Recognition
{
    companion object
    {
        private val TAG = "Recognition"

        init {
            System.loadLibrary("algorithm")
        }

        @JvmStatic
        external fun pointerRecognitionFromJNI(param:String,modelPathCfg:String,labels:Array<String>,stepSize:DoubleArray,stepTime:IntArray,dsteps:IntArray,osteps:IntArray) : IntArray
    }
}
