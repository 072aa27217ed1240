package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class SpriteAtlas {
    private HashMap<String, TextureRegion> regions = new HashMap<String, TextureRegion>();
    public Texture texture;

    public SpriteAtlas(GL10 gl, Context appContext, String packPath) {

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(appContext.getAssets().open(packPath))
            );
            // Fixed header layout: a skipped line, the texture file name under "tex/", the format
            // line (skipped), the filter line, and the repeat line (skipped). Then each record is
            // seven lines: name, rotate, xy, size, orig (skipped), offset, index (skipped).
            reader.readLine();
            String tex = reader.readLine();
            texture = new Texture(gl, appContext, "tex/" + tex);
            reader.readLine();
            String filter = reader.readLine();
            // Nearest filtering applies unless the filter line contains "Linear". The same value
            // is used for both filter arguments.
            int texFilter = GL10.GL_NEAREST;
            if (filter.contains("Linear"))
                texFilter = GL10.GL_LINEAR;
            texture.bind();
            texture.setFilter(texFilter, texFilter);
            reader.readLine();
            String name = reader.readLine();
            while (name != null) {
                // Each field line must read "key: value", and pairs must be split by ", ". Only
                // IOException is caught, so a malformed or truncated record throws out of the
                // constructor.
                boolean rotate = Boolean.parseBoolean(reader.readLine().split(": ")[1]);
                String[] xy = reader.readLine().split(": ")[1].split(", ");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                String[] size = reader.readLine().split(": ")[1].split(", ");
                float width = Float.parseFloat(size[0]);
                float height = Float.parseFloat(size[1]);
                reader.readLine();
                String[] offset = reader.readLine().split(": ")[1].split(", ");
                float offsetX = Float.parseFloat(offset[0]);
                float offsetY = Float.parseFloat(offset[1]);
                reader.readLine();
                // name of the next region, or null at the end of the file
                String next = reader.readLine();
                if (rotate) {
                    // When rotate is true, width with height and the two offset values are
                    // stored swapped, and the region is marked rotated. SpriteBatch then maps the
                    // texture corners in the turned order.
                    TextureRegion tr = new TextureRegion(texture, x, y, height, width, true, -offsetY, -offsetX);
                    regions.put(name, tr);
                } else {
                    TextureRegion tr = new TextureRegion(texture, x, y, width, height, false, -offsetX, -offsetY);
                    regions.put(name, tr);
                }
                name = next;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call wraps the same shared TextureRegion. Size, scale or origin changes on one returned
     * sprite move the region origin for every sprite from this name.
     */
    public Sprite getSprite(String name) {
        if (regions.containsKey(name))
            return new Sprite(regions.get(name));
        else
            return null;
    }

    public void dispose() {
        if (texture != null)
            try {
                texture.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        // After dispose, getSprite throws NullPointerException because regions is null.
        regions = null;
    }
}
