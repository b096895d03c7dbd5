/*
 * Shared harness for every test class. start launches the MIDlet once in MicroEmulator's Headless
 * runner with an in-memory record store, keeps it static and makes an off-screen image of the
 * game's screen size. canvas, newGame and battle build canvases the loop thread never drives, so
 * tests step them with run, which ticks and paints into that one image. press and hold turn game
 * actions into key codes, and pixel reads the image back as RGB.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator without a window, and drives canvases tick by tick. */
final class Play {

    static smrMIDlet midlet;
    static Image screen;

    /**
     * synchronized together with the null check means only the first caller boots the emulator.
     */
    static synchronized smrMIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "smrMIDlet"});
            midlet = (smrMIDlet) MIDletBridge.getCurrentMIDlet();
            // Waits up to 100 × 50 ms, about 5 s, for the midlet's canvas to be shown.
            for (int i = 0; i < 100 && (midlet.canvas == null || !midlet.canvas.isShown()); i++) {
                sleep(50);
            }
            // screenWidth and screenHeight are read only after the canvas exists.
            screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        return midlet;
    }

    /** A canvas of its own: the loop thread drives only the one the midlet shows. */
    static GameCanvas canvas() {
        return new GameCanvas(start());
    }

    static GameCanvas newGame() {
        GameCanvas c = canvas();
        c.newGame();
        return c;
    }

    static GameCanvas battle(int n) {
        GameCanvas c = newGame();
        c.startBattle(n);
        return c;
    }

    /** Ticks and paints as the loop does. */
    static void run(GameCanvas c, int ticks) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < ticks; i++) {
            c.tick();
            c.paint(g);
        }
    }

    static void press(GameCanvas c, int gameAction) {
        // Uses this canvas's own key code for the action, so tests send the codes the device
        // would.
        c.keyPressed(c.getKeyCode(gameAction));
    }

    static void hold(GameCanvas c, int gameAction, boolean down) {
        if (down) {
            c.keyPressed(c.getKeyCode(gameAction));
        } else {
            c.keyReleased(c.getKeyCode(gameAction));
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
