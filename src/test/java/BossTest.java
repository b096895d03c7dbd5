/*
 * Fights boss battles 5 to 8 with a level 6 party and scripted hero input. boss builds the party
 * and seeds each unit's Random with a fixed value, so the fights repeat on every run. fight is the
 * shared driver that steps one tick at a time, and won runs it until VICTORY. Each test first
 * calls fight with its own holdBack and done conditions to reach one boss move, checks that move,
 * then wins the battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The four boss encounters, each fought by a party at level 6 until it is won. */
public class BossTest {

    static GameCanvas boss(int battle) {
        GameCanvas c = Play.newGame();
        for (int k = 0; k < 3; k++) {
            // The party is rebuilt before startBattle, so the battle is set up with these units.
            c.party[k] = c.unit(k, 6, 0, GameCanvas.GROUND, k);
        }
        c.startBattle(battle);
        // fixed rolls, so that each fight goes the same way on every run
        for (int k = 0; k < 3; k++) {
            c.party[k].random = new Random(k);
        }
        for (int i = 0; i < c.enemies.length; i++) {
            // Seeds 3 + i keep the enemy seeds apart from the party seeds 0 to 2.
            c.enemies[i].random = new Random(3 + i);
        }
        return c;
    }

    /** The hero walks up to the nearest enemy and strikes it, unless it holds back, until done. */
    static boolean fight(GameCanvas c, Callable<Boolean> holdBack, Callable<Boolean> done) throws Exception {
        CombatUnit hero = c.party[0];
        // Stops after 3000 ticks, on leaving BATTLE, or once done holds. The result is done read
        // afterwards, so a timeout or a lost battle gives false.
        for (int t = 0; t < 3000 && c.mode == GameCanvas.BATTLE && !done.call(); t++) {
            boolean near = false;
            for (int i = 0; i < c.enemies.length; i++) {
                // A living enemy counts as near when less than 28 px to the hero's right. An enemy
                // behind the hero has a negative gap, so it counts as near too.
                near |= c.enemies[i].hp > 0 && c.enemies[i].x - hero.x < 28;
            }
            boolean back = holdBack.call();
            // RIGHT is held only while no enemy is near and holdBack is false, and released
            // otherwise, so the hero halts in reach.
            Play.hold(c, Canvas.RIGHT, !near && !back);
            // While in reach, FIRE goes in on every fourth tick.
            if (near && !back && t % 4 == 0) {
                Play.press(c, Canvas.FIRE);
            }
            Play.run(c, 1);
        }
        return done.call();
    }

    static boolean won(final GameCanvas c) throws Exception {
        return fight(c, () -> false, () -> c.mode == GameCanvas.VICTORY);
    }

    @Test
    public void theGrabHoldsTheHeroAndLetsGo() throws Exception {
        final GameCanvas c = boss(5);
        final CombatUnit grabber = c.enemies[0], hero = c.party[0];
        assertEquals(8, grabber.kind);
        // Battle 5 leads with kind 8. The hero holds back while the grabber's aggro is above
        // aggroLimit, and the fight runs until hasOverlay is set.
        assertTrue(fight(c, () -> grabber.aggro > grabber.aggroLimit, () -> GameCanvas.hasOverlay));
        // While grabbed, the hero is frozen in state 3 and the overlay paints (5,5) black.
        assertTrue(hero.frozen);
        assertEquals(3, hero.state);
        assertEquals("the overlay", 0, Play.pixel(5, 5));
        // With holdBack always true, the hero stays idle until flashRed. The one extra tick paints
        // that flash.
        assertTrue(fight(c, () -> true, () -> GameCanvas.flashRed));
        Play.run(c, 1);
        assertEquals("the red flash", 0xff0000, Play.pixel(5, 5));
        // Stays idle until the overlay goes. The hero must then be free and flashRed cleared.
        assertTrue(fight(c, () -> true, () -> !GameCanvas.hasOverlay));
        assertFalse(hero.frozen);
        assertFalse(GameCanvas.flashRed);
        assertTrue(won(c));
    }

    @Test
    public void theCaptainLeavesAndComesBackWithItsTwoRevived() throws Exception {
        final GameCanvas c = boss(6);
        final CombatUnit captain = c.enemies[0];
        assertEquals(9, captain.kind);
        // Runs until both escorts are dead and the captain has isLeader set.
        assertTrue(fight(c, () -> false, () -> c.enemies[1].dead && c.enemies[2].dead && captain.isLeader));
        // The captain's state 7 is where escorts 1 and 2 must be back, alive and at full hp.
        assertTrue(fight(c, () -> false, () -> captain.state == 7));
        for (int i = 1; i < 3; i++) {
            assertFalse(c.enemies[i].dead);
            assertEquals(c.enemies[i].maxHp, c.enemies[i].hp);
        }
        assertTrue(won(c));
    }

    @Test
    public void theGuardsPatrolAndSweep() throws Exception {
        final GameCanvas c = boss(7);
        final CombatUnit left = c.enemies[0], right = c.enemies[1];
        assertEquals(10, left.kind);
        assertEquals(1, right.side);
        // For 100 ticks without input, both guards must move and each must stay on its own side of
        // x 100.
        int leftX = left.x, rightX = right.x;
        boolean leftMoved = false, rightMoved = false;
        for (int t = 0; t < 100; t++) {
            Play.run(c, 1);
            leftMoved |= left.x != leftX;
            rightMoved |= right.x != rightX;
            assertTrue("each keeps to its own lane", left.x < 100 && right.x > 100);
        }
        assertTrue(leftMoved && rightMoved);
        // screenShift reaching 10 marks the sweep. At that tick a guard is attacking and a guard's
        // effect is on frame 0.
        assertTrue(fight(c, () -> false, () -> GameCanvas.screenShift == 10));
        assertTrue((left.attacking || right.attacking) && (left.effect.frame == 0 || right.effect.frame == 0));
        assertTrue(won(c));
    }

    @Test
    public void theStoneCallerDropsItsFallingEffects() throws Exception {
        final GameCanvas c = boss(8);
        final CombatUnit caller = c.enemies[0];
        assertEquals(11, caller.kind);
        // Waits for the caller's attack with its effect on frame 4 and targetY above 0. Each
        // further tick moves targetY down by 8 px.
        assertTrue(fight(c, () -> false, () -> caller.attacking && caller.effect.frame == 4 && caller.targetY > 0));
        int y = caller.targetY;
        Play.run(c, 1);
        assertEquals(y + 8, caller.targetY);
        // Then waits for frame 3 of the same effect before finishing the fight.
        assertTrue(fight(c, () -> false, () -> caller.attacking && caller.effect.frame == 3));
        assertTrue(won(c));
    }
}
