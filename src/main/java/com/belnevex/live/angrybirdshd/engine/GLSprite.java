/*
 * Draws one texture for a moving object. With no grid it draws a screen-aligned rectangle at the
 * object's position and size; otherwise it moves and rotates the current matrix and draws the grid
 * mesh. The caller sets the texture name before drawing, and a touch moves the sprite to the
 * touched point.
 */
package com.belnevex.live.angrybirdshd.engine;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLSprite extends Renderable {
    private int mTextureName;
    private int mResourceId;
    private Grid mGrid;

    public GLSprite(int resourceId) {
        mResourceId = resourceId;
    }

    public void setTextureName(int textureName) {
        mTextureName = textureName;
    }

    public int getTextureName() {
        return mTextureName;
    }

    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public void setGrid(Grid grid) {
        mGrid = grid;
    }

    public Grid getGrid() {
        return mGrid;
    }

    public void draw(GL10 gl, int xOffset) {
        // Draw our sprite
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
        // Without a grid the draw-texture extension is used, which ignores xOffset and angle; gl
        // must implement GL11Ext or the cast throws.
        if (mGrid == null) {
            ((GL11Ext) gl).glDrawTexfOES(x, y, z, width, height);
        } else {
            gl.glPushMatrix();
            gl.glTranslatef(x + xOffset, y, z);
            gl.glPushMatrix();
            gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
            // Applied after the rotation, so the grid is shifted back by half its width and height
            // and turns about that point rather than its corner.
            gl.glTranslatef(-width / 2.0f, -height / 2.0f, 0.0f);
            mGrid.draw(gl, true, false);
            gl.glPopMatrix();
            gl.glPopMatrix();
        }
    }

	@Override
	public void onTouchEvent(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
