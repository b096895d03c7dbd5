/*
 * Runs the game on its own thread: run calls tick and then paints, every 50 ms, on whichever
 * canvas the midlet currently holds, and skips any canvas that is paused. Both tick and paint
 * branch on mode: title, world map, encounter, battle with its victory and game-over phases, and
 * the party menu. Key events set a bitmask of held game actions, plus one-tick pressedKey and
 * pressedAction values that tick clears. The three-member party lasts across battles and is
 * written to and read from a SaveStore. Both directions use the layout that allocate sets up, in
 * one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start, the game loop and every screen: title, world map, encounter, battle and party menu.
 * The canvas made with a mode only runs the loop; the one smrMIDlet.initDisplay makes is shown.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Static, so every canvas shares the size; only the constructor for the shown canvas sets it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /** Offsets of the battle view while drawing. */
    public static int shakeX;
    /**
     * paintBattle shifts the field and units by shakeX * 4 + screenShift and by shakeY * 4. For
     * example, shakeX 2 and screenShift 3 move the view 11 pixels right. startBattle resets all
     * three to 0.
     */
    public static int shakeY;
    public static int screenShift;
    /**
     * When set, paintBattle covers the whole screen in red after the units but before the status
     * strip.
     */
    public static boolean flashRed;
    /**
     * When set, paintBattle draws a black band over the top 24 pixels and another from GROUND + 64
     * down.
     */
    public static boolean hasOverlay;
    /** Nonzero while a rage skill runs: 1 for the hero, 2 and 3 for the allies. */
    public static int lightLevel;
    /**
     * Counts ticks while lightLevel is nonzero; rage restarts it at 0.
     */
    public static int animTimer;
    /**
     * Enemy hp bars are drawn only while this is above 0; tickBattle lowers it by one each tick.
     */
    public static int hintTimer;

    /**
     * paint draws MAP and ENCOUNTER the same way; VICTORY and GAME_OVER fall into the battle
     * branch of both tick and paint.
     */
    static final int TITLE = 0, MAP = 1, ENCOUNTER = 2, BATTLE = 3, VICTORY = 4, GAME_OVER = 5, MENU = 6;
    static final String STORE = "save";
    static final String MAP_MUSIC = "/map.mid", BATTLE_MUSIC = "/battle.mid";
    /** Ground line of the party and of most enemies in battle. */
    static final int GROUND = 120;
    /** Sprite data and sheet of each unit kind, and of each kind's own effect. */
    static final String[] SHEETS = {"knight", "archer", "healer", "enemy", "enemy", "enemy", "enemy", "lancer", "boss8", "boss9", "guard", "boss11"};
    /**
     * A null entry means unit builds no effect for that kind.
     */
    static final String[] EFFECTS = {null, "arrow", "staff", null, null, null, null, null, "fire8", "fire9", "fire10", "fire11"};

    final smrMIDlet midlet;
    int mode;
    /**
     * Set on the current canvas to end the loop in run.
     */
    boolean quit;
    boolean paused;
    final MidiPlayer midi = new MidiPlayer();
    /**
     * The track playing now, kept so that showNotify can start it again; quitGame sets it to null.
     */
    String track;

    /**
     * Bit n is set while game action n is down.
     */
    int held;
    /**
     * Last key and game action pressed; tick clears both at its end, so one press acts in one tick
     * only.
     */
    int pressedKey;
    int pressedAction;
    /**
     * Shared by the title list and the party menu; tickMap resets it when the menu opens.
     */
    int cursor;
    /**
     * Index into party of the member shown in the menu.
     */
    int member;
    /**
     * Counts ticks after a victory or a game over; after 40 the game moves on.
     */
    int timer;
    boolean hasSave;
    String message;

    Image tiles, hud, icons, effectImage, sparkImage;
    /**
     * Passed to every draw call in battle: digits, critical and heal, in that order.
     */
    Image[] numbers;

    CombatUnit[] party;

    TileMap map;
    Player2 player;
    Enemy2[] foes;
    /**
     * battleOf[i] is foe i's battle number, used both as the record index in encounters.txt and as
     * the index into its name and line lists.
     */
    int[] battleOf;
    /**
     * A chest with frame 0 is closed and one with frame 1 is open; the frame is also what gets
     * saved.
     */
    Enemy[] chests;
    Equipment[] chestItems;
    Enemy foeEffect, playerEffect;
    /**
     * Index of the foe that started the current encounter or battle.
     */
    int foe;

    TileMap field;
    CombatUnit[] enemies;
    /**
     * The hero's weapon effect; only party[0] gets it in update and draw.
     */
    Enemy weapon;
    /**
     * Parallel to party and enemies: one hit and one impact effect per unit.
     */
    Enemy[] partyHit, partyImpact, enemyHit, enemyImpact;
    /**
     * Made on first use: a screen-sized ARGB buffer for the rage dimming.
     */
    int[] dim;

    /** The loop's canvas: startThread runs the game on the canvas the midlet shows. */
    public GameCanvas(smrMIDlet midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
    }

    /**
     * Builds the canvas that is shown. It loads every shared image once and records the screen
     * size.
     */
    public GameCanvas(smrMIDlet midlet) {
        this(midlet, TITLE);
        // Set before reading the size, so that getWidth and getHeight report the full-screen area.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        tiles = image("tiles");
        hud = image("hud");
        icons = image("icons");
        effectImage = image("effect");
        sparkImage = image("spark");
        numbers = new Image[] {image("digits"), image("critical"), image("heal")};
        // hasSave is the negation of openStoreCheckEmpty; titleOptions offers Continue only while
        // it is set.
        hasSave = !new SaveStore(STORE).openStoreCheckEmpty();
    }

    /**
     * Loads /name.png. An IOException becomes an unchecked exception carrying the name, and no
     * caller here catches it.
     */
    static Image image(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    /** The whole resource in memory, so that a reader can rewind it. */
    public static InputStream loadResource(Class c, String name) {
        InputStream in = c.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // Stops when read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Guards whose true branch skips a job; in play they answer false. */
    public static boolean checkKey7() {
        return false;
    }

    public static boolean checkKey14() {
        return false;
    }

    /**
     * Reads a TextTable file as a flat int array; every numeric table in the game is read this
     * way.
     */
    static int[] table(String name) {
        TextTable t = new TextTable();
        t.loadTable(name, false);
        return t.toIntArray();
    }

    /**
     * The loop runs on its own thread, apart from the event thread that delivers keys and paint
     * calls.
     */
    public void startThread() {
        new Thread(this).start();
    }

    public void run() {
        // An exception from showCanvas is printed and the loop still starts.
        midlet.initDisplay();
        try {
            midlet.showCanvas();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        // reinit may put a new canvas in place, so the loop reads midlet.canvas every time.
        for (GameCanvas c = midlet.canvas; !c.quit; c = midlet.canvas) {
            // Paint moves the map's enemies too, so a paused game is not painted either.
            if (!c.paused) {
                c.tick();
                c.repaint();
                c.serviceRepaints();
            }
            try {
                // With this sleep there are at most 20 ticks a second, so the 40-tick waits after
                // a victory or a defeat last over two seconds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A key with no game action maps to action 0, so it sets bit 0 and never matches UP, FIRE or
     * the other actions.
     */
    protected void keyPressed(int keyCode) {
        pressedAction = action(keyCode);
        pressedKey = keyCode;
        held |= 1 << pressedAction;
    }

    protected void keyReleased(int keyCode) {
        // Only the release clears the bit, so the action counts as held from the press until the
        // release.
        held &= ~(1 << action(keyCode));
    }

    /**
     * getGameAction throws IllegalArgumentException for an invalid key code; that case is mapped
     * to 0, the value for no game action.
     */
    private int action(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    boolean isHeld(int gameAction) {
        return (held & 1 << gameAction) != 0;
    }

    /** Called by smrMIDlet.pauseApp: the game stands still and the music stops. */
    public void pause() {
        paused = true;
        midi.stop();
    }

    /** startApp shows the canvas again after a pause: the game and its music go on. */
    protected void showNotify() {
        // The first showing finds paused false and starts no music; only a return from pause
        // replays the track from its start.
        if (paused && track != null) {
            music(track);
        }
        paused = false;
    }

    /**
     * Records the name first, so that showNotify can reload the same track after a pause.
     */
    void music(String name) {
        track = name;
        midi.load(name);
        midi.play(true, 80);
    }

    void tick() {
        switch (mode) {
            case TITLE:
                tickTitle();
                break;
            case MAP:
                tickMap();
                break;
            case ENCOUNTER:
                // Player2.updateAttack, drawn with the map, ends the encounter on fire.
                if (player.actionTimer == 0) {
                    // The encounter's battle number chooses the record in encounters.txt.
                    startBattle(battleOf[foe]);
                }
                break;
            case MENU:
                tickMenu();
                break;
            default:
                tickBattle();
        }
        // Cleared after the mode handler has run, so a press made during this tick's handler is
        // read again next tick only if a new key event sets it.
        pressedKey = 0;
        pressedAction = 0;
    }

    protected void paint(Graphics g) {
        // The clip is reset to the full screen, because the draw calls narrow it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (mode) {
            case TITLE:
                paintTitle(g);
                break;
            case MAP:
            case ENCOUNTER:
                paintMap(g);
                break;
            case MENU:
                paintMenu(g);
                break;
            default:
                paintBattle(g);
        }
    }

    // ---------------------------------------------------------------- title

    String[] titleOptions() {
        // With no save, index 1 is Quit, so the cursor index only has meaning against this array.
        return hasSave ? new String[] {"New game", "Continue", "Quit"} : new String[] {"New game", "Quit"};
    }

    void tickTitle() {
        String[] options = titleOptions();
        cursor = moveCursor(cursor, options.length);
        if (pressedAction == FIRE) {
            // The choice is made by label rather than index, because the list has two or three
            // entries.
            String choice = options[cursor];
            if (choice.equals("Quit")) {
                quitGame();
            } else if (choice.equals("Continue")) {
                loadGame();
            } else {
                newGame();
            }
        }
    }

    void paintTitle(Graphics g) {
        String[] options = titleOptions();
        for (int i = 0; i < options.length; i++) {
            g.setColor(i == cursor ? 0xffff00 : 0xffffff);
            g.drawString(options[i], screenWidth / 2, screenHeight / 2 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Wraps at both ends. For count 3, UP from 0 gives (0 + 2) % 3 = 2, and DOWN from 2 gives 0.
     * count must be above 0.
     */
    int moveCursor(int c, int count) {
        if (pressedAction == UP) {
            return (c + count - 1) % count;
        }
        if (pressedAction == DOWN) {
            return (c + 1) % count;
        }
        return c;
    }

    void quitGame() {
        midi.stop();
        // Nulling the track keeps showNotify from restarting music while the midlet closes.
        track = null;
        quit = true;
        midlet.quit();
    }

    /**
     * Each member's kind equals its index and starts at level 1. The map opens unscrolled with no
     * chest open.
     */
    void newGame() {
        party = new CombatUnit[3];
        for (int k = 0; k < 3; k++) {
            party[k] = unit(k, 1, 0, GROUND, k);
        }
        enterMap(80, 96, 0, 0, null);
    }

    /** A unit of a kind at a level, with its values from the unit table and its own effect. */
    CombatUnit unit(int kind, int level, int x, int y, int side) {
        // Ten ints per kind: two byte values, two ints, then six stats. For kind 3 the record
        // starts at 30 and the stats are at 34 to 39.
        int[] v = table("units.txt");
        int at = kind * 10;
        Enemy effect = EFFECTS[kind] == null ? null : new Enemy(EFFECTS[kind] + ".txt", effectImage);
        CombatUnit u = new CombatUnit(SHEETS[kind] + ".txt", image(SHEETS[kind]), x, y, level, (byte) kind, (byte) v[at], (byte) v[at + 1], v[at + 2], v[at + 3], effect, (byte) side);
        // Party kinds 0 to 2 skip setStats; only enemy kinds take the six table stats.
        if (kind > 2) {
            int[] stats = new int[6];
            System.arraycopy(v, at + 4, stats, 0, 6);
            u.setStats(stats);
        }
        return u;
    }

    // ---------------------------------------------------------------- world map

    /** Loads the world map scrolled to scrollX, scrollY, with the player at x, y on screen. */
    void enterMap(int x, int y, int scrollX, int scrollY, byte[] opened) {
        map = new TileMap(screenWidth, screenHeight, 16, 8);
        map.scrollX = scrollX;
        map.scrollY = scrollY;
        map.loadMap("world.map", tiles, 3, true);
        player = new Player2("hero.txt", image("hero"), x, y);

        // five numbers a map enemy: type, x, y, variant and the number of its battle
        int[] placed = table("foes.txt");
        Image walker = image("walker");
        // the battles' names and lines, in pairs
        TextTable lines = new TextTable();
        lines.loadTable("lines.txt", true);
        // The count is the table length divided by 5, so trailing numbers short of a full record
        // are ignored.
        foes = new Enemy2[placed.length / 5];
        battleOf = new int[foes.length];
        for (int i = 0; i < foes.length; i++) {
            int at = i * 5;
            foes[i] = new Enemy2("walker.txt", walker, (byte) placed[at], placed[at + 1], placed[at + 2], (byte) placed[at + 3]);
            // Every foe shares the same two arrays; each foe reads its entry through battleOf.
            foes[i].nameList = lines.keys;
            foes[i].textList = lines.values;
            battleOf[i] = placed[at + 4];
        }

        // seven numbers a chest: x, y and the item's type, kind, GLV, power and level
        int[] c = table("chests.txt");
        Image chest = image("chest");
        chests = new Enemy[c.length / 7];
        chestItems = new Equipment[chests.length];
        for (int i = 0; i < chests.length; i++) {
            int at = i * 7;
            chests[i] = new Enemy("chest.txt", chest);
            chests[i].x = c[at];
            chests[i].y = c[at + 1];
            chestItems[i] = new Equipment(c[at + 2], c[at + 3], c[at + 4], c[at + 5], c[at + 6]);
            // opened is null for a new game; a nonzero byte from a save shows the chest as open,
            // so its item is not given again.
            if (opened != null && opened[i] != 0) {
                chests[i].frame = 1;
            }
        }
        foeEffect = new Enemy("encounter.txt", sparkImage);
        playerEffect = new Enemy("encounter.txt", sparkImage);
        mode = MAP;
        music(MAP_MUSIC);
    }

    void tickMap() {
        // When several directions are held, UP wins over DOWN, DOWN over LEFT, and LEFT over
        // RIGHT; 0 means standing.
        byte b = 0;
        if (isHeld(UP)) {
            b = 1;
        } else if (isHeld(DOWN)) {
            b = 2;
        } else if (isHeld(LEFT)) {
            b = 3;
        } else if (isHeld(RIGHT)) {
            b = 4;
        }
        player.behavior = b;
        player.updateBehavior(map, true);
        for (int i = 0; i < foes.length; i++) {
            // Only foes of type 0 chase the player; the others stay where the table put them.
            if (foes[i].type == 0) {
                foes[i].chasePlayer(player, map);
            }
        }
        for (int i = 0; i < chests.length; i++) {
            // Checking frame 0 first means each chest gives its item once.
            if (chests[i].frame == 0 && chests[i].collidesWith(1, player, map)) {
                chests[i].frame = 1;
                // If no member has a free entry, store returns without placing the item, while the
                // chest is already marked open.
                store(chestItems[i]);
            }
        }
        // The first colliding foe starts the encounter. The return also skips the menu key for
        // this tick.
        for (int i = 0; i < foes.length; i++) {
            if (foes[i].collidesWith(player, map)) {
                foe = i;
                foes[i].hitTimer = 1;
                // ENCOUNTER waits until actionTimer is back at 0, and then tick starts the battle.
                player.actionTimer = 1;
                mode = ENCOUNTER;
                return;
            }
        }
        // KEY_NUM0 is matched by key code, since the menu has no game action.
        if (pressedKey == KEY_NUM0) {
            mode = MENU;
            cursor = 0;
            member = 0;
            message = null;
        }
    }

    /** Puts an item into the first free items entry of the party. */
    void store(Equipment item) {
        for (int k = 0; k < party.length; k++) {
            int i = free(party[k].items);
            if (i >= 0) {
                party[k].items[i] = item;
                return;
            }
        }
    }

    /**
     * Returns -1 when every entry is taken, and for an empty array.
     */
    static int free(Equipment[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                return i;
            }
        }
        return -1;
    }

    void paintMap(Graphics g) {
        // Chests, foes and the player are drawn over the base layer, and layer 2 is drawn over
        // them.
        map.paintView(g, 0, 0, 0);
        for (int i = 0; i < chests.length; i++) {
            chests[i].draw(g, map, chests[i].x, chests[i].y, true);
        }
        for (int i = 0; i < foes.length; i++) {
            foes[i].render(g, map, player, null);
        }
        player.drawInMap(g, map, (byte) 0, null);
        map.drawLayer(g, 0, 0, 2);
        if (mode == ENCOUNTER) {
            foes[foe].drawEffect(g, foeEffect, map, true);
            // Called from paint with FIRE held, so the encounter only moves on while the canvas is
            // being painted.
            player.updateAttack(g, playerEffect, map, isHeld(FIRE));
            int n = battleOf[foe];
            g.setColor(0);
            // The battle's name and line are shown in a 40-pixel black box at the bottom.
            g.fillRect(0, screenHeight - 40, screenWidth, 40);
            g.setColor(0xffffff);
            g.drawString(foes[foe].nameList[n], 4, screenHeight - 38, Graphics.TOP | Graphics.LEFT);
            g.drawString(foes[foe].textList[n], 4, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- battle

    /** Starts battle n of the encounter table: a count, then kind, level, x and y of each enemy. */
    void startBattle(int n) {
        int[] e = table("encounters.txt");
        int at = 0;
        // Each earlier record is one count plus four ints per enemy. With counts 2 and 1, battle 2
        // starts at 0 + 9 + 5 = 14.
        for (int i = 0; i < n; i++) {
            at += 1 + e[at] * 4;
        }
        enemies = new CombatUnit[e[at]];
        enemyHit = new Enemy[enemies.length];
        enemyImpact = new Enemy[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            int p = at + 1 + i * 4;
            // Each enemy is given its own index as its side value.
            enemies[i] = unit(e[p], e[p + 1], e[p + 2], e[p + 3], i);
            enemyHit[i] = new Enemy("hit.txt", sparkImage);
            enemyImpact[i] = new Enemy("impact.txt", sparkImage);
        }
        partyHit = new Enemy[3];
        partyImpact = new Enemy[3];
        for (int k = 0; k < 3; k++) {
            reset(party[k]);
            // The members line up at x 50, 30 and 10 on the ground line.
            party[k].x = 50 - k * 20;
            party[k].y = GROUND;
            party[k].baseY = GROUND;
            partyHit[k] = new Enemy("hit.txt", sparkImage);
            partyImpact[k] = new Enemy("impact.txt", sparkImage);
        }
        weapon = new Enemy("weapon.txt", effectImage);
        field = new TileMap(screenWidth, screenHeight, 16, 8);
        field.loadMap("field.map", tiles, 1, true);
        // Clears the shared view values, so that no shake, flash or rage dimming carries over from
        // the last battle.
        shakeX = shakeY = screenShift = lightLevel = animTimer = hintTimer = 0;
        flashRed = hasOverlay = false;
        mode = BATTLE;
        music(BATTLE_MUSIC);
    }

    /** Clears what a unit carries from one battle into the next. */
    static void reset(CombatUnit u) {
        // A unit at 0 hp or below keeps its state; only living units are set back to 0.
        if (u.hp > 0) {
            u.state = 0;
        }
        u.casting = u.attacking = u.frozen = u.skillActive = u.jumping = u.clipEnabled = false;
        u.castFrame = u.commandIndex = 0;
        u.shakeOffset = 0;
        for (int i = 0; i < u.commandQueue.length; i++) {
            u.commandQueue[i] = 0;
        }
    }

    void tickBattle() {
        CombatUnit hero = party[0];
        // The hero takes input only during the fight and only while alive.
        if (mode == BATTLE && hero.hp > 0) {
            heroKeys(hero);
        }
        // Once won, the units stand still: kind 1 reads a second enemy while the first is down.
        for (int k = 0; k < 3 && mode != VICTORY; k++) {
            party[k].update(enemies, party, partyHit[k], k == 0 ? weapon : null, partyImpact[k], field);
        }
        for (int i = 0; i < enemies.length && mode != VICTORY; i++) {
            enemies[i].update(party, enemies, enemyHit[i], null, enemyImpact[i], field);
        }
        // lightLevel - 1 is the caster's party index; the rage ends once that member is neither
        // casting nor attacking.
        if (lightLevel != 0) {
            animTimer++;
            CombatUnit caster = party[lightLevel - 1];
            if (!caster.casting && !caster.attacking) {
                lightLevel = 0;
            }
        }
        if (hintTimer > 0) {
            hintTimer--;
        }
        if (mode == BATTLE) {
            // Hero death is checked first, so a hero who falls as the last enemy falls ends the
            // game even with allies alive.
            if (hero.hp <= 0) {
                mode = GAME_OVER;
                timer = 0;
            } else if (allDead()) {
                victory();
            }
        } else if (mode == VICTORY) {
            // The living members keep animating in their action pose while the victory timer runs.
            for (int k = 0; k < 3; k++) {
                if (party[k].hp > 0) {
                    party[k].nextFrame();
                    party[k].setActionState();
                }
            }
            // After 41 ticks the map foe is removed and the map resumes as it was left.
            if (++timer > 40) {
                foes[foe].dead = true;
                mode = MAP;
                music(MAP_MUSIC);
            }
        } else if (++timer > 40) {
            midi.stop();
            midlet.reinit();
            midlet.resume();
        }
    }

    /** Kinds 8 to 11 are down at 0 hp; they mark themselves dead only on their next update. */
    boolean allDead() {
        for (int i = 0; i < enemies.length; i++) {
            // An enemy counts as down if it is marked dead, or if its kind is 8 or above and its
            // hp is 0 or less. A kind 9 enemy at 0 hp is down; a kind 3 enemy at 0 hp that is not
            // yet dead still counts.
            if (!enemies[i].dead && (enemies[i].kind < 8 || enemies[i].hp > 0)) {
                return false;
            }
        }
        return true;
    }

    void victory() {
        mode = VICTORY;
        timer = 0;
        // Each living member receives the full sum of every enemy's experience, not a share of it.
        int xp = 0;
        for (int i = 0; i < enemies.length; i++) {
            xp += enemies[i].experience;
        }
        for (int k = 0; k < 3; k++) {
            CombatUnit u = party[k];
            reset(u);
            // before the level-ups, which rebuild attack and defence from the base values
            u.clearBuffs();
            if (u.hp > 0) {
                u.experience += xp;
                // the same growth as initLevels replays, so a party rebuilt at its level matches
                u.addExperience(6, true);
            }
        }
    }

    /** Left and right held walk, fire queues the combo, 1, 3 and 7 cast the skill slots and 9 and 0 the rage rows. */
    void heroKeys(CombatUnit hero) {
        // States 0 to 2 are standing, walking right and walking left. States 3 and up are left
        // alone, and RIGHT wins when both directions are held.
        if (hero.state < 3) {
            hero.state = (byte) (isHeld(RIGHT) ? 1 : isHeld(LEFT) ? 2 : 0);
        }
        if (pressedAction == FIRE) {
            // FIRE queues a command even while a cast or combo runs.
            hero.queueCommand();
        }
        // a cast starts only from standing or walking, with no cast or combo running
        if (hero.casting || hero.state > 2 || hero.commandQueue[0] != 0) {
            return;
        }
        switch (pressedKey) {
            case KEY_NUM1:
                cast(hero, 0);
                break;
            case KEY_NUM3:
                cast(hero, 1);
                break;
            case KEY_NUM7:
                cast(hero, 2);
                break;
            case KEY_NUM9:
                rage(hero, 3);
                break;
            case KEY_NUM0:
                rage(hero, 4);
                break;
        }
    }

    /** Casts a skill slot the way the allies cast theirs: cost from costTable, one rage stack. */
    static void cast(CombatUnit u, int slot) {
        byte a = u.slotTypes[slot];
        // A slot type of -1 is an empty slot.
        if (a == -1 || u.mp < u.costTable[a]) {
            return;
        }
        u.actionIndex = a;
        u.casting = true;
        u.mp -= u.costTable[a];
        // Rage stacks stop at 10, the count that rage requires.
        if (u.rageStacks < 10) {
            ++u.rageStacks;
        }
    }

    /** With ten stacks, a rage row runs without a cost while lightLevel holds 1. */
    static void rage(CombatUnit u, int row) {
        // Only one rage runs at a time, because lightLevel must be 0 before another can start.
        if (u.rageStacks < 10 || lightLevel != 0) {
            return;
        }
        u.actionIndex = (byte) row;
        u.casting = true;
        u.rageStacks = 0;
        lightLevel = 1;
        animTimer = 0;
    }

    void paintBattle(Graphics g) {
        int dx = shakeX * 4 + screenShift;
        int dy = shakeY * 4;
        // The shake applies only to the field, units, hp bars and level-up marks; the translation
        // is undone before the overlays and the status strip, so those stay still.
        g.translate(dx, dy);
        field.paintView(g, 0, 0, 0);
        for (int k = 0; k < 3; k++) {
            // The clip is reset before each unit, because a unit's draw can narrow it.
            g.setClip(0, 0, screenWidth, screenHeight);
            party[k].draw(g, field, partyHit[k], numbers, k == 0 ? weapon : null, partyImpact[k], null);
        }
        for (int i = 0; i < enemies.length; i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            enemies[i].draw(g, field, enemyHit[i], numbers, null, enemyImpact[i], null);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < enemies.length && hintTimer > 0; i++) {
            if (!enemies[i].dead) {
                enemies[i].drawHpBar(g, enemies[i].x - field.scrollX, enemies[i].y - 8, hud, 24, false);
            }
        }
        for (int k = 0; k < 3; k++) {
            party[k].drawLevelUp(g, field);
        }
        g.translate(-dx, -dy);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (lightLevel != 0) {
            // Built once at the screen size: every pixel is black with alpha 0x90, and drawRGB
            // with alpha processing blends it over the view.
            if (dim == null) {
                dim = new int[screenWidth * screenHeight];
                for (int i = 0; i < dim.length; i++) {
                    dim[i] = 0x90000000;
                }
            }
            g.drawRGB(dim, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        }
        if (hasOverlay) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 24);
            // The height runs past the screen's bottom and is cut by the clip.
            g.fillRect(0, GROUND + 64, screenWidth, screenHeight);
        }
        if (flashRed) {
            g.setColor(0xff0000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // A 36-pixel strip at the bottom, with one column per member 58 pixels apart, at x 4, 62
        // and 120.
        int y = screenHeight - 36;
        g.setColor(0);
        g.fillRect(0, y, screenWidth, 36);
        for (int k = 0; k < 3; k++) {
            party[k].drawHpBar(g, 4 + k * 58, y, hud, 50, false);
            party[k].drawMpBar(g, 4 + k * 58, y + 6, hud, 50, false);
        }
        party[0].drawHpBar(g, 2, y + 24, hud, 0, true);
        party[0].drawMpBar(g, 60, y + 23, hud, 0, true);
        party[0].drawScore(g, 114, y + 23, hud);
        if (mode == GAME_OVER) {
            g.setColor(0xffffff);
            g.drawString("Game over", screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---------------------------------------------------------------- party menu

    /** Six items, the slots, for an ally its tactics and three skill slots, then Save and Quit. */
    int entries(CombatUnit u) {
        // With three slots, the hero has 6 + 3 + 2 = 11 entries and an ally has 15.
        return 6 + u.slots.length + (u.kind != 0 ? 4 : 0) + 2;
    }

    void tickMenu() {
        CombatUnit u = party[member];
        cursor = moveCursor(cursor, entries(u));
        if (pressedAction == LEFT || pressedAction == RIGHT) {
            // Adding 2 modulo 3 steps back one: LEFT from member 0 gives member 2.
            member = (member + (pressedAction == LEFT ? 2 : 1)) % 3;
            cursor = 0;
        } else if (pressedKey == KEY_NUM0) {
            mode = MAP;
        } else if (pressedAction == FIRE) {
            menuFire(u, cursor);
        }
    }

    void menuFire(CombatUnit u, int c) {
        int tactics = 6 + u.slots.length;
        // For the hero, tactics equals save. Because c == save is tested first, the hero's first
        // text entry saves and the next one quits.
        int save = entries(u) - 2;
        message = null;
        if (c < 6) {
            useItem(u, c);
        } else if (c < tactics) {
            takeOff(u, c - 6);
        } else if (c == save) {
            saveGame();
            message = "Saved";
        } else if (c > save) {
            quitGame();
        } else if (c == tactics) {
            u.weaponType = (byte) ((u.weaponType + 1) % 4);
        } else {
            // The three entries after tactics map to skill slots 0 to 2.
            nextSkill(u, c - tactics - 1);
        }
    }

    /** A type 1 item is used and goes once spent; the others are worn in the first free slot, or in slot 0. */
    static void useItem(CombatUnit u, int i) {
        Equipment item = u.items[i];
        if (item == null) {
            return;
        }
        if (item.type == 1) {
            item.applyEffect(u);
            if (item.charges <= 0) {
                u.items[i] = null;
            }
            return;
        }
        // If every slot is full, slot 0's bonus is removed first, and that item moves back into
        // the item entry.
        int s = free(u.slots);
        if (s < 0) {
            s = 0;
            u.applyItemBonus(u.slots, 0, false);
        }
        // A swap: the old slot content, or null, takes the used item's entry.
        u.items[i] = u.slots[s];
        u.slots[s] = item;
        u.applyItemBonus(u.slots, s, true);
    }

    static void takeOff(CombatUnit u, int s) {
        int i = free(u.items);
        // Nothing happens unless the slot is worn and an item entry is free.
        if (u.slots[s] == null || i < 0) {
            return;
        }
        u.applyItemBonus(u.slots, s, false);
        u.items[i] = u.slots[s];
        u.slots[s] = null;
    }

    /**
     * Steps a skill slot through empty and the actions the ally's level has unlocked: for kind 1
     * up to level / 4 while that is under 7, as its attack choice reckons; for kind 2 those below
     * level / 3.
     */
    static void nextSkill(CombatUnit u, int k) {
        // For kind 1 at level 12, max is 3, so the slot steps -1, 0, 1, 2, 3 and back to -1. At
        // level 28, max is 0. For kind 2 at level 2, max is -1, so the slot stays empty.
        int max = u.kind == 1 ? (u.level / 4 < 7 ? u.level / 4 : 0) : Math.min(u.level / 3 - 1, u.costTable.length - 1);
        // An empty slot, -1, steps to 0.
        int a = u.slotTypes[k] + 1;
        u.slotTypes[k] = (byte) (a > max ? -1 : a);
    }

    void paintMenu(Graphics g) {
        CombatUnit u = party[member];
        String[] names = {"Hero", "Archer", "Healer"};
        g.setColor(0xffffff);
        g.drawString(names[u.kind] + "  Lv " + u.level, 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("HP " + u.hp + "/" + u.maxHp + " ATK " + u.attack + " DEF " + u.defence, 4, 16, Graphics.TOP | Graphics.LEFT);
        u.drawHpBar(g, 4, 38, hud, 0, true);
        u.drawMpBar(g, 64, 38, hud, 0, true);
        u.drawScore(g, 120, 38, hud);
        int tactics = 6 + u.slots.length;
        for (int c = 0; c < entries(u); c++) {
            // Items sit on a row at y 52 and slots on a row at y 70, 14 pixels apart; text entries
            // run down from y 88, 15 pixels apart.
            int x = c < tactics ? 8 + (c < 6 ? c : c - 6) * 14 : 8;
            int y = c < 6 ? 52 : c < tactics ? 70 : 88 + (c - tactics) * 15;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(c == cursor ? 0xffff00 : 0x606060);
            if (c < tactics) {
                g.drawRect(x - 2, y - 2, 11, 11);
                Equipment item = c < 6 ? u.items[c] : u.slots[c - 6];
                if (item != null) {
                    item.draw(g, icons, x, y);
                }
            } else {
                g.setColor(c == cursor ? 0xffff00 : 0xffffff);
                g.drawString(menuLabel(u, c - tactics), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (message != null) {
            g.setColor(0x00ff00);
            g.drawString(message, screenWidth - 4, 88, Graphics.TOP | Graphics.RIGHT);
        }
    }

    String menuLabel(CombatUnit u, int k) {
        // For the hero, the text entries start at Save, so k is shifted past the four ally
        // entries.
        if (u.kind == 0) {
            k += 4;
        }
        switch (k) {
            case 0:
                return "Tactics " + u.weaponType;
            case 1:
            case 2:
            case 3:
                // The label shows the raw slot type, -1 when the slot is empty.
                return "Skill " + k + ": " + u.slotTypes[k - 1];
            case 4:
                return "Save";
            default:
                return "Quit";
        }
    }

    // ---------------------------------------------------------------- save and continue

    /** Four ints a member and four for the place; a byte row a member and one for the chests. */
    static void allocate(SaveStore s) {
        // One byte per chest, the same count that enterMap builds.
        int bytes = table("chests.txt").length / 7;
        for (int k = 0; k < 3; k++) {
            bytes += memberBytes(k);
        }
        // saveGame and loadGame both call this first, so both sides use the same layout.
        s.allocate(16, bytes, 0, 4, 4, 0);
    }

    static int memberBytes(int kind) {
        // Four header bytes, weaponType and three slot types, then six bytes for each of the six
        // items and slots. Slots count 4, or 2 for kind 2: kind 0 needs 64 bytes and kind 2 needs
        // 52. saveGame and loadGame walk 6 + slots.length records, so the unit's slots array must
        // have that length.
        return 4 + (6 + (kind == 2 ? 2 : 4)) * 6;
    }

    void saveGame() {
        SaveStore s = new SaveStore(STORE);
        allocate(s);
        for (int k = 0; k < 3; k++) {
            CombatUnit u = party[k];
            s.writeInts(new int[] {u.level, u.experience, u.hp, u.mp});
            byte[] b = new byte[memberBytes(k)];
            b[0] = u.weaponType;
            System.arraycopy(u.slotTypes, 0, b, 1, 3);
            int at = 4;
            for (int i = 0; i < 6 + u.slots.length; i++, at += 6) {
                Equipment e = i < 6 ? u.items[i] : u.slots[i - 6];
                // -1 in the type byte marks an empty entry; loadGame tests that byte.
                b[at] = -1;
                if (e != null) {
                    b[at] = e.type;
                    b[at + 1] = e.kind;
                    b[at + 2] = e.position;
                    b[at + 3] = e.power;
                    b[at + 4] = e.level;
                    b[at + 5] = e.charges;
                }
            }
            s.writeBytes(b);
        }
        // The order is per-member ints and bytes, then the place, then the chests; loadGame reads
        // them back in this order.
        s.writeInts(new int[] {player.x, player.y, map.scrollX, map.scrollY});
        byte[] opened = new byte[chests.length];
        for (int i = 0; i < chests.length; i++) {
            opened[i] = chests[i].frame;
        }
        s.writeBytes(opened);
        s.save();
        hasSave = true;
    }

    /** Reads back what saveGame wrote, in the same order, and rebuilds the party at its level. */
    void loadGame() {
        SaveStore s = new SaveStore(STORE);
        allocate(s);
        s.load();
        party = new CombatUnit[3];
        for (int k = 0; k < 3; k++) {
            int[] v = s.readInts();
            byte[] b = s.readBytes();
            // Building the unit at the saved level gives it that level's base values before the
            // items are put back.
            CombatUnit u = unit(k, v[0], 0, GROUND, k);
            u.experience = v[1];
            u.weaponType = b[0];
            System.arraycopy(b, 1, u.slotTypes, 0, 3);
            int at = 4;
            for (int i = 0; i < 6 + u.slots.length; i++, at += 6) {
                Equipment e = null;
                if (b[at] != -1) {
                    e = new Equipment(b[at], b[at + 1], b[at + 2], b[at + 3], b[at + 4]);
                    e.charges = b[at + 5];
                }
                if (i < 6) {
                    u.items[i] = e;
                } else {
                    u.slots[i - 6] = e;
                    // Each slot's bonus is applied as it is loaded, as useItem applies it when an
                    // item is worn.
                    u.applyItemBonus(u.slots, i - 6, true);
                }
            }
            // hp and mp are restored after the unit is built and equipped, so the saved values are
            // the ones kept.
            u.hp = v[2];
            u.mp = v[3];
            party[k] = u;
        }
        int[] place = s.readInts();
        // The chest row is read last, matching the write order, and passed to enterMap as the
        // opened flags.
        enterMap(place[0], place[1], place[2], place[3], s.readBytes());
    }
}
