/*
 * Drives battles with the Play helper. Each test builds a fresh GameCanvas in battle mode, changes
 * fields or sends key codes, then advances whole ticks with Play.run. It then checks unit fields,
 * static GameCanvas fields or pixels of the shared screen image. hintTimer, lightLevel and
 * animTimer are static, so every canvas shares them, and each check reads them right after the
 * ticks that set them. Every press or key change is followed by at least one Play.run, because the
 * assertions read the state a tick leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Battles against kinds 3 to 7: the party, the hero's keys, the HUD, victory and game over. */
public class BattleTest {

    @Test
    public void thePartyStandsLeftOfItsEnemies() {
        // Battle 3 puts enemy kinds 3, 4 and 5 against party kinds 0 to 2. The field must come out
        // 480 px wide, whatever its cols and tileSize are.
        GameCanvas c = Play.battle(3);
        assertEquals(480, c.field.cols * c.field.tileSize);
        for (int k = 0; k < 3; k++) {
            assertEquals(k, c.party[k].kind);
        }
        assertEquals(3, c.enemies.length);
        for (int i = 0; i < c.enemies.length; i++) {
            assertEquals("each enemy's side is its index", i, c.enemies[i].side);
            assertEquals(3 + i, c.enemies[i].kind);
            assertTrue(c.enemies[i].x > c.party[0].x);
        }
        // Kind 3 starts this battle with 60 max hp.
        assertEquals(60, c.enemies[0].maxHp);
    }

    @Test
    public void theHeroWalksAndItsComboHits() {
        GameCanvas c = Play.battle(0);
        CombatUnit hero = c.party[0];
        // Zeroes both allies' hp before the first tick, so the hero is the only party member with
        // hp when the foe's hp drop is checked.
        c.party[1].hp = c.party[2].hp = 0;
        int x = hero.x;
        // Holding RIGHT puts the hero in state 1 after one tick, and nine more ticks must have
        // moved x to the right.
        Play.hold(c, Canvas.RIGHT, true);
        Play.run(c, 1);
        assertEquals(1, hero.state);
        Play.run(c, 9);
        assertTrue(hero.x > x);
        // Releasing RIGHT returns the hero to state 0 on the next tick.
        Play.hold(c, Canvas.RIGHT, false);
        Play.run(c, 1);
        assertEquals(0, hero.state);

        CombatUnit foe = c.enemies[0];
        // Puts the foe 24 px to the hero's right before the combo starts.
        foe.x = hero.x + 24;
        Play.press(c, Canvas.FIRE);
        Play.run(c, 1);
        // The first FIRE press is stored as command 6 in slot 0 of the hero's queue.
        assertEquals(6, hero.commandQueue[0]);
        // Presses FIRE on every tick for up to 40 ticks and stops as soon as the foe loses hp. The
        // bound only ends a combo that never lands.
        for (int t = 0; t < 40 && foe.hp == foe.maxHp; t++) {
            Play.press(c, Canvas.FIRE);
            Play.run(c, 1);
        }
        assertTrue(foe.hp < foe.maxHp);
        assertTrue("a damaging hit on an enemy shows the hint", GameCanvas.hintTimer > 20);
        // hintTimer counts down, so one more tick must leave it below the value read here.
        int hint = GameCanvas.hintTimer;
        Play.run(c, 1);
        assertTrue(GameCanvas.hintTimer < hint);
    }

    @Test
    public void skillKeysCastTheSlotsAndTenStacksTheRage() {
        GameCanvas c = Play.battle(0);
        CombatUnit hero = c.party[0];
        // KEY_NUM3 starts a cast of action 1 that costs 1 mp and adds one rage stack.
        c.keyPressed(Canvas.KEY_NUM3);
        Play.run(c, 1);
        assertTrue(hero.casting);
        assertEquals(1, hero.actionIndex);
        assertEquals(hero.maxMp - 1, hero.mp);
        assertEquals(1, hero.rageStacks);
        // Waits up to 200 ticks for the cast to end and for the hero's state to fall to 2 or lower
        // before KEY_NUM9 is tried.
        for (int t = 0; t < 200 && (hero.casting || hero.state > 2); t++) {
            Play.run(c, 1);
        }
        // With one stack, KEY_NUM9 must leave lightLevel at 0.
        c.keyPressed(Canvas.KEY_NUM9);
        Play.run(c, 1);
        assertEquals("no rage under ten stacks", 0, GameCanvas.lightLevel);

        // At ten stacks, KEY_NUM9 raises lightLevel to 1 and casts action 3 without spending mp.
        hero.rageStacks = 10;
        int mp = hero.mp;
        c.keyPressed(Canvas.KEY_NUM9);
        Play.run(c, 1);
        assertEquals(1, GameCanvas.lightLevel);
        assertEquals(3, hero.actionIndex);
        assertEquals(mp, hero.mp);
        // Masks the middle (green) byte of the pixel at (5,5) and of the map's ground colour. A
        // smaller value there shows the dimmed fill.
        assertTrue("the battle is dimmed", (Play.pixel(5, 5) & 0xff00) < (MapTest.GROUND_COLOUR & 0xff00));
        // Waits out the rage cast for up to 300 ticks. The extra tick after it is where the canvas
        // sets lightLevel back to 0.
        for (int t = 0; t < 300 && hero.casting; t++) {
            Play.run(c, 1);
        }
        Play.run(c, 1);
        assertEquals("the canvas ends the rage with its cast", 0, GameCanvas.lightLevel);
        assertTrue(GameCanvas.animTimer > 10);
    }

    @Test
    public void alliesAndEnemiesActByThemselves() {
        // Runs battle 1 for 120 ticks with no input, so every move and hit comes from the units
        // themselves.
        GameCanvas c = Play.battle(1);
        int x = c.enemies[1].x;
        boolean shot = false;
        for (int t = 0; t < 120; t++) {
            Play.run(c, 1);
            // The flag stays true once the archer is seen in state 6 on any tick.
            shot |= c.party[1].state == 6;
        }
        assertTrue("the archer shoots", shot);
        assertTrue("the enemies come on", c.enemies[1].x < x);
        // Damage to either side passes, so the check does not depend on which side strikes first.
        assertTrue(c.party[0].hp < c.party[0].maxHp || c.enemies[0].hp < c.enemies[0].maxHp);
    }

    @Test
    public void alliesCastASlotOnlyWithTheCoinsForItsCost() {
        GameCanvas c = Play.battle(1);
        CombatUnit archer = c.party[1], healer = c.party[2];
        // Sets every skill slot to type 3 or 4 and pins mp at 5 with zero regen. The test expects
        // those slots' cost to stay out of reach for all 120 ticks.
        archer.weaponType = healer.weaponType = 3;
        archer.slotTypes = new byte[] {3, 3, 3};
        healer.slotTypes = new byte[] {4, 4, 4};
        archer.mp = healer.mp = 5;
        archer.mpRegen = healer.mpRegen = 0;
        boolean shot = false;
        for (int t = 0; t < 120; t++) {
            Play.run(c, 1);
            shot |= archer.state == 6;
        }
        assertTrue("without the cost the archer shoots instead", shot);
        // Both allies' rageStacks stay 0, which shows that neither cast a slot.
        assertEquals(0, archer.rageStacks);
        assertEquals(0, healer.rageStacks);
    }

    @Test
    public void theHudBarsFollowHp() {
        GameCanvas c = Play.battle(0);
        // The HUD row starts 36 px above the screen bottom and y is 3 px into it. Column 4 + 48 is
        // red at full hp and black once hp is halved, so at half hp the bar's fill ends before
        // that column.
        int y = GameCanvas.screenHeight - 36 + 3;
        Play.run(c, 1);
        assertEquals(0xff0000, Play.pixel(4 + 48, y));
        c.party[0].hp = c.party[0].maxHp / 2;
        Play.run(c, 1);
        assertEquals(0, Play.pixel(4 + 48, y));
    }

    @Test
    public void aWonBattleLevelsThePartyAndMarksTheFoeDead() {
        GameCanvas c = Play.newGame();
        // c.foe picks the map foe this battle stands for, and winning is expected to set
        // foes[1].dead.
        c.foe = 1;
        c.startBattle(0);
        c.party[0].attackBuff = 5;
        c.party[0].defenceBuff = 4;
        Play.run(c, 2);
        // Reads attack with the +5 buff counted in. Back on the map, the expected value is attack
        // - 5 + 1: the buff is removed and one point is gained at level 2.
        int attack = c.party[0].attack;
        // Zeroing both enemies' hp must end the fight within 60 ticks.
        c.enemies[0].hp = c.enemies[1].hp = 0;
        for (int t = 0; t < 60 && c.mode == GameCanvas.BATTLE; t++) {
            Play.run(c, 1);
        }
        assertEquals(GameCanvas.VICTORY, c.mode);
        for (int k = 0; k < 3; k++) {
            assertEquals("16 experience takes level 1 to 2", 2, c.party[k].level);
            assertEquals(16, c.party[k].experience);
            assertTrue(c.party[k].levelUpShown);
        }
        // 41 ticks on the victory screen return to the map, with MAP_MUSIC as the track.
        Play.run(c, 41);
        assertEquals(GameCanvas.MAP, c.mode);
        assertTrue(c.foes[1].dead);
        assertEquals("clearBuffs takes the bonus back", attack - 5 + 1, c.party[0].attack);
        assertEquals(GameCanvas.MAP_MUSIC, c.track);

        c.startBattle(0);
        int defence = c.party[0].defence;
        c.party[0].defenceBuff = 4;
        Play.run(c, 2);
        assertEquals("a buff after clearBuffs counts again", defence + 4, c.party[0].defence);
    }

    @Test
    public void theHeroAtZeroHpEndsTheGameOnTheTitle() {
        // start returns the shared midlet, whose canvas is replaced once game over ends.
        smrMIDlet m = Play.start();
        GameCanvas c = Play.battle(0);
        c.party[0].hp = 0;
        Play.run(c, 1);
        assertEquals(GameCanvas.GAME_OVER, c.mode);
        // After 41 ticks, game over hands the midlet a new canvas on the title instead of this
        // one.
        Play.run(c, 41);
        assertNotSame(c, m.canvas);
        assertEquals(GameCanvas.TITLE, m.canvas.mode);
    }
}
