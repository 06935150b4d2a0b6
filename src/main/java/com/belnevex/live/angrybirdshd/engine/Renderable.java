/*
 * Holds the public state that Mover changes and subclasses draw: position, size, rotation, their
 * velocities and Mover's kick counter.
 */
package com.belnevex.live.angrybirdshd.engine;

public abstract class Renderable {
	public float x;
	public float y;
	public float z;
	public float angle;
	public float width;
	public float height;
	public float velocityX;
	public float velocityY;
	public float velocityZ;
	public float angleVelocity;
	public int   eventCounter;
	abstract void onTouchEvent(float x, float y);
}
