package com.blogspot.jaltelio.christmasmoonfree;

/**
 * A rectangle of a texture, given in image pixels from the top left. (u1, v1) is its lower left
 * corner and (u2, v2) its upper right, so v1 is the region's bottom row in the image.
 */
public class TextureRegion {
    public float regionWidth, regionHeight;
    public float originX, originY;
    public float u1, v1, u2, v2;
    public boolean rotated;

    public TextureRegion(Texture texture, float x, float y, float width, float height,
                         boolean rotated, float originX, float originY) {
        regionWidth = width;
        regionHeight = height;
        this.rotated = rotated;
        setOrigin(originX, originY);
        u1 = x / texture.width;
        // v grows downward in the image, so the bottom row is y + height. A 256x512 region at 0, 0
        // of a 512x1024 image gives v1 0.5 and v2 0.
        v1 = (y + height) / texture.height;
        u2 = (x + width) / texture.width;
        v2 = y / texture.height;
    }

    public void setOrigin(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
    }
}
