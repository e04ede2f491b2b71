/*
 * Stand-in for OpenCV's Android loader (OpenCV for Android is not served by any registry): it
 * reports whether OpenCV's native library can be loaded on this machine.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
