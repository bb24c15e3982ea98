/*
 * Checks the start-up and the title screen through the running MIDlet: the loading sound and
 * colours, the title's colours and blinking prompt, and what the soft and other keys do there.
 * Each test starts the MIDlet itself, and the MIDlet is quit after each one. Colours are read by
 * painting the canvas into an image and sampling pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 1 and 2: the start, the title screen and what its keys do.
 */
public class StartTest {
    @After
    public void quitGame() {
        GameDriver.quit();
    }

    /** Whether the blinking prompt's colour shows in its band of the screen. */
    private static boolean promptShows() {
        // Repaints now and looks for the prompt colour, 0xFFFF66, anywhere in the band 30 to 145
        // across and 165 to 189 down.
        Image screen = GameDriver.screen();
        for (int x = 30; x < 146; x++) {
            for (int y = 165; y < 190; y++) {
                if (GameDriver.pixel(screen, x, y) == 0xFFFF66) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void loadingPlaysTheStartUpSoundThenTheTitleShows() throws Exception {
        GameDriver.launch("memory");
        GameDriver.waitFor(() -> MainCanvas.sounds[0] != null && AudioManager.current == MainCanvas.sounds[0]);
        // Set by hand because start(), which sets it, would wait past the loading screen.
        GameDriver.game = (MainCanvas) MenuItem.host;
        assertEquals(0x0099FF, GameDriver.pixel(GameDriver.screen(), 20, Engine.screenHeight / 2 + 4));

        GameDriver.waitFor(() -> GameDriver.game.mode == 1);
        assertSame(MainCanvas.sounds[1], AudioManager.current);
        Image title = GameDriver.screen();
        assertEquals(0x102040, GameDriver.pixel(title, 10, 20));
        assertEquals(0xE0C040, GameDriver.pixel(title, 40, 145));
        assertEquals(0x003366, GameDriver.pixel(title, 2, Engine.screenHeight - 3));
        boolean shown = false;
        boolean hidden = false;
        // Over 12 frames the prompt must be seen both drawn and missing, which shows that it
        // blinks.
        for (int i = 0; i < 12; i++) {
            GameDriver.frames(1);
            shown |= promptShows();
            hidden |= !promptShows();
        }
        assertTrue(shown && hidden);
    }

    @Test
    public void theRightSoftKeyOnTheTitleQuits() throws Exception {
        GameDriver.start();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
        // Quitting must end the game loop and stop the title music.
        assertFalse(Engine.running);
        assertNull(AudioManager.current);
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMenu() throws Exception {
        MainCanvas game = GameDriver.start();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(100, game.mode);
        StringBuffer titles = new StringBuffer();
        for (int i = 0; i < game.menuItems.length; i++) {
            titles.append(game.menuItems[i].node.attr("title")).append(',');
        }
        assertEquals("VS mode,Endless,Records,Settings,Help,Exit,Close,", titles.toString());
        // Opening the menu switches to the menu tune.
        assertSame(MainCanvas.sounds[3], AudioManager.current);
    }
}
