/*
 * Stand-in for Android's GL binding, whose natives don't exist off a device: EGL10's constants make
 * one through EGLContextImpl, and nothing here draws.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Unlike Android's GLImpl, this implements no GL10 calls.
 */
public class GLImpl implements GL {
}
