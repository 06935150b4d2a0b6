/*
 * Advances a shared array of renderables by one physics step each time run is called, writing
 * straight into their public position, angle and velocity fields. Each step moves by velocity,
 * applies gravity, bounces off the view edges with loss of speed, and gives objects lingering near
 * the bottom a random kick. run does nothing until setRenderables has been called, and the walls
 * stay at zero until setViewSize is called.
 */
package com.belnevex.live.angrybirdshd.engine;

import android.os.SystemClock;

public class Mover implements Runnable {
    static final float SPEED_OF_GRAVITY = 200.0f;
    public final static float COEFFICIENT_OF_RESTITUTION = 0.75f;
    public final static float MAX_VELOCITY = 800.0f;
    private long mLastJumbleTime;

    private int mViewWidth;
    private int mViewHeight;
    private long mLastTime;
    private Renderable[] mRenderables;

    public void run() {
        if (mRenderables != null) {
            long timeNow = SystemClock.uptimeMillis();
            // Fixed time step per update; the first update does not move anything
            float maxTimeInc = 0.03f;
            // mLastTime only tells the first call from later ones; every later call advances 0.03
            // seconds whatever time has passed, so motion speed depends on how often run is
            // called.
            float timeDelta = (mLastTime > 0) ? maxTimeInc : 0.0f;
            mLastTime = timeNow;
            for (Renderable renderable : mRenderables) {
                renderable.x += renderable.velocityX * timeDelta;
                renderable.y += renderable.velocityY * timeDelta;
                renderable.z += renderable.velocityZ * timeDelta;
                renderable.angle += renderable.angleVelocity;
                // Gravity removes 200 × 0.03 = 6 from velocityY per step, so positive y points up.
                renderable.velocityY -= SPEED_OF_GRAVITY * timeDelta;
                // If we hit a "wall", bounce back and keep the object inside
                // the view.
                if ((renderable.x < 0.0f && renderable.velocityX < 0.0f)
                        || (renderable.x > (mViewWidth - renderable.width / 2.0f) && renderable.velocityX > 0.0f)) {
                    // Simulate absorption (coefficient of restitution of less
                    // than 1.0f)
                    renderable.velocityX = -renderable.velocityX * COEFFICIENT_OF_RESTITUTION;
                    // Example: a view 480 wide, width 100, and x 440 moving at 50 give velocityX
                    // −37.5, with x clamped to 430.
                    renderable.x = Math.max(0.0f, Math.min(renderable.x, mViewWidth - renderable.width / 2.0f));
                    renderable.angleVelocity *= COEFFICIENT_OF_RESTITUTION;
                    // Tiny rebound speeds are zeroed so an object settles instead of bouncing
                    // forever.
                    if (Math.abs(renderable.velocityX) < 0.1f)
                        renderable.velocityX = 0.0f;
                }
                if ((renderable.y < renderable.height / 2.0f && renderable.velocityY < 0.0f)
                        || (renderable.y > (mViewHeight - renderable.height) && renderable.velocityY > 0.0f)) {
                    // Simulate absorption (coefficient of restitution of less
                    // than
                    // 1.0f)
                    renderable.velocityY = -renderable.velocityY * COEFFICIENT_OF_RESTITUTION;
                    renderable.y = Math.max(0.0f, Math.min(renderable.y, mViewHeight - renderable.height));
                    renderable.angleVelocity *= COEFFICIENT_OF_RESTITUTION;
                    if (Math.abs(renderable.velocityY) < 0.1f)
                        renderable.velocityY = 0.0f;
                }
                // Objects resting near the bottom get a random kick after a while
                if (renderable.y < renderable.height * 0.6 && renderable.velocityY < 0) {
                	// The counter grows on each falling step below 0.6 of the height and resets
                	// only after a kick, so it adds up across separate dips. On the eleventh step
                	// each velocity changes by a random amount in (−400, 400] and the spin is set
                	// in [0, 10).
                	renderable.eventCounter++;
                	if(renderable.eventCounter > 10) {
                		renderable.velocityX += 400.0f - (float)(Math.random() * 800.0f);
                		renderable.velocityY += 400.0f - (float)(Math.random() * 800.0f);
                		renderable.angleVelocity = (float)Math.random() * 10.0f;
                		renderable.eventCounter = 0;
                	}
                }
            }
        }
    }

    public void setRenderables(Renderable[] renderables) {
        mRenderables = renderables;
    }

    public void setViewSize(int width, int height) {
        mViewHeight = height;
        mViewWidth = width;
    }

}
