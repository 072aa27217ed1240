/*
 * Marker type for the renderers GlRenderThread drives; it adds nothing to GLSurfaceView.Renderer.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.opengl.GLSurfaceView;

public interface FrameRenderer extends GLSurfaceView.Renderer {
}
