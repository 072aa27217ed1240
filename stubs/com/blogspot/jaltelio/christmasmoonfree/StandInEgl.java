// Stand-in for the device's EGL and GL (the GPU): it renders nothing (see the class comment).
package com.blogspot.jaltelio.christmasmoonfree;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's EGL and GL (the GPU), part two: EGLContext.getEGL() hands out an EGL11
 * that offers configs as a phone would, hands out and destroys contexts and window surfaces and
 * counts the frames swapped. Each context's GL10/GL11 hands out texture names, keeps which are
 * bound, uploaded and deleted, and for each glDrawElements the x, y of the vertices drawn. It renders
 * nothing.
 */
@Implements(EGLContext.class)
public class StandInEgl {

    /** The configs offered, each red, green, blue, alpha, depth and stencil bits: a phone's. */
    public static final int[][] PHONE_CONFIGS = {{8, 8, 8, 8, 0, 0}, {5, 6, 5, 0, 16, 0}, {4, 4, 4, 4, 0, 0}};
    private static final int[] ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
    /** Both OpenGL ES 1.x and 2.0. */
    private static final int RENDERABLE = 1 | 4;

    public static volatile int[][] configs = PHONE_CONFIGS;
    /** Every context's GL handed out, the newest last. */
    public static final List<Gpu> contexts = new CopyOnWriteArrayList<>();
    public static final Set<EGLSurface> liveSurfaces = ConcurrentHashMap.newKeySet();
    private static final ThreadLocal<Gpu> current = new ThreadLocal<>();
    private static final EGL11 egl = proxy(EGL11.class, StandInEgl::egl);

    @Implementation
    protected static EGL getEGL() {
        return egl;
    }

    public static Gpu last() {
        return contexts.get(contexts.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(StandInEgl.class.getClassLoader(), types, handler);
    }

    private static final class Config extends EGLConfig {
        final int[] bits;

        Config(int[] bits) {
            this.bits = bits;
        }
    }

    private static boolean matches(int[] bits, int[] spec) {
        for (int i = 0; spec[i] != EGL10.EGL_NONE; i += 2) {
            if (spec[i] == EGL10.EGL_RENDERABLE_TYPE) {
                if ((spec[i + 1] & RENDERABLE) != spec[i + 1]) return false;
            }
            for (int k = 0; k < ATTRIBUTES.length; k++) {
                if (spec[i] == ATTRIBUTES[k] && bits[k] < spec[i + 1]) return false;
            }
        }
        return true;
    }

    private static Object egl(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "eglGetDisplay":
                return new EGLDisplay() {
                };
            // Matches come back in listing order, checked only on the six sizes and the renderable
            // type; EGL also sorts them by the priority rules of its spec.
            case "eglChooseConfig": {
                EGLConfig[] out = (EGLConfig[]) a[2];
                int n = 0;
                for (int[] bits : configs) {
                    if (!matches(bits, (int[]) a[1])) continue;
                    if (out != null && n == (int) a[3]) break;
                    if (out != null) out[n] = new Config(bits);
                    n++;
                }
                ((int[]) a[4])[0] = n;
                return true;
            }
            // Only the six sizes are answered and any other attribute gives false, while EGL
            // answers every attribute of a config.
            case "eglGetConfigAttrib":
                for (int k = 0; k < ATTRIBUTES.length; k++) {
                    if (ATTRIBUTES[k] == (int) a[2]) {
                        ((int[]) a[3])[0] = ((Config) a[1]).bits[k];
                        return true;
                    }
                }
                return false;
            case "eglCreateContext": {
                Gpu gpu = new Gpu();
                contexts.add(gpu);
                return gpu.context;
            }
            case "eglDestroyContext":
                for (Gpu gpu : contexts) {
                    if (gpu.context == a[1]) gpu.destroyed = true;
                }
                return true;
            case "eglCreateWindowSurface": {
                EGLSurface surface = new EGLSurface() {
                };
                liveSurfaces.add(surface);
                return surface;
            }
            case "eglDestroySurface":
                return liveSurfaces.remove(a[1]);
            case "eglMakeCurrent":
                current.set(null);
                for (Gpu gpu : contexts) {
                    if (gpu.context == a[3]) current.set(gpu);
                }
                return true;
            // Counts the frame and presents nothing.
            case "eglSwapBuffers":
                current.get().swap();
                return true;
            case "eglGetError":
                // Always success, even after a failed call, whereas EGL reports the last error.
                return EGL10.EGL_SUCCESS;
            default:
                // Other calls do nothing and return true or null; eglInitialize, for one, writes
                // no version numbers.
                return m.getReturnType() == boolean.class ? true : null;
        }
    }

    /** The upload of a bitmap into the bound texture: the GPU keeps its size. */
    @Implements(GLUtils.class)
    public static class Uploads {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            Gpu gpu = current.get();
            if (gpu != null) {
                synchronized (gpu) {
                    gpu.sizes.put(gpu.bound, new int[]{bitmap.getWidth(), bitmap.getHeight()});
                }
            }
        }
    }

    /** One context and its GL: what the code asked of it. Read it under its own monitor. */
    public static final class Gpu {
        public final GL10 gl = proxy(GL10.class, (p, m, a) -> call(m, a), GL11.class);
        final EGLContext context = new EGLContext() {
            @Override
            public GL getGL() {
                return gl;
            }
        };
        public volatile boolean destroyed;
        public volatile int frames;
        public int bound;
        public final List<Integer> textures = new ArrayList<>();
        public final List<Integer> deleted = new ArrayList<>();
        public final Map<Integer, int[]> sizes = new HashMap<>();
        public final Map<Integer, Float> minFilters = new HashMap<>();
        /** The x, y of each index drawn, a glDrawElements each, in the frame swapped last. */
        public List<float[]> lastFrame = new ArrayList<>();
        private List<float[]> drawing = new ArrayList<>();
        private FloatBuffer vertexPointer;
        private int vertexStride;

        private synchronized Object call(Method m, Object[] a) {
            switch (m.getName()) {
                case "glGenTextures":
                    for (int i = 0; i < (int) a[0]; i++) {
                        // Names run 1, 2, 3 per context and deleted names never come back, where
                        // GL may hand them out again.
                        textures.add(textures.size() + 1);
                        ((int[]) a[1])[(int) a[2] + i] = textures.size();
                    }
                    break;
                case "glBindTexture":
                    bound = (int) a[1];
                    break;
                case "glDeleteTextures":
                    for (int i = 0; i < (int) a[0]; i++) {
                        deleted.add(((int[]) a[1])[(int) a[2] + i]);
                    }
                    break;
                case "glTexParameterf":
                    if ((int) a[1] == GL10.GL_TEXTURE_MIN_FILTER) minFilters.put(bound, (float) a[2]);
                    break;
                case "glVertexPointer":
                    vertexPointer = ((FloatBuffer) a[3]).duplicate();
                    vertexStride = (int) a[2] == 0 ? (int) a[0] : (int) a[2] / 4;
                    break;
                case "glDrawElements": {
                    ShortBuffer indices = (ShortBuffer) a[3];
                    float[] xy = new float[2 * (int) a[1]];
                    for (int i = 0; i < (int) a[1]; i++) {
                        // Only x, y are read; the primitive, colors and texture coordinates are
                        // ignored.
                        int at = vertexPointer.position() + indices.get(indices.position() + i) * vertexStride;
                        xy[2 * i] = vertexPointer.get(at);
                        xy[2 * i + 1] = vertexPointer.get(at + 1);
                    }
                    drawing.add(xy);
                    break;
                }
            }
            // Every other GL call is ignored, so glGetError gives 0, GL_NO_ERROR, and glIsTexture
            // false.
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        }

        private synchronized void swap() {
            frames++;
            lastFrame = drawing;
            drawing = new ArrayList<>();
            notifyAll();
        }

        /** Waits until more frames are swapped, ten seconds at the most. */
        public synchronized void awaitFrames(int more) throws InterruptedException {
            int target = frames + more;
            long end = System.currentTimeMillis() + 10000;
            while (frames < target) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("frames swapped: " + frames + ", awaited " + target);
                wait(left);
            }
        }
    }
}
