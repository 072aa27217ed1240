package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class SpriteAtlas {
    private HashMap regions = new HashMap();
    public Texture texture;

    public SpriteAtlas(GL10 gl, Context appContext, String s) {

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(appContext.getAssets().open(s))
            );
            // Fixed header layout: a skipped line, the texture file name under "tex/", a skipped
            // line, the filter line, and another skipped line. Then each record is seven lines:
            // name, flag, offset, size, skipped, origin, skipped.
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
            String str = reader.readLine();
            while (str != null) {
                // Each field line must read "key: value", and pairs must be split by ", ". Only
                // IOException is caught, so a malformed or truncated record throws out of the
                // constructor.
                boolean active = Boolean.parseBoolean(reader.readLine().split(": ")[1]);
                String[] offxy = reader.readLine().split(": ")[1].split(", ");
                float ox = Float.parseFloat(offxy[0]);
                float oy = Float.parseFloat(offxy[1]);
                String[] whl = reader.readLine().split(": ")[1].split(", "); //!width height
                float width = Float.parseFloat(whl[0]);
                float height = Float.parseFloat(whl[1]);
                reader.readLine();
                String[] orixy = reader.readLine().split(": ")[1].split(", ");
                float orix = Float.parseFloat(orixy[0]);
                float oriy = Float.parseFloat(orixy[1]);
                reader.readLine();
                // name of the next region, or null at the end of the file
                String next = reader.readLine();
                if (active) {
                    // When the flag is true, width with height and the two origin values are
                    // stored swapped, and flipped is set. SpriteBatch then maps the texture
                    // corners in the turned order.
                    TextureRegion tr = new TextureRegion(texture, ox, oy, height, width, true, -oriy, -orix);
                    regions.put(str, tr);
                } else {
                    TextureRegion tr = new TextureRegion(texture, ox, oy, width, height, false, -orix, -oriy);
                    regions.put(str, tr);
                }
                str = next;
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
            return new Sprite((TextureRegion) regions.get(name));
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
