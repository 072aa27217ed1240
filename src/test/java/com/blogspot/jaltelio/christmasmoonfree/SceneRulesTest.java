/*
 * Checks single rules of the scene on a GL from StandInEgl: how many sprites a SpriteBatch keeps
 * and where it writes corners and texture coordinates, that Easing.smoothApproach stays within 0
 * and 1, and that a snow particle stays on a 1000 by 1000 screen under large offsets.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

@RunWith(GlSandboxRunner.class)
public class SceneRulesTest {

    /**
     * No context is made current on this thread, so StandInEgl records no upload sizes for
     * textures made here.
     */
    private final GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglCreateContext(null, null, null, null).getGL();

    /** The left half of the upper half of the medium pack's 512x1024 image. */
    private TextureRegion region(boolean rotated) throws Exception {
        Texture texture = new Texture(gl, RuntimeEnvironment.getApplication(), "tex/allfree_m.png");
        // On the 512x1024 image this gives u1 = 0, v1 = 512 / 1024 = 0.5, u2 = 0.5 and v2 = 0.
        return new TextureRegion(texture, 0, 0, 256, 512, rotated, 0, 0);
    }

    @Test
    public void spriteBatchDropsSpritesPastItsSize() throws Exception {
        SpriteBatch batch = new SpriteBatch(gl, 2, false, new RenderState());
        TextureRegion region = region(false);
        for (int i = 0; i < 3; i++) {
            batch.drawRegion(i, 0, 10, 10, region);
        }
        assertEquals(2, batch.spriteCount);
        // Two sprites of four corners, each x, y, u, v, fill 2 * 16 floats; the third draw adds
        // nothing.
        assertEquals(2 * 16, batch.vertexOffset);
    }

    @Test
    public void spriteBatchCornersOfPlainAndRotatedRegions() throws Exception {
        SpriteBatch batch = new SpriteBatch(gl, 2, false, new RenderState());
        batch.drawRegion(0, 0, 10, 20, region(false));
        // u, v of the lower left, lower right, upper right and upper left corners
        assertArrayEquals(new float[]{0, 0.5f, 0.5f, 0.5f, 0.5f, 0, 0, 0}, uv(batch, 0), 0f);
        batch.drawRotatedRegion(0, 0, 10, 20, 90, region(true));
        // In the rotated region each corner takes the u, v that the next corner counterclockwise
        // has in the plain one.
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f, 0, 0, 0, 0, 0.5f}, uv(batch, 1), 0f);
        // Corners of the 10 by 20 quad turned 90 degrees counterclockwise about (0, 0): (10, 0)
        // goes to (0, 10) and (10, 20) to (-20, 10).
        float[] corners = {0, 0, 0, 10, -20, 10, -20, 0};
        for (int i = 0; i < 8; i++) {
            // Sprite 1 starts at float 16, each corner takes 4 floats, and i % 2 picks x or y.
            assertEquals(corners[i], batch.vertices[16 + i / 2 * 4 + i % 2], 1e-5f);
        }
    }

    private static float[] uv(SpriteBatch batch, int sprite) {
        float[] uv = new float[8];
        for (int corner = 0; corner < 4; corner++) {
            // The + 2 passes over x, y to the corner's u, v.
            System.arraycopy(batch.vertices, sprite * 16 + corner * 4 + 2, uv, corner * 2, 2);
        }
        return uv;
    }

    @Test
    public void smoothApproachStaysWithinZeroAndOne() {
        assertEquals(0.3f, Easing.smoothApproach(1f, 0f, 0.1f), 1e-6f);
        assertEquals(1f, Easing.smoothApproach(1f, 0f, 1f), 0f);
        assertEquals(0f, Easing.smoothApproach(-1f, 0f, 1f), 0f);
    }

    @Test
    public void particlesWrapBackOntoTheScreen() throws Exception {
        SpriteAtlas atlas = new SpriteAtlas(gl, RuntimeEnvironment.getApplication(), "tex/allfree_m.pack");
        Sprite flake = atlas.getSprite("sflake01");
        ParticleSystem snow = new ParticleSystem(flake);
        snow.count = 1;
        snow.resize(1000, 1000, 1f);
        SpriteBatch batch = new SpriteBatch(gl, 1, false, new RenderState());
        for (float offset : new float[]{5000f, -5000f}) {
            for (int frame = 0; frame < 20; frame++) {
                // Offsets of 5000 and -5000 must still leave the flake within x 0 to 1050 and y
                // above 0 up to 1000 after each of 20 frames.
                snow.draw(gl, batch, 0.5f, offset);
                assertTrue(Arrays.toString(new float[]{flake.posX, flake.posY}),
                        flake.posX >= 0 && flake.posX < 1050 && flake.posY > 0 && flake.posY <= 1000);
            }
        }
    }
}
