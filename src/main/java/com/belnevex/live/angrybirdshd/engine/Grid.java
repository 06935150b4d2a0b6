/*
 * Keeps one mesh's positions, texture coordinates and triangle indices in direct native-order
 * buffers. The constructor fills the indices once, and set writes single vertices. draw reads the
 * arrays, or the buffer objects while mVertBufferIndex is nonzero. generateHardwareBuffers copies
 * the arrays as they stand, so the vertices must be set first. Later set calls reach only the
 * arrays, which draw ignores until releaseHardwareBuffers zeroes the names.
 */
package com.belnevex.live.angrybirdshd.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A w x h grid of textured vertices, drawn as two triangles per cell. It draws from vertex arrays,
 * or from buffer objects once generateHardwareBuffers has copied the arrays into them.
 */
public class Grid {
    /**
     * Three floats per vertex, in row order j * width + i. set writes by absolute index, so the
     * buffer's position stays 0.
     */
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoordBuffer;
    private final ShortBuffer mIndexBuffer;
    private final int mW;
    private final int mIndexCount;

    /**
     * Buffer object names, or 0 while the grid draws from its arrays; draw tests only
     * mVertBufferIndex.
     */
    private int mVertBufferIndex;
    private int mTexCoordBufferIndex;
    private int mIndexBufferIndex;

    /**
     * The grid keeps no per-vertex colours: every caller passes false here and no colour to set.
     */
    public Grid(int vertsAcross, int vertsDown, boolean useColors) {
        mW = vertsAcross;
        int size = vertsAcross * vertsDown;
        mVertexBuffer = ByteBuffer.allocateDirect(size * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoordBuffer = ByteBuffer.allocateDirect(size * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        mIndexCount = (vertsAcross - 1) * (vertsDown - 1) * 6;
        mIndexBuffer = ByteBuffer.allocateDirect(mIndexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int j = 0; j < vertsDown - 1; j++) {
            for (int i = 0; i < vertsAcross - 1; i++) {
                // a is the cell's corner (i, j), b is the next one across, c is the one a row on
                // and d is the diagonal, so a 2 x 2 grid gives 0, 1, 2 and 1, 3, 2. Stored as
                // shorts and read as unsigned, the indices reach at most 65536 vertices.
                short a = (short) (j * vertsAcross + i);
                short b = (short) (a + 1);
                short c = (short) (a + vertsAcross);
                short d = (short) (c + 1);
                // Two counter-clockwise triangles per cell
                mIndexBuffer.put(a).put(b).put(c);
                mIndexBuffer.put(b).put(d).put(c);
            }
        }
        // The relative puts left the position at the end, and glDrawElements and glBufferData read
        // from the position.
        mIndexBuffer.position(0);
    }

    public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
        // Example: on a grid 4 across, (i, j) = (1, 2) is vertex 9, which is floats 27 to 29 and
        // texture floats 18 and 19. The colour argument is not read.
        int index = j * mW + i;
        mVertexBuffer.put(index * 3, x).put(index * 3 + 1, y).put(index * 3 + 2, z);
        mTexCoordBuffer.put(index * 2, u).put(index * 2 + 1, v);
    }

    public void draw(GL10 gl, boolean useTexture, boolean useColor) {
        if (mVertBufferIndex == 0) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
            if (useTexture) {
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
            }
            gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
        } else {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
            gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
            if (useTexture) {
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTexCoordBufferIndex);
                gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            }
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
            gl11.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, 0);
            // While a buffer stays bound, a later draw from client arrays would have its pointers
            // read as offsets into that buffer.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Copies the arrays into new buffer objects of the current context. Names from a lost context
     * are simply replaced.
     */
    public void generateHardwareBuffers(GL10 gl) {
        GL11 gl11 = (GL11) gl;
        int[] names = new int[3];
        gl11.glGenBuffers(3, names, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, names[0]);
        // Sizes are in bytes: four per float, and two per short for the indices.
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mVertexBuffer.capacity() * 4, mVertexBuffer, GL11.GL_STATIC_DRAW);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, names[1]);
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mTexCoordBuffer.capacity() * 4, mTexCoordBuffer, GL11.GL_STATIC_DRAW);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, names[2]);
        gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexCount * 2, mIndexBuffer, GL11.GL_STATIC_DRAW);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        mVertBufferIndex = names[0];
        mTexCoordBufferIndex = names[1];
        mIndexBufferIndex = names[2];
    }

    public void releaseHardwareBuffers(GL10 gl) {
        // Only a grid holding names deletes them, so a repeated call does nothing. Zeroed names
        // send draw back to the arrays.
        if (mVertBufferIndex != 0) {
            ((GL11) gl).glDeleteBuffers(3, new int[] { mVertBufferIndex, mTexCoordBufferIndex, mIndexBufferIndex }, 0);
            mVertBufferIndex = 0;
            mTexCoordBufferIndex = 0;
            mIndexBufferIndex = 0;
        }
    }
}
