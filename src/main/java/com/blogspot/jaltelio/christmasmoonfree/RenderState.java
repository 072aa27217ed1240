package com.blogspot.jaltelio.christmasmoonfree;

/**
 * GL state shared by the sprite batches of one context: the texture name bound last.
 */
class RenderState {
    /**
     * Starts at 0, a name glGenTextures never hands out.
     */
    int boundTexture;
}
