/*
 * Keeps interleaved vertex floats and short indices in native-order direct buffers and draws
 * ranges of them. Callers fill the buffers with setVertices and setIndices, then call begin to
 * point GL's client arrays into the vertex buffer, draw once per range, and end; begin and end
 * test the same two flags, so every array enabled is disabled again.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Vertices and indices in direct buffers, drawn with glDrawElements. Each vertex is x, y, then
 * r, g, b, a with colors, then u, v with texture coordinates.
 */
class MeshBuffer {
    final GL10 gl;
    final boolean hasColors;
    final boolean hasTexCoords;
    final int vertexSize;
    final FloatBuffer vertices;
    final ShortBuffer indices;

    MeshBuffer(GL10 gl, int maxVertices, int maxIndices, boolean hasColors, boolean hasTexCoords) {
        this.gl = gl;
        this.hasColors = hasColors;
        this.hasTexCoords = hasTexCoords;
        // Floats per vertex: with colors and texture coordinates 2 + 4 + 2 = 8, a stride of 32
        // bytes.
        vertexSize = 2 + (hasColors ? 4 : 0) + (hasTexCoords ? 2 : 0);
        // Four bytes per float and two per short; GL reads these buffers directly, so they take
        // the platform's byte order.
        vertices = ByteBuffer.allocateDirect(maxVertices * vertexSize * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        indices = ByteBuffer.allocateDirect(maxIndices * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    public void setVertices(float[] source, int offset, int count) {
        vertices.clear();
        vertices.put(source, offset, count);
        vertices.flip();
    }

    public void setIndices(short[] source, int offset, int count) {
        indices.clear();
        indices.put(source, offset, count);
        indices.flip();
    }

    public void begin() {
        int stride = vertexSize * 4;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Each pointer starts at the buffer's position when it is set, so the position moves to 2
        // past x, y for the colors and to 6 or 2 for u, v.
        vertices.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, stride, vertices);
        if (hasColors) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            vertices.position(2);
            gl.glColorPointer(4, GL10.GL_FLOAT, stride, vertices);
        }
        if (hasTexCoords) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            vertices.position(hasColors ? 6 : 2);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, vertices);
        }
    }

    public void draw(int primitive, int offset, int count) {
        // offset and count are in indices, not bytes or sprites.
        indices.position(offset);
        gl.glDrawElements(primitive, count, GL10.GL_UNSIGNED_SHORT, indices);
    }

    public void end() {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        if (hasColors) {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
        if (hasTexCoords) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }
}
