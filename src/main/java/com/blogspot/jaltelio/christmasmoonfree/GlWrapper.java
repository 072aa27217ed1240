package com.blogspot.jaltelio.christmasmoonfree;

import javax.microedition.khronos.opengles.GL;

/**
 * Takes a GL object and returns the GL to use in its place.
 */
interface GlWrapper {
    GL wrap(GL gl);
}
