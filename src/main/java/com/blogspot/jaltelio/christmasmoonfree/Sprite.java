/*
 * Holds one quad's position, size, scale, rotation and an opaque white color over a TextureRegion,
 * and draws it through a SpriteBatch. The size, scale and origin setters also rewrite the region's
 * origin. SpriteAtlas.getSprite gives every Sprite of one name the same TextureRegion, so those
 * writes reach all such sprites, and the last setter called wins.
 */
package com.blogspot.jaltelio.christmasmoonfree;

public class Sprite {

    public float posX = 0f, posY = 0f;

    public float width = 10, height = 10;

    public float originalWidth = 10, originalHeight = 10;

    private float scaleX = 1, scaleY = 1;

    private float originX = 0f, originY = 0f;

    public float rotation = 0f;

    private float[] color = new float[]{1,1,1,1};

    TextureRegion region;

    public Sprite (TextureRegion region) {
        this.region = region;
        this.width = region.regionWidth;
        this.height = region.regionHeight;
        this.originalWidth = width;
        this.originalHeight = height;
        this.originX = region.originX;
        this.originY = region.originY;
    }

    public void setSize(float width, float height){
        this.width = width;
        this.height = height;
        // The origin grows with the size ratio: an original width of 10 resized to 20 gives x = 2,
        // so the region origin becomes twice originX.
        float x = width / originalWidth;
        float y = height / originalHeight;
        region.setOrigin(x *originX, y*originY);
    }

    public void setRotation (float degrees) {
        this.rotation = degrees;
    }

    public void setPosition (float x, float y) {
        this.posX = x;
        this.posY = y;
    }

    public void translate (float xAmount, float yAmount) {
        this.posX += xAmount;
        this.posY += yAmount;
    }

    public void setScale (float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // This replaces any origin setSize wrote, because it scales the stored originX and originY
        // and not the resized origin.
        region.setOrigin(originX*this.scaleX, originY*this.scaleY);
    }

    public void setOrigin (float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
        region.setOrigin(originX, originY);
    }

    public void draw (SpriteBatch spriteBatch) {
        // The branch taken must match the batch's vertex layout. A rotation of exactly 0 takes the
        // axis-aligned path, which needs no sine or cosine.
        if (spriteBatch.hasColors) {
            if (rotation == 0)
                spriteBatch.drawRegion(posX, posY, width * scaleX, height * scaleY, region, color);
            else
                spriteBatch.drawRotatedRegion(posX, posY, width * scaleX, height * scaleY, rotation, region, color);
        }
        else
        {
            if (rotation == 0)
                spriteBatch.drawRegion(posX, posY, width * scaleX, height * scaleY, region);
            else
                spriteBatch.drawRotatedRegion(posX, posY, width * scaleX, height * scaleY, rotation, region);
        }
    }
}
