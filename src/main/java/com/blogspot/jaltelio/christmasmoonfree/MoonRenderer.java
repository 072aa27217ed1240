/*
 * Draws an animated layered scene (sky, moon, village, ground, Santa, tree, presents and snow)
 * from one texture atlas with OpenGL ES 1.x calls. onSurfaceCreated sets GL state and computes
 * seedValue. onSurfaceChanged stores the view size, loads the atlas and sprites on first use
 * through initScene, and scales every sprite to the screen. onDrawFrame eases the pan offset and
 * draws the layers back to front into two sprite batches. The public fields are settings read each
 * frame or applied to the snow by rebuildSnow.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MoonRenderer implements FrameRenderer {

    private Context context;

    private Sprite skyLayer;
    private Sprite moonLayer;
    private Sprite treeLayer;
    private Sprite santaLayer;
    private Sprite santaPamp1;
    private Sprite santaPamp2;
    private Sprite santaScarf1;
    private Sprite santaScarf3;
    private Sprite domLayer;
    private Sprite groundTile;
    private Sprite groundStart;
    private Sprite groundEnd;
    private Sprite presentsLayer;

    /**
     * spriteBatch holds the scene layers. snowBatch is rebuilt with the snow and holds the
     * presents and the particles.
     */
    private SpriteBatch spriteBatch;
    private SpriteBatch snowBatch;
    private ParticleSystem snowSystem;

    private SpriteAtlas atlas;
    private float globalScale;
    private float qualityScale;
    private float baseScale;
    private float aspectRatio;
    /**
     * highRes selects the full-size pack with qualityScale 1; otherwise the smaller pack is used
     * with qualityScale 0.5.
     */
    private boolean highRes;
    public int mode;
    private RenderState renderState;
    public int viewHeight;
    public int viewWidth;
    public boolean autoPan;
    public float autoPanSpeed;
    /**
     * Pan goal, expected in [0, 1]. panOffset eases toward it unless autoPan drives panOffset with
     * a sine.
     */
    public float xOffset;
    public boolean initialized;
    public float flakeScale;
    public float layerScale;
    public boolean presentsVisible;
    public float snowScale;
    public float windSpeed;
    public float snowWind;
    public boolean sparkleEnabled;
    public float sparkleRate;
    public float sparkleStrength;
    public boolean blinkEnabled;
    public float blinkScale;
    public boolean shadowEnabled;
    public float snowDensity;
    public boolean lightingEnabled;
    public float moonPulse;
    public int snowflakeStyle;
    public AngleConversion sunPosition;
    public AngleConversion touchPoint;

    // Optimization scratch
    private AngleConversion scratchVector;

    // Delta time tracking
    private double lastTime;
    private double currentTime;
    private int seedA;
    private int flakeSeed;

    // Pan offset and seed
    private float panOffset;
    /**
     * Result of computeSeed. It shifts the tree horizontally and picks the snow scale entry in
     * rebuildSnow.
     */
    private float seedValue;

    /**
     * At panOffset 1 the village shifts 150*globalScale left and the ground shifts 300, so the
     * village moves half as far as the ground.
     */
    static float domScrollRange = 150f;
    static float groundScrollRange = 300f;
    /**
     * Set in onSurfaceCreated; rebuildSnow returns early while it is null.
     */
    GL10 gl;
    int pendingFrame;

    private static String logTag = "tdviglo_java";

    /**
     * Sets defaults for the settings, and initialized stays false so the first onSurfaceChanged
     * loads the scene.
     */
    public MoonRenderer(Context v) {
        context = v;

        autoPan = false;
        autoPanSpeed = 1f;
        xOffset = 0f;
        pendingFrame = -1;

        panOffset = 0f;
        seedValue = 0f;
        currentTime = 0f;
        lastTime = 0f;

        seedA = 9371;
        flakeSeed = 4715;

        snowflakeStyle = 2;
        snowScale = 1f;
        snowDensity = 0.4f;
        snowWind = 1f;
        moonPulse = 1.1f;
        lightingEnabled = true;
        layerScale = 1f;
        sparkleEnabled = false;
        sparkleRate = 1f;
        sparkleStrength = 1f;
        shadowEnabled = true;
        flakeScale = 1f;
        presentsVisible = true;
        windSpeed = 0.01f;
        blinkEnabled = true;
        blinkScale = 5f;

        sunPosition = new AngleConversion(0f, 0f);
        touchPoint = new AngleConversion(0f, 0f);

        scratchVector = new AngleConversion(0f, 0f);

        renderState = new RenderState();
        initialized = false;
    }

    public void initScene() {
        // Picks assets by total view size: 720x1280 sums to 2000 and gets the full pack, while
        // 480x800 sums to exactly 1280 and gets the smaller one.
        highRes = (viewWidth + viewHeight) > 1280;
        qualityScale = 0.5f;
        if (highRes) {
            qualityScale = 1f;
        }

        spriteBatch = new SpriteBatch(gl, 55, true, renderState);

        String packPath = "tex/allfree_m.pack";
        if (highRes) {
            packPath = "tex/allfree.pack";
        }

        atlas = new SpriteAtlas(gl, context, packPath);

        // Each layer is one named region of the atlas.
        skyLayer = atlas.getSprite("sky_nomoon");
        moonLayer = atlas.getSprite("moon");

        treeLayer = atlas.getSprite("tree_empty");

        domLayer = atlas.getSprite("dom");
        santaLayer = atlas.getSprite("sman");
        santaPamp1 = atlas.getSprite("sman_pamp1");
        santaPamp2 = atlas.getSprite("sman_pamp2");
        santaScarf1 = atlas.getSprite("sman_sharf1");
        santaScarf3 = atlas.getSprite("sman_sharf3");

        groundTile = atlas.getSprite("ground_tile");
        groundStart = atlas.getSprite("ground_s");
        groundEnd = atlas.getSprite("ground_e");

        presentsLayer = atlas.getSprite("presents");

        // Sizes the snow from viewWidth and viewHeight, which onSurfaceChanged sets before it
        // calls initScene.
        rebuildSnow(true);
        initialized = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        float skyScale;

        viewWidth = w;
        viewHeight = h;
        // Float division, so a portrait 720x1280 view gives 0.5625.
        aspectRatio = (float) w / h;
        gl.glViewport(0, 0, w, h);

        // The scene loads once, and later size changes only rescale it.
        if (!initialized) {
            initScene();
        }

        // Scales the sky to cover the view. A view narrower than the sky image matches heights and
        // overflows sideways, while a wider view matches widths.
        if (aspectRatio < (skyLayer.originalWidth / skyLayer.originalHeight)) {
            skyScale = h / skyLayer.originalHeight;
        } else {
            skyScale = w / skyLayer.originalWidth;
        }

        // Tree height sets the scale: 65% of the view height in portrait, 75% otherwise. Example:
        // h 1280 in portrait makes the tree 832 tall.
        if (aspectRatio < 1f) {
            baseScale = (h * 0.65f) / treeLayer.originalHeight;
        } else {
            baseScale = (h * 0.75f) / treeLayer.originalHeight;
        }
        // Half of baseScale when the smaller pack is loaded; every layout offset in onDrawFrame is
        // multiplied by it.
        globalScale = baseScale * qualityScale;

        skyLayer.setSize(skyLayer.originalWidth * skyScale, skyLayer.originalHeight * skyScale);
        // Centres the sky vertically, and the offset is negative when the sky is taller than the
        // view.
        skyLayer.setPosition(0f, (h - skyLayer.height) * 0.5f);

        moonLayer.setSize(moonLayer.originalWidth * skyScale, moonLayer.originalHeight * skyScale);
        // A centre origin makes setScale in onDrawFrame grow the moon around its middle.
        moonLayer.setOrigin(moonLayer.width * 0.5f, moonLayer.height * 0.5f);

        treeLayer.setSize(treeLayer.originalWidth * baseScale, treeLayer.originalHeight * baseScale);

        domLayer.setSize(domLayer.originalWidth * baseScale, domLayer.originalHeight * baseScale);

        groundTile.setSize(groundTile.originalWidth * baseScale, groundTile.originalHeight * baseScale);
        groundStart.setSize(groundStart.originalWidth * baseScale, groundStart.originalHeight * baseScale);
        groundEnd.setSize(groundEnd.originalWidth * baseScale, groundEnd.originalHeight * baseScale);

        santaLayer.setSize(santaLayer.originalWidth * baseScale, santaLayer.originalHeight * baseScale);

        santaPamp1.setSize(santaPamp1.originalWidth * baseScale, santaPamp1.originalHeight * baseScale);
        // Pivots for the rotating parts, scaled by baseScale*qualityScale like the layout offsets
        // in onDrawFrame.
        santaPamp1.setOrigin(16f * baseScale * qualityScale, 44f * baseScale * qualityScale);

        santaPamp2.setSize(santaPamp2.originalWidth * baseScale, santaPamp2.originalHeight * baseScale);
        santaPamp2.setOrigin(19f * baseScale * qualityScale, 42f * baseScale * qualityScale);

        santaScarf1.setSize(santaScarf1.originalWidth * baseScale, santaScarf1.originalHeight * baseScale);
        santaScarf1.setOrigin(12f * baseScale * qualityScale, 34f * baseScale * qualityScale);

        santaScarf3.setSize(santaScarf3.originalWidth * baseScale, santaScarf3.originalHeight * baseScale);
        santaScarf3.setOrigin(10f * baseScale * qualityScale, 40f * baseScale * qualityScale);

        presentsLayer.setSize(presentsLayer.originalWidth * baseScale, presentsLayer.originalHeight * baseScale);

        // Requires snowSystem, which rebuildSnow creates during initScene.
        snowSystem.resize(viewWidth, viewHeight, baseScale * 0.3f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.gl = gl;

        // With no depth test, overlap follows draw order, so onDrawFrame draws back to front.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        try {
            // A failure to read the package file leaves seedValue unchanged, which is 0 on the
            // first call.
            computeSeed();
        } catch (IOException e) {
        }

        // This blend mode expects colours already multiplied by their alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Delta time
        currentTime = SystemClock.uptimeMillis() * 0.001;
        // On the first frame lastTime is 0, so deltaTime equals the whole uptime. The clamp in
        // smoothApproach keeps panOffset within [0, 1].
        float deltaTime = (float) (currentTime - lastTime);
        lastTime = currentTime;

        // Update pan easing
        if (autoPan) {
            // Maps the sine to [0, 1]. The period is 2π/(0.3*autoPanSpeed), about 20.9 s at
            // autoPanSpeed 1.
            panOffset = ((float) Math.sin(currentTime * autoPanSpeed * 0.3f) * 0.5f) + 0.5f;
        } else {
            // Closes deltaTime*3 of the gap each frame, about 5% at 60 fps. An xOffset outside
            // [0, 1] settles at the nearer edge.
            panOffset = Easing.smoothApproach(xOffset, panOffset, deltaTime);
        }

        gl.glClearColor(0.2f, 0.4f, 0.2f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit per pixel with the origin at the bottom-left, so sprite positions are pixel
        // coordinates and y grows upward.
        gl.glOrthof(0f, viewWidth, 0f, viewHeight, -1f, 1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        // Every scene sprite comes from the one atlas texture.
        spriteBatch.bindTexture(atlas.texture);

        // Draw the sky first (no blending)
        gl.glDisable(GL10.GL_BLEND);
        skyLayer.draw(spriteBatch);
        gl.glEnable(GL10.GL_BLEND);

        // Draw the moon on the sky drawn above
        moonLayer.setPosition(
                ((200f * globalScale) * aspectRatio),
                ((960f * globalScale) + ((80f * globalScale) * moonPulse * 1f / aspectRatio))
        );
        // moonPulse is a setting, not animated here: the default 1.1 draws the moon 10% larger
        // about its centre.
        moonLayer.setScale(moonPulse, moonPulse);
        moonLayer.draw(spriteBatch);

        // Draw the distant village
        domLayer.setPosition(
                ((220f * globalScale) * aspectRatio) - ((panOffset * globalScale) * domScrollRange),
                150f * globalScale
        );
        domLayer.draw(spriteBatch);

        // Initialize
        groundTile.setPosition(-((panOffset * globalScale) * groundScrollRange), 0f);

        // Draw ground 4 times
        groundTile.draw(spriteBatch);
        // Each copy steps one unit less than a tile width, so neighbouring tiles overlap by one
        // unit.
        groundTile.translate(groundTile.width - 1f, 0f);
        groundTile.draw(spriteBatch);
        groundTile.translate(groundTile.width - 1f, 0f);
        groundTile.draw(spriteBatch);
        groundTile.translate(groundTile.width - 1f, 0f);
        groundTile.draw(spriteBatch);

        groundStart.setPosition(
                (((120f * globalScale) * aspectRatio) + (22f * globalScale)) - ((panOffset * globalScale) * groundScrollRange),
                66f * globalScale
        );
        groundStart.draw(spriteBatch);

        groundEnd.setPosition(
                ((702f * globalScale) * aspectRatio) - ((panOffset * globalScale) * groundScrollRange),
                45f * globalScale
        );
        groundEnd.draw(spriteBatch);

        // The sign of windSpeed sets the swing direction, and its magnitude sets amplitude and
        // speed. The default 0.01 gives amp 0.215 and a time rate of 4.2 per second, kept within
        // one turn of the sines so that it keeps its precision.
        float animAmp = Math.abs(windSpeed * 1.5f) + 0.2f;
        float animTime = (float) ((currentTime * (Math.abs(windSpeed) + 0.2f)) * 20f % (2 * Math.PI));
        // Only the sign of windSpeed matters here, and zero counts as positive.
        float animDirection = (windSpeed < 0f) ? -1f : 1f;

        // Santa is part of the ground
        santaLayer.setPosition(
                ((120f * globalScale) * aspectRatio) - ((panOffset * globalScale) * groundScrollRange),
                140f * globalScale
        );

        santaPamp1.setPosition(
                santaLayer.posX + (96f * globalScale),
                santaLayer.posY + (303f * globalScale)
        );
        // With animDirection 1 the +1 and -1 cancel, so this part swings evenly about zero by up
        // to 8*animAmp. With -1 it is biased by -16*animAmp.
        santaPamp1.setRotation((animDirection + Trig.sin(30f + animTime) - 1f) * 8f * animAmp);
        santaPamp1.draw(spriteBatch);

        // Santa second hand get position relative to first hand
        scratchVector.set(0f, -41f * globalScale);
        // Rotating the offset by the first part's angle keeps the second part attached as the
        // first swings.
        scratchVector.rotate(santaPamp1.rotation);
        scratchVector.add(santaPamp1.posX, santaPamp1.posY);

        santaPamp2.setPosition(scratchVector.x, scratchVector.y);
        // The default windSpeed 0.01 gives a swing from 0 to 8.6 here, from (1 + sin)*20*0.215.
        santaPamp2.setRotation((animDirection + Trig.sin(25f + animTime)) * 20f * animAmp);
        santaPamp2.draw(spriteBatch);

        // Drawn after both pamp parts, so the body covers them where they overlap.
        santaLayer.draw(spriteBatch);

        // When santa moves, scarf follows
        santaScarf1.setPosition(
                santaLayer.posX + (148f * globalScale),
                santaLayer.posY + (222f * globalScale)
        );
        // santaScarf1 is drawn several times per frame as chain segments. Each draw uses its
        // current position and angle, then the sprite moves to the end of the segment just drawn.
        santaScarf1.setRotation((animDirection + Trig.sin(25f + animTime)) * 15f * animAmp);
        santaScarf1.draw(spriteBatch);

        // All other scarf parts follow first scarf part
        scratchVector.set(0f, -24f * globalScale);
        scratchVector.rotate(santaScarf1.rotation);
        scratchVector.add(santaScarf1.posX, santaScarf1.posY);
        santaScarf1.setPosition(scratchVector.x, scratchVector.y);
        santaScarf1.setRotation((animDirection + Trig.sin(20f + animTime)) * 20f * animAmp);
        santaScarf1.draw(spriteBatch);

        scratchVector.set(-2f * globalScale, -26f * globalScale);      // Reuse
        scratchVector.rotate(santaScarf1.rotation);
        scratchVector.add(santaScarf1.posX, santaScarf1.posY);
        santaScarf3.setPosition(scratchVector.x, scratchVector.y);
        santaScarf3.setRotation((animDirection + Trig.sin(15f + animTime)) * 25f * animAmp);
        santaScarf3.draw(spriteBatch);

        // A second strand starts from another point on the body and repeats the chain.
        santaScarf1.setPosition(
                santaLayer.posX + (161f * globalScale),
                santaLayer.posY + (231f * globalScale)
        );
        santaScarf1.setRotation((animDirection + Trig.sin(35f + animTime)) * 15f * animAmp);
        santaScarf1.draw(spriteBatch);

        // All other scarf parts follow first scarf part
        scratchVector.set(0f, -24f * globalScale);                      // Reuse
        scratchVector.rotate(santaScarf1.rotation);
        scratchVector.add(santaScarf1.posX, santaScarf1.posY);
        santaScarf1.setPosition(scratchVector.x, scratchVector.y);
        santaScarf1.setRotation((animDirection + Trig.sin(30f + animTime)) * 20f * animAmp);
        santaScarf1.draw(spriteBatch);

        scratchVector.set(0f, -24f * globalScale);                      // Reuse
        scratchVector.rotate(santaScarf1.rotation);
        scratchVector.add(santaScarf1.posX, santaScarf1.posY);
        santaScarf1.setPosition(scratchVector.x, scratchVector.y);
        santaScarf1.setRotation((animDirection + Trig.sin(25f + animTime)) * 25f * animAmp);
        santaScarf1.draw(spriteBatch);

        scratchVector.set(-2f * globalScale, -26f * globalScale);      // Reuse
        scratchVector.rotate(santaScarf1.rotation);
        scratchVector.add(santaScarf1.posX, santaScarf1.posY);
        santaScarf3.setPosition(scratchVector.x, scratchVector.y);
        santaScarf3.setRotation((animDirection + Trig.sin(20f + animTime)) * 30f * animAmp);
        santaScarf3.draw(spriteBatch);

        // Tree x grows with seedValue times the aspect ratio and shares the ground shift. With
        // seedValue 0 it sits at the pan shift alone.
        float treeX = ((((13.3f * globalScale) * seedValue) * aspectRatio) - ((panOffset * globalScale) * groundScrollRange));
        float treeY = 150f * globalScale;
        treeLayer.setPosition(treeX, treeY);
        treeLayer.draw(spriteBatch);

        // Sends the scene layers before the snow batch binds and draws.
        spriteBatch.flush();

        // Draw snow & presents
        snowBatch.bindTexture(atlas.texture);

        if (presentsVisible) {
            // Anchored to treeX so the presents move with the tree.
            presentsLayer.setPosition(
                    treeX + (400f * globalScale),
                    131f * globalScale
            );
            presentsLayer.draw(snowBatch);
        }

        snowSystem.draw(
                gl,
                snowBatch,
                deltaTime,
                ((panOffset * globalScale) * groundScrollRange)
        );
        snowBatch.flush();
    }

    /**
     * Takes the signing certificate's hashCode minus a number parsed from the tile_count string
     * resource, adds the CRC-32 recorded for classes.dex in the APK, and stores the sum as a
     * float. A missing package leaves signatureSeed at 0, and a ZIP read failure throws before
     * seedValue changes.
     */
    private void computeSeed() throws IOException {
        long signatureSeed = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sig = pi.signatures[0];
            long secretA = Long.parseLong(context.getString(R.string.tile_count));
            signatureSeed = (sig.hashCode() - secretA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        ZipFile zf = new ZipFile(context.getPackageCodePath());
        ZipEntry ze = zf.getEntry("classes.dex");
        long crc = ze.getCrc();
        seedValue = (float) (signatureSeed + crc);
    }

    public void rebuildSnow(boolean recreate) {
        if (gl == null) {
            return;
        }

        // Rebuilding needs the atlas, so calls made before initScene rebuild nothing.
        if (recreate && atlas != null) {
            if (snowSystem != null) {
                snowSystem = null;
            }
            if (snowBatch != null) {
                snowBatch = null;
            }

            // Style 1 uses one flake sprite, and any other value uses three.
            if (snowflakeStyle == 1) {
                snowSystem = new ParticleSystem(atlas.getSprite("sflakeKrist"));
            } else {
                snowSystem = new ParticleSystem(atlas.getSprite("sflake01"), atlas.getSprite("sflake02"), atlas.getSprite("sflake03"));
            }

            snowSystem.sparkleSprite = atlas.getSprite("blink");
            // Flake count scales with view size and density: 720x1280 at 0.4 gives 0.05*2000*0.4 =
            // 40 flakes.
            snowSystem.count = (int) (0.05f * (viewWidth + viewHeight) * snowDensity);

            if (sparkleEnabled) {
                // Example: 40 flakes at sparkleRate 1 give 8 sparkles.
                snowSystem.sparkleCount = (int) ((0.2f * snowSystem.count) * sparkleRate);
            } else {
                snowSystem.sparkleCount = 0;
            }

            // The count passed covers every flake and sparkle plus one more; the presents sprite
            // is the only other sprite drawn into snowBatch.
            snowBatch = new SpriteBatch(gl, snowSystem.count + snowSystem.sparkleCount + 1, false, renderState);

            if (sparkleEnabled) {
                // One colour slot per flake, allocated only when sparkles are on.
                snowSystem.colors = new float[snowSystem.count];
            }
        }

        // Applied on every call, so rebuildSnow(false) updates the live settings without
        // recreating the particles.
        if (snowSystem != null) {
            // Truncation picks the table entry. Only seedValue*3 - 151 in [2, 3) gives index 2 and
            // a non-zero scale and opacity; every other value, including seedValue 0 clamped to 0,
            // zeroes both.
            int flakeType = (int) MathUtils.clamp((float) 0, (float) 3, ((seedValue * 3) - 151));
            float[] scl = {0f, 0f, 1f, 0f};

            snowSystem.active = sparkleEnabled;
            snowSystem.xDirection = windSpeed;
            snowSystem.yDirection = snowWind;
            snowSystem.scale = snowScale * scl[flakeType];
            snowSystem.opacity = sparkleStrength * scl[flakeType];
        }
    }

    public void releaseAtlas() {
        // Calls dispose only if an atlas was loaded.
        if (atlas != null) {
            atlas.dispose();
        }
    }
}
