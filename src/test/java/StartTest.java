/*
 * Works on the canvas the MIDlet shows, which its own loop thread drives. Tests press keys and
 * then poll with waitFor instead of calling run. NAME_ASCENDING with the a_, b_ and c_ prefixes
 * runs the title check, then new game with pause and resume, then quit, which ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet as MicroEmulator starts it, with the loop thread running its canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls every 50 ms, up to 100 times (about 5 s), and returns the last check.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Play.sleep(50);
        }
        return done.call();
    }

    /** Presses fire until done: a press can fall between the loop's ticks and be cleared. */
    static boolean fireUntil(GameCanvas c, java.util.concurrent.Callable<Boolean> done) throws Exception {
        return waitFor(() -> {
            Play.press(c, Canvas.FIRE);
            return done.call();
        });
    }

    /**
     * Joins each foe's x,y into one string, so two moments compare with a single assertEquals.
     */
    static String places(Enemy2[] foes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < foes.length; i++) {
            s.append(foes[i].x).append(',').append(foes[i].y).append(' ');
        }
        return s.toString();
    }

    @Test
    public void a_startShowsTheTitle() {
        smrMIDlet m = Play.start();
        assertSame(m.canvas, m.display.getCurrent());
        assertEquals(GameCanvas.TITLE, m.canvas.mode);
        assertEquals(176, GameCanvas.screenWidth);
    }

    @Test
    public void b_newGamePlaysTheMapMusicAndPauseStopsIt() throws Exception {
        final smrMIDlet m = Play.start();
        final GameCanvas c = m.canvas;
        // Presses FIRE until the map is up and a MIDI player exists.
        assertTrue(fireUntil(c, () -> c.mode == GameCanvas.MAP && c.midi.player != null));
        Play.hold(c, Canvas.FIRE, false);
        assertEquals(GameCanvas.MAP_MUSIC, c.track);
        assertEquals(Player.STARTED, c.midi.player.getState());

        // pauseApp must set paused and drop the player. Holding RIGHT for 1.5 s must then change
        // neither the scroll nor any foe's place.
        m.pauseApp();
        assertTrue(c.paused);
        assertEquals(null, c.midi.player);
        int x = c.map.scrollX;
        String foes = places(c.foes);
        Play.hold(c, Canvas.RIGHT, true);
        Play.sleep(1500);
        assertEquals("the game stands still while paused", x, c.map.scrollX);
        assertEquals("the map's enemies stand still while paused", foes, places(c.foes));
        Play.hold(c, Canvas.RIGHT, false);

        // startApp through MIDletBridge must resume the same canvas, keep it on the display and
        // start the music again.
        MIDletBridge.getMIDletAccess(m).startApp();
        assertTrue(waitFor(() -> !c.paused));
        assertSame(c, m.canvas);
        assertSame(c, m.display.getCurrent());
        assertNotNull(c.midi.player);
        assertEquals(Player.STARTED, c.midi.player.getState());
    }

    @Test
    public void c_quitEndsTheMidlet() throws Exception {
        final smrMIDlet m = Play.start();
        final GameCanvas c = m.canvas;
        // Forces the title and puts the cursor on its last option, Quit.
        c.mode = GameCanvas.TITLE;
        c.cursor = c.titleOptions().length - 1;
        assertTrue(fireUntil(c, () -> c.quit));
        // Quitting must change MIDletBridge's current midlet, clear the player and leave paused
        // false.
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != m));
        assertEquals(null, c.midi.player);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
        assertFalse(c.paused);
    }
}
