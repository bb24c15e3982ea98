import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator, headless, with a record store of this JVM's own, and
 * presses its keys through the emulator the way the phone's keypad does.
 */
class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static MainCanvas game;

    /**
     * Starts the MIDlet and returns at once, while it loads. Its record store is new and empty
     * ("memory"), or kept in files in a folder of this JVM's own ("file").
     */
    static void launch(String rms) throws Exception {
        if (System.getProperty("game.home") == null) {
            File home = File.createTempFile("game", "");
            home.delete();
            home.mkdirs();
            System.setProperty("game.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        game = null;
        MenuItem.host = null;
        org.microemu.app.Headless.main(new String[] {
            "--device", "VibrationDevice", "--rms", rms, "--appclassloader", "system", "MainMIDlet"});
    }

    /** Starts the MIDlet on a new, empty record store and waits for the title screen. */
    static MainCanvas start() throws Exception {
        launch("memory");
        return title();
    }

    /** Starts the MIDlet on the record store in files, as it was when the MIDlet last ended. */
    static MainCanvas startOnFiles() throws Exception {
        launch("file");
        return title();
    }

    private static MainCanvas title() {
        waitFor(() -> MenuItem.host != null && MenuItem.host.mode == 1);
        game = (MainCanvas) MenuItem.host;
        return game;
    }

    /**
     * Ends the MIDlet the way the right soft key on the title does, and waits until it is gone and
     * the emulator shows its launcher in its place.
     */
    static void quit() {
        Engine.running = false;
        waitFor(() -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            return !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet) && access != null
                && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null;
        });
    }

    static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < until);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** Waits until n more frames have run, or the loop has ended. */
    static void frames(int n) {
        int end = Engine.frame + n;
        waitFor(() -> Engine.frame >= end || !Engine.running);
    }

    /** Presses and releases a key, then lets two frames run. */
    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 1);
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(n);
        display.keyReleased(key);
        frames(2);
    }

    /** The selected menu item's title. */
    static String selected() {
        return game.menuItems[game.selectedIndex].node.attr("title");
    }

    /** Moves the menu cursor down to the item titled title and selects it. */
    static void choose(String title) {
        for (int i = 0; i < game.menuItems.length && !title.equals(selected()); i++) {
            press(DOWN);
        }
        Assert.assertEquals(title, selected());
        press(SELECT);
    }

    /** Paints the screen as the phone shows it now. */
    static Image screen() {
        Image image = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
