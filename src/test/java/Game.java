import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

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
    private static MutableImage screen;

    private Game() {}

    /** Starts the MIDlet if this JVM has not yet, and leaves it in the main menu. */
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
                        screen = image;
                        paints++;
                        paintLock.notifyAll();
                    }
                });
            waitFor(() -> canvas.state == 11 && canvas.index == 100, 400);
            press(FIRE);
        }
        waitFor(() -> canvas.state == 60, 400);
        return canvas;
    }

    static CardBattleCanvas stage() {
        return canvas.stage;
    }

    static MapScene map() {
        return canvas.stage.battleView;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses the key right after a frame is painted and releases it after the next one, so the
     * game loop handles it once.
     */
    static void press(int key) throws InterruptedException {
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

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int frameCount) throws InterruptedException {
        frames(1);
        display().keyPressed(key);
        frames(frameCount);
        display().keyReleased(key);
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

    /** The last painted screen. */
    static BufferedImage screen() {
        synchronized (paintLock) {
            return (BufferedImage) ((J2SEMutableImage) screen).getImage();
        }
    }
}
