package com.blogspot.jaltelio.christmasmoonfree;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL config that EglHelper creates its context and window surfaces with.
 */
interface ConfigChooser {
    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
