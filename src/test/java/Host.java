import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real DieManic in MicroEmulator's headless host and works it as a player does: keys
 * go in through the host's display, list items are chosen with the list's select command.
 * Surefire gives every test class a JVM of its own, so each class starts one MIDlet.
 */
final class Host {
    static DieManic start(String... options) {
        // Four fixed arguments, the options, and the MIDlet class name last.
        String[] args = new String[options.length + 5];
        args[0] = "--usesystemclassloader";
        args[1] = "--resizableDevice";
        // A 128 by 160 screen, the size screen() paints.
        args[2] = "128";
        args[3] = "160";
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "DieManic";
        Headless.main(args);
        // The MIDlet that main has just started.
        return (DieManic) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** A key pressed and released; returns once the canvas has handled both. */
    static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        handled();
    }

    static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        handled();
    }

    /**
     * Waits until the host's event queue has handed on what was put in it before, and what that
     * put in it in turn, such as the screen that a key shows.
     */
    static void handled() throws InterruptedException {
        // Two rounds: the first runs after everything queued so far; the second after what those
        // events queued in turn.
        for (int round = 0; round < 2; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            display().getDisplay().callSerially(latch::countDown);
            // A timeout here does not fail; the caller's checks decide.
            latch.await(2, TimeUnit.SECONDS);
        }
    }

    /** Selects an item of the current list; returns once the screen it leads to shows. */
    static void choose(int index) throws Exception {
        List list = (List) current();
        // Selects the item and then sends SELECT_COMMAND, as a device does.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        handled();
    }

    /** The Back command of the current screen. */
    static void back() throws Exception {
        display().commandAction(DieManic.backCommand, current());
        handled();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean await(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once even with no time given; on timeout false is
        // returned for the caller to assert.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Start, a key past the logo and title, and the main menu. */
    static DieManic toMainMenu(String... options) throws Exception {
        DieManic midlet = start(options);
        // A key every 20 ms until a list shows, since the logo and title each wait for a key.
        await(() -> { key(Canvas.KEY_NUM5); return current() instanceof List; }, 15000);
        return midlet;
    }

    /** What the current canvas paints, on a black screen. */
    static int[] screen() {
        Image image = Image.createImage(128, 160);
        Graphics graphics = image.getGraphics();
        // Black first, so pixels the canvas leaves alone read as 0.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        display().paint(graphics);
        int[] rgb = new int[128 * 160];
        // Row-major: pixel (x, y) sits at y * 128 + x.
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }
}
