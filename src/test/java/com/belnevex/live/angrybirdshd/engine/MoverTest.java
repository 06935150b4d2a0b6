/*
 * Steps a single 50 x 50 ball through Mover.run and checks the numbers each tick should give. The
 * expected values imply a step of 0.03 per tick and a drop of 6 in velocityY per tick. The first
 * run of a fresh Mover moves nothing, so two tests spend that run before setting up the ball.
 */
package com.belnevex.live.angrybirdshd.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnevex.live.angrybirdshd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Mover's rules on a ball, in the 960x800 scene that GLWallService gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MoverTest {
    private final Mover mover = new Mover();
    private final GLSprite ball = new GLSprite(R.drawable.ball);

    @Before
    public void setUp() {
        ball.width = 50;
        ball.height = 50;
        mover.setRenderables(new Renderable[] { ball });
        mover.setViewSize(960, 800);
    }

    @Test
    public void fallsUnderGravityFromTheSecondTick() {
        ball.x = 100;
        ball.y = 400;
        ball.velocityX = 100;
        mover.run();
        assertEquals(100, ball.x, 0);
        assertEquals(0, ball.velocityY, 0);

        mover.run();
        assertEquals(103, ball.x, 0.001);
        assertEquals(-6, ball.velocityY, 0.001);
        mover.run();
        // y moves by the velocity the previous tick left: 400 - 0.18.
        assertEquals(400 - 6 * 0.03, ball.y, 0.001);
    }

    @Test
    public void bouncesOffTheWallAndTheFloorLosingSpeed() {
        mover.run();
        ball.x = 930;
        ball.velocityX = 200;
        ball.y = 20;
        ball.velocityY = -100;
        ball.angleVelocity = 4;
        mover.run();

        // Starting at 930, the 50-wide ball passes 960, so x ends at 935 and 200 reverses to -150.
        // At the floor, -100 - 6 = -106 flips to 79.5.
        assertEquals(-150, ball.velocityX, 0.001);
        assertEquals(935, ball.x, 0);
        assertEquals(106 * 0.75, ball.velocityY, 0.001);
        // Each of the two bounces scales the spin by 0.75, taking 4 to 2.25.
        assertEquals(4 * 0.75 * 0.75, ball.angleVelocity, 0.001);
    }

    @Test
    public void kicksABallFallingNearTheBottomAfterElevenTicks() {
        mover.run();
        ball.y = 29;
        ball.velocityY = -1;
        ball.eventCounter = 10;
        mover.run();

        assertEquals(0, ball.eventCounter);
        assertTrue(ball.angleVelocity >= 0 && ball.angleVelocity < 10);
        // Gravity alone would give -7.
        assertTrue(ball.velocityY != -7);
    }
}
