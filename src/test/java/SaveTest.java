/*
 * Saves a game from the party menu and loads it on a fresh canvas through Continue on the title,
 * then compares position, scroll, party stats, items and chests. The first test deletes the store
 * named GameCanvas.STORE, so the title must offer only New game and Quit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save from the party menu and Continue on the title. */
public class SaveTest {

    @Test
    public void withNoSaveTheTitleOffersNoContinue() throws Exception {
        Play.start();
        try {
            RecordStore.deleteRecordStore(GameCanvas.STORE);
        } catch (Exception e) {
            // no store yet
        }
        GameCanvas c = Play.canvas();
        assertArrayEquals(new String[] {"New game", "Quit"}, c.titleOptions());
    }

    @Test
    public void continueBringsBackWhatWasSaved() {
        GameCanvas c = Play.newGame();
        // From the first chest the hero takes one step down: DOWN is held 4 ticks, then released
        // for 4. This leaves chest 0 open and chest 1 shut for the checks after loading.
        c.enterMap(128, 128, 0, 0, null);
        Play.hold(c, Canvas.DOWN, true);
        Play.run(c, 4);
        Play.hold(c, Canvas.DOWN, false);
        Play.run(c, 4);
        CombatUnit archer = c.party[1];
        // 40 experience plus 6 is 46, which must reload as level 3.
        archer.experience = 40;
        archer.addExperience(6, true);
        archer.hp = 100;
        archer.weaponType = 3;
        archer.slotTypes[1] = 0;
        c.keyPressed(Canvas.KEY_NUM0);
        Play.run(c, 1);
        // Entry 0 wears the chest item, which must reload as slot 0 with kind 1 and power 4. The
        // potion in items[1] checks that carried items are saved.
        MenuTest.fireAt(c, 0);
        c.party[0].items[1] = new Equipment(1, 2, 0, 0, 1);
        // Save is two entries before the end of the hero's list, and it sets message to Saved.
        MenuTest.fireAt(c, c.entries(c.party[0]) - 2);
        assertEquals("Saved", c.message);

        GameCanvas d = Play.canvas();
        // With a save present, Continue is the second title option, so cursor 1 plus FIRE loads
        // it.
        assertEquals("Continue", d.titleOptions()[1]);
        d.cursor = 1;
        Play.press(d, Canvas.FIRE);
        Play.run(d, 1);
        assertEquals(GameCanvas.MAP, d.mode);
        assertEquals(c.player.x, d.player.x);
        assertEquals(c.player.y, d.player.y);
        assertEquals(c.map.scrollX, d.map.scrollX);
        assertEquals(c.map.scrollY, d.map.scrollY);
        for (int k = 0; k < 3; k++) {
            CombatUnit was = c.party[k], is = d.party[k];
            assertEquals(was.level, is.level);
            assertEquals(was.experience, is.experience);
            assertEquals(was.hp, is.hp);
            assertEquals(was.mp, is.mp);
            assertEquals(was.attack, is.attack);
            assertEquals(was.defence, is.defence);
            assertEquals(was.maxHp, is.maxHp);
            assertEquals(was.weaponType, is.weaponType);
            assertArrayEquals(was.slotTypes, is.slotTypes);
        }
        assertEquals(3, d.party[1].level);
        assertNull(d.party[0].items[0]);
        assertEquals(1, d.party[0].slots[0].kind);
        assertEquals(4, d.party[0].slots[0].power);
        assertEquals(1, d.party[0].items[1].type);
        assertEquals(1, d.chests[0].frame);
        assertEquals(0, d.chests[1].frame);
    }
}
