import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Boots RPGMIDlet once per JVM in MicroEmulator's headless mode and plays it the way the host
 * does: key presses and releases on the running canvas, one game frame apart.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static RPGMIDlet midlet;
    static CreditsScreen canvas;
    private static final Object paintLock = new Object();
    private static long paints;

    private Game() {}

    /** Starts the MIDlet if this JVM has not yet, or quits the map, and leaves it in the main menu. */
    static synchronized CreditsScreen toMainMenu() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "RPGMIDlet"});
            for (int i = 0; i < 3000 && !(MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null); i++) {
                Thread.sleep(10);
            }
            midlet = (RPGMIDlet) MIDletBridge.getCurrentMIDlet();
            canvas = (CreditsScreen) Display.getDisplay(midlet).getCurrent();
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent().addDisplayRepaintListener(image -> {
                    synchronized (paintLock) {
                        paints++;
                        paintLock.notifyAll();
                    }
                });
            waitFor(() -> canvas.state == 11 && canvas.index == 100, 400);
            press(FIRE);
        } else if (canvas.state == 30) {
            // Back out of any menu to the map, whose system menu's last item quits to the main menu.
            for (int i = 0; i < 10 && stage().stateCode != -10; i++) {
                waitFor(() -> stage().messageTimer <= 0, 40);
                press(stage().stateCode == 50 ? SOFT_LEFT : SOFT_RIGHT);
            }
            for (int i = 0; i < 5 && stage().stateCode != 99; i++) {
                ready();
                press(SOFT_RIGHT);
            }
            press(DOWN, 5);
            press(FIRE);
        }
        waitFor(() -> canvas.state == 60, 400);
        return canvas;
    }

    static CardBattleCanvas stage() {
        return canvas.stage;
    }

    static MapScene map() {
        return canvas.stage.mapScene;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses the key right after a frame is painted and releases it after the next one, so the
     * game loop handles it once. A screen the game has just opened paints blank for three frames
     * and loses keys, so the press waits for them.
     */
    static void press(int key) throws InterruptedException {
        waitFor(() -> canvas.state != 30 || stage().frameCount >= 3, 10);
        frames(1);
        display().keyPressed(key);
        frames(1);
        display().keyReleased(key);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void frames(int n) throws InterruptedException {
        synchronized (paintLock) {
            long target = paints + n;
            long deadline = System.currentTimeMillis() + 5000L * n;
            while (paints < target) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("the game stopped painting");
                }
                paintLock.wait(left);
            }
        }
    }

    /** Waits frame by frame until the condition holds; fails after maxFrames. */
    static void waitFor(BooleanSupplier condition, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in " + maxFrames + " frames");
        }
    }

    /** Asserts the player's tile. */
    static void at(int x, int y) {
        org.junit.Assert.assertEquals("x", x, map().playerX / 16);
        org.junit.Assert.assertEquals("y", y, map().playerY / 16);
    }

    /** True while the map waits for the player: no step, message, badge, menu or script wait. */
    static boolean idle() {
        MapScene map = map();
        return stage().stateCode == -10 && stage().messageTimer <= 0 && stage().badgeTimer <= 0
            && stage().menuCursor == -1 && map.stepIndex >= map.stepCount && map.state == 0 && map.waitFlag == 0;
    }

    /** Waits for the map to settle, closing messages, texts and pictures left open with a key. */
    static void ready() throws InterruptedException {
        for (int i = 0; i < 300 && !idle(); i++) {
            boolean quiet = stage().stateCode == -10 && stage().messageTimer <= 0 && stage().badgeTimer <= 0;
            int state = map().state;
            if (quiet && (state == 11 || state == 1 || state == 16 && stage().animFrame >= 4)) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        if (!idle()) {
            throw new AssertionError("the map did not settle");
        }
    }

    /** Turns towards the arrow key's direction if needed, then walks the given number of tiles. */
    static void walk(int key, int tiles) throws InterruptedException {
        ready();
        if (map().facing != -key) {
            press(key);
            waitFor(Game::idle, 200);
        }
        for (int i = 0; i < tiles; i++) {
            press(key);
            waitFor(Game::idle, 200);
        }
    }

    /** From the main menu or the idle map: a new game, with the story seen and the starter given. */
    static void newGame() throws Exception {
        toMainMenu();
        press(UP, 6);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor(() -> map().state == 16 && stage().animFrame >= 4 && stage().badgeTimer <= 0, 200);
        press(FIRE);
        waitFor(() -> map().state == 1, 50);
        press(FIRE);
        waitFor(() -> map().scripts != null && map().scripts[0] == null, 200);
        ready();
    }

    /** From a new game: mother's lesson, then out of the door onto the field (map 1, tile 4,1). */
    static void toField() throws Exception {
        newGame();
        walk(RIGHT, 3);
        press(FIRE);
        waitFor(() -> map().state == 1, 50);
        press(FIRE);
        waitFor(() -> map().scripts[2] == null, 100);
        walk(DOWN, 8);
        walk(LEFT, 2);
        walk(DOWN, 1);
        waitFor(() -> map().mapIndex == 1, 100);
        ready();
    }

    /** From a new game through the field, around its grass, into the cave (map 2, tile 1,7). */
    static void toCave() throws Exception {
        toField();
        walk(RIGHT, 14);
        walk(DOWN, 9);
        walk(RIGHT, 5);
        waitFor(() -> map().mapIndex == 2, 100);
        ready();
    }

    /** Walks to and fro in the field's grass until a wild battle starts. */
    static void toWildBattle() throws Exception {
        walk(DOWN, 8);
        for (int i = 0; i < 200 && stage().stateCode == -10; i++) {
            waitFor(() -> stage().stateCode != -10 || idle(), 200);
            if (stage().stateCode == -10) {
                press(i / 3 % 2 == 0 ? LEFT : RIGHT);
            }
        }
        waitFor(() -> stage().stateCode == -40 && stage().messageTimer <= 0, 300);
    }

    /** Every randomInt(n) of the game returns value % n. */
    static void fixRandom(int value) {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** In a wild battle: sends the lead out if not yet, then flees back to the map. */
    static void fleeWild() throws Exception {
        if (stage().stateCode == -40) {
            press(FIRE);
        }
        waitFor(() -> stage().stateCode == -70 && stage().actionFlags == 0 && stage().messageTimer <= 0, 400);
        // A flee fails when randomInt(10) > 7 and hands the enemy a turn that may end the game.
        fixRandom(0);
        try {
            press(RIGHT, 3);
            press(FIRE);
            waitFor(() -> stage().stateCode == -10, 100);
        } finally {
            GameCanvas.random = new Random();
        }
        ready();
    }

    /**
     * Plays a battle from its start with the first card of the lead until it ends: back on the map,
     * or in the main menu after a defeat. New cards offered on a level up are taken.
     */
    static void fightToEnd() throws Exception {
        CardBattleCanvas stage = stage();
        for (int i = 0; i < 3000 && canvas.state == 30 && stage.stateCode != -10; i++) {
            boolean quiet = stage.messageTimer <= 0 && stage.badgeTimer <= 0;
            if (quiet && stage.stateCode == -70 && stage.actionFlags == 0 && stage.tabIndex > 0) {
                press(LEFT);
            } else if (quiet && (stage.stateCode == -40 || stage.stateCode == -80
                || stage.stateCode == -70 && stage.actionFlags == 0 && stage.tabIndex == 0
                || stage.stateCode == -15 && stage.menuCursor >= 0)) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }
}
