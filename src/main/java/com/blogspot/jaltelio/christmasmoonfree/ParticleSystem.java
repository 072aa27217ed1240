package com.blogspot.jaltelio.christmasmoonfree;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem {
    private Sprite[] sprites;

    public float[] colors;

    public int sparkleCount;
    public float scale;

    final Random random;
    public float yDirection;
    public float xDirection;

    private float[][] positions;
    private float[] scales;
    float width;
    float height;
    private float speed = 0.0f;
    private float time = 0.0f;

    public int count;

    public Sprite sparkleSprite;

    boolean active = false;

    public float opacity = 1.0f;

    public ParticleSystem(Sprite... s) {
        yDirection = 1.0f;
        xDirection = -1.0f;
        scale = 1.0f;
        sprites = s;
        random = new Random();
    }

    public void resize(int w, int h, float scale) {
        // The field is 5% wider than the screen, so particles wrap just off the right edge. Speed
        // grows with screen size. For example, 1080x1920 gives speed 3000 and a drift of 3000 *
        // 0.07 = 210 px/s per axis at direction 1.
        width = w * 1.05f;
        height = h;
        speed = w + h;
        for (Sprite particleSprite : sprites) {

            particleSprite.setSize(particleSprite.originalWidth * scale, particleSprite.originalHeight * scale);
            particleSprite.setOrigin(particleSprite.width * 0.5f, particleSprite.height * 0.5f);
        }
        // Uses the current count, so count must be set before resize. Changing count later needs
        // another initParticles call.
        initParticles();
    }

    public void initParticles() {
        positions = new float[count][2];
        scales = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i][0] = MathUtils.randomRange(0, width);
            positions[i][1] = MathUtils.randomRange(0, height);
            scales[i] = MathUtils.randomRange(0.7f, 1.3f);
        }
    }

    public void draw(GL10 gl, SpriteBatch spriteBatch, float deltaTime, float offsetX) {
        if (positions == null) return;

        time += deltaTime;
        // Maps yDirection from -1..1 onto 0..1. At yDirection -1, horizontal drift and the sine
        // sway both stop.
        float driftFactor = (yDirection + 1) * 0.5f;
        // Keeps time within one period of the sway, 2π / driftFactor, so it keeps its precision.
        time %= (float) (2 * Math.PI) / driftFactor;
        float t = time * driftFactor;
        for (int i = 0; i < count; i++) {
            positions[i][0] += speed * deltaTime * 0.07f * xDirection * driftFactor;
            // Each position is kept within one field, so it keeps its precision.
            positions[i][0] %= width;
            float x = positions[i][0] + Trig.sin(i * 3 + 3f * t) * speed * 0.1f * driftFactor - offsetX;
            positions[i][1] += speed * deltaTime * 0.07f * yDirection;
            // y is kept one field up, so the sway below cannot make it negative.
            positions[i][1] = height + positions[i][1] % height;
            float y = positions[i][1] + Trig.sin(i * 6 + 2f * t) * speed * 0.1f * driftFactor;
            x %= width;
            // Java % keeps the sign, so negative x is shifted by the field width.
            // For example, w = 1000 and x = -50 gives 1000.
            if (x < 0) x += width;
            // y is counted down from the top of the field, so growing positions move down the
            // screen.
            y = height - y % height;
            float rotation = Trig.sin(i * 8 + t) * 360;
            float sc = scale * scales[i];
            if (sprites != null && sprites.length > 0) {
                // Sprites are assigned round-robin, so particle i always uses sprite i % length.
                int index = i % sprites.length;
                sprites[index].setPosition(x, y);
                sprites[index].setScale(sc, sc);
                sprites[index].setRotation(rotation);
                sprites[index].draw(spriteBatch);
            }
        }
    }
}
