/*
 * Opens the party menu with menu() and acts on entries with fireAt, which sets the cursor and
 * presses FIRE for one tick. As the tests use them, entries 0 to 3 act on items, 6 on the first
 * worn slot, and 8 to 11 on an ally's tactics. RIGHT moves the menu to the next party member, held
 * in c.member. Each test reads the unit's fields after the tick, and the last test follows the
 * tactics into a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The party menu: items, worn equipment and the allies' tactics. */
public class MenuTest {

    static GameCanvas menu() {
        GameCanvas c = Play.newGame();
        // KEY_NUM0 toggles the menu. The mode is checked here so every test starts inside it.
        c.keyPressed(Canvas.KEY_NUM0);
        Play.run(c, 1);
        assertEquals(GameCanvas.MENU, c.mode);
        return c;
    }

    static void fireAt(GameCanvas c, int entry) {
        // Setting cursor directly reaches an entry without key navigation.
        c.cursor = entry;
        Play.press(c, Canvas.FIRE);
        Play.run(c, 1);
    }

    @Test
    public void zeroOpensTheMenuAndGoesBack() {
        GameCanvas c = menu();
        Play.press(c, Canvas.DOWN);
        Play.run(c, 1);
        assertEquals(1, c.cursor);
        c.keyPressed(Canvas.KEY_NUM0);
        Play.run(c, 1);
        assertEquals(GameCanvas.MAP, c.mode);
    }

    @Test
    public void wearingChangesTheNumbersAndTakingOffRestoresThem() {
        GameCanvas c = menu();
        CombatUnit hero = c.party[0];
        Equipment sword = new Equipment(0, 1, 0, 4, 2);
        hero.items[0] = sword;
        // Wearing the sword adds 4 attack. Entry 6 takes it back into items[0] and restores
        // attack.
        int attack = hero.attack;
        fireAt(c, 0);
        assertSame(sword, hero.slots[0]);
        assertNull(hero.items[0]);
        assertEquals(attack + 4, hero.attack);
        fireAt(c, 6);
        assertNull(hero.slots[0]);
        assertSame(sword, hero.items[0]);
        assertEquals(attack, hero.attack);

        // Fills every worn slot from items 0 to 3. In the final check, the three items left worn
        // give the +3 and the sword gives the +4.
        for (int s = 0; s < 4; s++) {
            hero.items[s] = new Equipment(0, 1, 0, 2, 1);
            fireAt(c, s);
        }
        hero.items[0] = sword;
        Equipment first = hero.slots[0];
        fireAt(c, 0);
        assertSame("with every slot full, slot 0 is swapped", sword, hero.slots[0]);
        assertSame(first, hero.items[0]);
        assertEquals(attack + 4 + 3, hero.attack);
    }

    @Test
    public void aLevelFourItemOfPowerEightRaisesMaxHp() {
        GameCanvas c = menu();
        CombatUnit hero = c.party[0];
        hero.items[0] = new Equipment(3, 0, 0, 8, 4);
        int maxHp = hero.maxHp;
        fireAt(c, 0);
        assertEquals(maxHp + 127, hero.maxHp);
    }

    @Test
    public void aPotionRaisesHpAndGoesWhenSpent() {
        GameCanvas c = menu();
        CombatUnit hero = c.party[0];
        // A potion in items[2], used from entry 2, takes hp from 50 to 110 and empties the slot.
        hero.items[2] = new Equipment(1, 2, 0, 0, 1);
        hero.hp = 50;
        fireAt(c, 2);
        assertEquals(50 + 60, hero.hp);
        assertNull(hero.items[2]);
    }

    @Test
    public void aLevelUpKeepsTheWornBonusOfDefence() {
        GameCanvas c = menu();
        CombatUnit hero = c.party[0];
        hero.items[0] = new Equipment(2, 0, 0, 2, 2);
        fireAt(c, 0);
        // The worn item puts defence 6 above baseHeight. Adding 6 experience to 10 makes 16, which
        // is level 2, and the +6 must still hold.
        assertEquals(hero.baseHeight + 6, hero.defence);
        hero.experience = 10;
        hero.addExperience(6, true);
        assertEquals(2, hero.level);
        assertEquals(hero.baseHeight + 6, hero.defence);
        fireAt(c, 6);
        assertEquals(hero.baseHeight, hero.defence);
    }

    @Test
    public void anAllysTacticsAndSkillSlotsChangeHowItFights() {
        GameCanvas c = menu();
        // RIGHT moves member to the archer, party[1].
        Play.press(c, Canvas.RIGHT);
        Play.run(c, 1);
        CombatUnit archer = c.party[1];
        assertSame(archer, c.party[c.member]);
        // Entry 10 sets weaponType to 1. At level 1, entry 11 pressed twice gives slotTypes[0] 0
        // and then -1.
        fireAt(c, 10);
        assertEquals(1, archer.weaponType);
        fireAt(c, 11);
        assertEquals("level 1 unlocks action 0", 0, archer.slotTypes[0]);
        fireAt(c, 11);
        assertEquals(-1, archer.slotTypes[0]);

        Play.press(c, Canvas.RIGHT);
        Play.run(c, 1);
        CombatUnit healer = c.party[2];
        // For the healer, entry 9 leaves slotTypes[0] at -1 and entry 8 sets weaponType to 1.
        fireAt(c, 9);
        assertEquals("level 1 unlocks none", -1, healer.slotTypes[0]);
        fireAt(c, 8);
        assertEquals(1, healer.weaponType);

        c.startBattle(0);
        CombatUnit hero = c.party[0];
        // With the hero at 60 hp, the healer must start healing it within 400 ticks for 40 hp.
        hero.hp = 60;
        for (int t = 0; t < 400 && !hero.healing; t++) {
            Play.run(c, 1);
        }
        assertTrue("the healer heals the hurt hero", hero.healing);
        assertEquals(40, hero.healAmount);
    }
}
