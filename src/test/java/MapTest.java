/*
 * Checks the world map that Play.newGame leaves. Tests hold keys and run ticks, or call enterMap
 * to place the hero and the scroll, then read player, map, foe and chest fields or pixels of the
 * shared screen. GROUND_COLOUR and HERO_COLOUR are the RGB values the painted map must show, and
 * BattleTest reuses GROUND_COLOUR. Positions are pixels on a 16 px grid, so the rows and columns
 * in the messages are coordinates divided by 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The world map after New game: walking, map enemies, encounters and chests. */
public class MapTest {

    static final int GROUND_COLOUR = 0x3a7a3a, HERO_COLOUR = 0x2850dc;

    @Test
    public void arrowsWalkScrollTheViewAndWallsStop() {
        GameCanvas c = Play.newGame();
        Play.hold(c, Canvas.RIGHT, true);
        Play.run(c, 6);
        // After six ticks of RIGHT the view has scrolled, and behavior is 4 while walking.
        assertTrue("the view scrolls", c.map.scrollX > 0);
        assertEquals(4, c.player.behavior);
        Play.hold(c, Canvas.RIGHT, false);
        Play.run(c, 4);
        assertEquals(0, c.player.behavior);
        // Four ticks after release the step is over. The hero's map position, screen x plus
        // scrollX, is then a multiple of 16.
        assertEquals("the step ends on the grid", 0, (c.player.x + c.map.scrollX) % 16);

        c = Play.newGame();
        Play.hold(c, Canvas.LEFT, true);
        Play.run(c, 40);
        assertEquals("the wall in column 0 stops the hero in column 1", 16, c.player.x);
        Play.hold(c, Canvas.LEFT, false);
        Play.hold(c, Canvas.UP, true);
        Play.run(c, 40);
        assertEquals("moving up stops at row 2", 32, c.player.y);
    }

    @Test
    public void theUpperLayerCoversTheHero() {
        GameCanvas c = Play.newGame();
        c.enterMap(112, 112, 64, 0, null);
        Play.run(c, 1);
        // At y 112 the pixel at (120,118) shows the hero. At y 80 the upper layer paints over it
        // with ground.
        assertEquals(HERO_COLOUR, Play.pixel(120, 118));
        c.enterMap(112, 80, 64, 0, null);
        Play.run(c, 1);
        assertEquals("layer 2 over column 11, row 5", GROUND_COLOUR, Play.pixel(120, 86));
    }

    @Test
    public void nothingLiesAheadPastTheMapsEdge() {
        GameCanvas c = Play.newGame();
        c.enterMap(32, 0, 0, 0, null);
        // State 5 faces up. On the top row, tileAhead must give 0 instead of reading above row 0.
        c.player.state = 5;
        assertEquals("facing up on the top row", 0, c.player.tileAhead(c.map, 0));
    }

    @Test
    public void aMapNarrowerThanTheViewStillScrollsDown() {
        Play.start();
        // Per the test name, this map is narrower than the view. moveByDirection(8, ...) with
        // pendingMove 20 must still move offsetY by 8 and keep offsetX at 0.
        TileMap m = new TileMap(700, 200, 16, 8);
        m.loadMap("world.map", GameCanvas.image("tiles"), 3, true);
        m.pendingMove = 20;
        m.moveByDirection(8, 700, 200, false);
        assertEquals(0, m.offsetX);
        assertEquals(8, m.offsetY);
    }

    @Test
    public void walkersMoveAndTheChaserFollows() {
        GameCanvas c = Play.newGame();
        Enemy2 walker = c.foes[0];
        Enemy2 chaser = c.foes[5];
        // Gives the chaser a known start at (150,96). After 20 ticks its x must be under 110.
        chaser.x = 150;
        chaser.y = 96;
        int y = walker.y;
        int x = c.foes[2].x;
        Play.run(c, 10);
        // foes[0] moves 2 px down per tick, so 10 ticks add 20.
        assertEquals(y + 20, walker.y);
        assertEquals("type 3 walks 4 px a tick towards lower x", x - 40, c.foes[2].x);
        Play.run(c, 10);
        assertTrue("the chaser closes in", chaser.x < 110);
        assertEquals(GameCanvas.MAP, c.mode);
    }

    @Test
    public void touchingAnEnemyShowsTheEncounterThenItsBattle() {
        GameCanvas c = Play.newGame();
        Enemy2 walker = c.foes[1];
        // Putting a walker on the hero starts an encounter on the next tick, and c.foe then points
        // at that walker.
        walker.x = c.player.x;
        walker.y = c.player.y;
        Play.run(c, 1);
        assertEquals(GameCanvas.ENCOUNTER, c.mode);
        assertSame(walker, c.foes[c.foe]);
        Play.run(c, 20);
        assertEquals("only fire ends the encounter", GameCanvas.ENCOUNTER, c.mode);
        // Holding FIRE for 10 ticks ends the encounter in a battle against kinds 4 and 5.
        Play.hold(c, Canvas.FIRE, true);
        Play.run(c, 10);
        assertEquals(GameCanvas.BATTLE, c.mode);
        assertEquals(4, c.enemies[0].kind);
        assertEquals(5, c.enemies[1].kind);
    }

    @Test
    public void theJumperLeapsAwayWhenTouched() {
        GameCanvas c = Play.newGame();
        Enemy2 jumper = c.foes[4];
        assertEquals(69, jumper.type);
        jumper.x = c.player.x;
        jumper.y = c.player.y;
        Play.run(c, 3);
        assertEquals(GameCanvas.ENCOUNTER, c.mode);
        // After 3 ticks the jumper sits 48 px, three tiles, above the hero.
        assertEquals(c.player.y - 48, jumper.y);
    }

    @Test
    public void theChaserComesBackAfterItsDefeat() {
        GameCanvas c = Play.newGame();
        Enemy2 chaser = c.foes[5];
        // Marks both foes dead. The chaser is still dead after 100 ticks and back after 120, while
        // foes[0] stays dead.
        chaser.dead = true;
        c.foes[0].dead = true;
        Play.run(c, 100);
        assertTrue(chaser.dead);
        Play.run(c, 20);
        assertFalse("type 0 comes back by itself", chaser.dead);
        assertTrue(c.foes[0].dead);
    }

    @Test
    public void aChestOpensOnceIntoThePartysItems() {
        GameCanvas c = Play.newGame();
        // The hero stands on the first chest. One tick opens it to frame 1 and puts chestItems[0]
        // in the hero's first item slot. Five more ticks on the same spot must add nothing.
        c.enterMap(128, 128, 0, 0, null);
        Play.run(c, 1);
        assertEquals(1, c.chests[0].frame);
        assertSame(c.chestItems[0], c.party[0].items[0]);
        Play.run(c, 5);
        assertNull("opened once", c.party[0].items[1]);
    }
}
