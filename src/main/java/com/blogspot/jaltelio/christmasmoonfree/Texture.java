package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * An image from the assets, uploaded into a new GL texture. width and height are the image's size
 * in pixels.
 */
public class Texture {
    final GL10 gl;
    public int handle;
    public int width;
    public int height;

    public Texture(GL10 gl, Context context, String assetPath) throws IOException {
        this.gl = gl;
        InputStream in = context.getAssets().open(assetPath);
        // decodeStream gives null for data it cannot decode, and then getWidth throws.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        handle = names[0];
        // Bound first because texImage2D uploads into the texture bound on the context current on
        // this thread.
        bind();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels are now in GL, so the bitmap's memory is freed; it must not be used after
        // this.
        bitmap.recycle();
    }

    public void bind() {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, handle);
    }

    /**
     * Applies to the bound texture, so bind first.
     */
    public void setFilter(int minFilter, int magFilter) {
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter);
    }

    public void release() {
        gl.glDeleteTextures(1, new int[]{handle}, 0);
    }
}
