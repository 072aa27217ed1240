/*
 * Collects textured quads into one float array and draws them with a single indexed triangle call.
 * A frame calls bindTexture first, which binds only when the shared RenderState records another
 * handle and also resets the counters. It then makes any number of drawRegion or drawRotatedRegion
 * calls, then calls flush, which uploads the floats and draws them. Each quad is four vertices of
 * x, y, u, v, or of x, y, r, g, b, a, u, v when the batch is built with colors. The index list
 * that pairs them into triangles is written once, in the constructor.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import javax.microedition.khronos.opengles.GL10;

public class SpriteBatch {
    GL10 gl;
    RenderState state;
    /**
     * Quad capacity. Draw calls past it are dropped until bindTexture resets spriteCount.
     */
    final int maxSprites;
    /**
     * Staging array sized for maxSprites quads: 16 floats per quad without color, 32 with color.
     */
    final float[] vertices;
    final MeshBuffer mesh;
    /**
     * Counts floats written, not vertices; flush uploads this many.
     */
    int vertexOffset;
    /**
     * Counts the quads queued; flush draws six indices for each one.
     */
    int spriteCount;
    /**
     * Fixes the vertex layout for the batch's whole life; Sprite.draw reads it to pick the
     * matching overload.
     */
    boolean hasColors = false;
    public SpriteBatch(GL10 gl, int maxSprites, boolean color, RenderState state) {
        this.gl = gl;
        this.hasColors = color;
        this.state = state;
        this.maxSprites = maxSprites;
        this.vertices = !color ? new float[4  * 4 * maxSprites] : new float[4  * 8 * maxSprites];
        this.mesh = new MeshBuffer(gl, !color ? maxSprites * 4 : maxSprites * 8, maxSprites * 6, color, true);
        this.vertexOffset = 0;
        this.spriteCount = 0;
        // Every quad uses the same index pattern, so the list is filled once here: quad k uses
        // vertices 4k to 4k+3.
        short[] indices = new short[maxSprites
                * 6];
        int len = indices.length;
        short j = 0;
        // Triangles (j, j+1, j+2) and (j+2, j+3, j) cover the quad. For the second quad, i = 6 and
        // j = 4 give 4, 5, 6, 6, 7, 4. The indices are shorts, so they stay correct only up to
        // 8192 sprites, where the top index is 32767.
        for (int i = 0; i < len; i += 6, j += 4) {
            indices[i + 0] = (short) (j + 0);
            indices[i + 1] = (short) (j + 1);
            indices[i + 2] = (short) (j + 2);
            indices[i + 3] = (short) (j + 2);
            indices[i + 4] = (short) (j + 3);
            indices[i + 5] = (short) (j + 0);
        }
        // The index list is set only once. Flush replaces only vertices, so this list must cover
        // every quad a flush can draw.
        mesh.setIndices(indices, 0, indices.length);
    }

    public void bindTexture(Texture texture) {
        // RenderState is shared, so a texture handle it already records as bound is not bound
        // again.
        if (state.boundTexture != texture.handle)
            texture.bind();
        // Resetting the counters discards any quads queued and not yet flushed, so flush must come
        // before the next bind.
        spriteCount = 0;
        vertexOffset = 0;
        state.boundTexture = texture.handle;
    }

    public void flush () {
        // vertexOffset is a float count, so only the filled front of the array is uploaded.
        mesh.setVertices(vertices, 0, vertexOffset);
        mesh.begin();
        // Flush leaves spriteCount and vertexOffset as they are; only bindTexture clears them.
        mesh.draw(GL10.GL_TRIANGLES, 0, spriteCount * 6);
        mesh.end();
    }

    /**
     * Queues an unrotated quad whose region origin lands on (x, y). width and height are reused as
     * the right and top edges. For example, x = 100, y = 50, a size of 20 by 10 and an origin of
     * (10, 5) give left 90, right 110, bottom 45 and top 55.
     */
    public void drawRegion(float x, float y, float width, float height, TextureRegion region) {
        // A full batch skips the quad and gives the caller no sign of it.
        if (spriteCount < maxSprites) {
            width = x + width - region.originX;
            height = y + height - region.originY;
            x -= region.originX;
            y -= region.originY;

            // Rotated regions take their texture coordinates a corner later: (u2,v1), (u2,v2),
            // (u1,v2), (u1,v1). This turns the image a quarter turn to match the swapped size from
            // the atlas.
            if (region.rotated) {
                // Corners go lower left, lower right, upper right, upper left, which is the order
                // the constructor's triangles 0-1-2 and 2-3-0 expect.
                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;
            } else {
                // Unrotated mapping: u runs from u1 to u2 left to right, and v runs from v1 to v2
                // bottom to top.
                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;
            }
            // The quad is counted only after all four vertices are written, so flush draws only
            // complete quads.
            spriteCount++;
        }
    }
    /**
     * Uses the same edges and corner order as the overload above, with four color floats placed
     * between the position and the texture coordinates. color must hold at least four values, and
     * the batch must have been built with colors so that the array has 32 floats per quad.
     */
    public void drawRegion(float x, float y, float width, float height, TextureRegion region, float[] color) {
        if (spriteCount < maxSprites) {
            width = x + width - region.originX;
            height = y + height - region.originY;
            x -= region.originX;
            y -= region.originY;

            if (region.rotated) {
                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = y;
                // Every vertex of the quad gets the same color, so the tint is flat across the
                // sprite.
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;
            }
            else
            {
                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = y;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = width;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = x;
                vertices[vertexOffset++] = height;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;
            }
            spriteCount++;
        }
    }



    /**
     * Queues a quad turned around the region origin, with that origin placed on (x, y). Unlike in
     * drawRegion, width and height stay sizes, and each corner is rotated from its offset to the
     * origin.
     */
    public void drawRotatedRegion (float x, float y, float width, float height, float angle, TextureRegion region) {
        if (spriteCount < maxSprites) {
            // angle comes in degrees, as Sprite.setRotation stores it, and is scaled by DEG_TO_RAD
            // before Math.cos and Math.sin take it.
            angle *= AngleConversion.DEG_TO_RAD;

            // Each corner offset (dx, dy) from the origin is turned to (dx cos - dy sin, dx sin +
            // dy cos). This is a counterclockwise turn for a positive angle when y points up. The
            // lower left offset is (-originX, -originY), and the upper right offset is (width -
            // originX, height - originY).
            float cos = (float)Math.cos(angle);
            float sin = (float)Math.sin(angle);

            // lower left
            float llx = -region.originX * cos + region.originY * sin;
            float lly = -region.originX * sin - region.originY * cos;

            // lower right
            float lrx = (width - region.originX) * cos + region.originY * sin;
            float lry = (width - region.originX) * sin - region.originY * cos;

            // upper right
            float urx = (width - region.originX) * cos - (height - region.originY) * sin;
            float ury = (width - region.originX) * sin + (height - region.originY) * cos;

            // upper left
            float ulx = -region.originX * cos - (height - region.originY) * sin;
            float uly = sin * -region.originX + cos * (height - region.originY);

            // Adding (x, y) puts the origin on the given point. For example, 90 degrees (cos about
            // 0, sin 1) with x = 100, y = 50, a size of 20 by 10 and an origin of (10, 5) gives
            // corners (105, 40), (105, 60), (95, 60) and (95, 40): a 10 by 20 quad around the same
            // point.
            llx = llx + x;
            lly = lly + y;

            lrx = lrx + x;
            lry = lry + y;

            urx = urx + x;
            ury = ury + y;

            ulx = ulx + x;
            uly = uly + y;

            // The texture order matches drawRegion's rotated case, so atlas-rotated regions turn
            // the same way in both paths.
            if (region.rotated) {
                vertices[vertexOffset++] = llx;
                vertices[vertexOffset++] = lly;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = lrx;
                vertices[vertexOffset++] = lry;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = urx;
                vertices[vertexOffset++] = ury;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = ulx;
                vertices[vertexOffset++] = uly;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;
            }
            else
            {
                // Same vertex order as drawRegion, so the constructor's indices apply unchanged.
                vertices[vertexOffset++] = llx;
                vertices[vertexOffset++] = lly;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = lrx;
                vertices[vertexOffset++] = lry;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = urx;
                vertices[vertexOffset++] = ury;
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = ulx;
                vertices[vertexOffset++] = uly;
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;
            }

            spriteCount++;
        }
    }

    /**
     * Uses the same corner math as the overload above. Each vertex also carries the four color
     * floats between position and texture coordinates, which needs a batch built with colors.
     */
    public void drawRotatedRegion (float x, float y, float width, float height, float angle, TextureRegion region, float[] color) {
        if (spriteCount < maxSprites) {
            angle *= AngleConversion.DEG_TO_RAD;

            float cos = (float)Math.cos(angle);
            float sin = (float)Math.sin(angle);

            // lower left
            float llx = -region.originX * cos + region.originY * sin;
            float lly = -region.originX * sin - region.originY * cos;

            // lower right
            float lrx = (width - region.originX) * cos + region.originY * sin;
            float lry = (width - region.originX) * sin - region.originY * cos;

            // upper right
            float urx = (width - region.originX) * cos - (height - region.originY) * sin;
            float ury = (width - region.originX) * sin + (height - region.originY) * cos;

            // upper left
            float ulx = -region.originX * cos - (height - region.originY) * sin;
            float uly = sin * -region.originX + cos * (height - region.originY);

            // These corners must stay identical to the uncolored overload, or the same sprite
            // would land in different places depending on the batch layout.
            llx = llx + x;
            lly = lly + y;

            lrx = lrx + x;
            lry = lry + y;

            urx = urx + x;
            ury = ury + y;

            ulx = ulx + x;
            uly = uly + y;

            if (region.rotated) {
                vertices[vertexOffset++] = llx;
                vertices[vertexOffset++] = lly;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = lrx;
                vertices[vertexOffset++] = lry;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = urx;
                vertices[vertexOffset++] = ury;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = ulx;
                vertices[vertexOffset++] = uly;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;
            }
            else
            {
                vertices[vertexOffset++] = llx;
                vertices[vertexOffset++] = lly;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = lrx;
                vertices[vertexOffset++] = lry;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v1;

                vertices[vertexOffset++] = urx;
                vertices[vertexOffset++] = ury;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u2;
                vertices[vertexOffset++] = region.v2;

                vertices[vertexOffset++] = ulx;
                vertices[vertexOffset++] = uly;
                vertices[vertexOffset++] = color[0];
                vertices[vertexOffset++] = color[1];
                vertices[vertexOffset++] = color[2];
                vertices[vertexOffset++] = color[3];
                vertices[vertexOffset++] = region.u1;
                vertices[vertexOffset++] = region.v2;
            }

            // As in the other overloads, the quad is counted only after all 32 of its floats are
            // written.
            spriteCount++;
        }
    }
}
