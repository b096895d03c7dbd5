/*
 * Checks the Sprite rules that units depend on. Setting the same animation keeps the frame while a
 * different one restarts at 0, and update wraps after the last frame. Boxes follow x and y, and
 * intersects rejects edges that only touch and boxes of zero size. The last test checks that the
 * frame counts in the data cover what the battle code reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The animation rules the units and effects rest on, and the lengths their code counts on. */
public class SpriteTest {

    @Test
    public void anAnimationRestartsOnChangeAndWrapsAfterItsLast() {
        Play.start();
        Enemy grab = new Enemy("fire8.txt", Play.screen);
        grab.setAnimation(1);
        grab.update();
        grab.update();
        assertEquals(2, grab.frameIndex);
        grab.setAnimation(1);
        assertEquals("the same animation goes on", 2, grab.frameIndex);
        // Updates until isFinished. The grab reaches frame 30 or later, and the next update wraps
        // to 0.
        while (!grab.isFinished()) {
            grab.update();
        }
        assertTrue("the grab lets go on frame 30", grab.frameIndex >= 30);
        grab.update();
        assertEquals(0, grab.frameIndex);
        grab.update();
        grab.setAnimation(0);
        assertEquals("a new animation starts at frame 0", 0, grab.frameIndex);
    }

    @Test
    public void boxesFollowThePositionAndNarrowOnesDoNotTouch() {
        GameCanvas c = Play.battle(0);
        CombatUnit foe = c.enemies[0];
        foe.x = 100;
        foe.y = 50;
        // Box 2 sits 4 px right of x, at the same y.
        assertEquals(104, foe.getBoxX(2));
        assertEquals(50, foe.getBoxY(2));
        assertFalse("no attack box while standing", foe.getBoxWidth(1) > 5);
        assertTrue(Sprite.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        // Boxes that only meet at x 10 do not overlap, and neither does a zero-size box inside
        // another.
        assertFalse(Sprite.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(Sprite.intersects(0, 0, 10, 10, 5, 5, 0, 0));
    }

    @Test
    public void theDataHoldsTheFramesTheCodeCounts() {
        GameCanvas c = Play.battle(1);
        CombatUnit shooter = c.enemies[0];
        assertEquals(4, shooter.kind);
        shooter.setAnimation(8);
        assertTrue("the kind 4 shot lands on frame 5 of state 8", shooter.getFrameCount() > 5);
        CombatUnit hero = c.party[0];
        // For states 0 to 35, the weapon set to the same state must have as many frames as the
        // hero.
        for (int state = 0; state < 36; state++) {
            hero.setAnimation(state);
            c.weapon.setAnimation(state);
            assertEquals("a weapon animation for each hero state", hero.getFrameCount(), c.weapon.getFrameCount());
        }
    }
}
