/*
 * Checks the menu that opens from the title: cursor wrapping, submenus, value items, text pages,
 * disabled items and the two confirm dialogs. Setup starts on an empty in-memory store and opens
 * the menu (mode 100), and each test quits the MIDlet. One test restarts on the file store twice
 * to check that values and records survive a restart. Results are read from the game's fields,
 * readValue and AudioManager.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 4, 5 and 12: the menu opened from the title, its items, values and dialogs.
 */
public class MenuTest {
    private MainCanvas game;

    @Before
    public void openMenu() throws Exception {
        game = GameDriver.start();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(100, game.mode);
    }

    @After
    public void quitGame() {
        GameDriver.quit();
    }

    @Test
    public void theCursorWrapsAndSkipsRulesAndBackAndCloseLeave() {
        GameDriver.choose("Settings");
        assertEquals("Sound", GameDriver.selected());
        // In Settings, up from the first item wraps to the last one, Back.
        GameDriver.press(GameDriver.UP);
        assertEquals("Back", GameDriver.selected());
        // Four downs from Back must land on Reset settings.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals("Reset settings", GameDriver.selected());
        GameDriver.choose("Back");
        assertEquals("Settings", GameDriver.selected());
        GameDriver.choose("Close");
        assertEquals(1, game.mode);
    }

    @Test
    public void valueItemsAndRecordsSurviveARestartAndTheValuesTakeEffect() throws Exception {
        // Quits the in-memory MIDlet started by setup and restarts on the file store, so the
        // values below are written where a restart can find them.
        GameDriver.quit();
        game = GameDriver.startOnFiles();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.choose("Settings");
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, game.readValue(AudioManager.SOUND));
        // Sound at 1 leaves no music playing.
        assertNull(AudioManager.current);
        GameDriver.press(GameDriver.DOWN);
        // Moving the cursor still plays its effect, sounds[10], at this sound value.
        assertSame(MainCanvas.sounds[10], AudioManager.effect);
        GameDriver.press(GameDriver.UP, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, game.readValue(AudioManager.SOUND));
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(1, game.readValue(Fonts.VIBRATION));
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals(1, game.readValue(Fonts.VIBRATION_LENGTH));
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(0, game.readValue(Fonts.VIBRATION_LENGTH));
        // Written straight into the table; it must be saved when the MIDlet ends and read back on
        // the next start.
        MainCanvas.savedData[5][0][0] = 777;

        GameDriver.quit();
        game = GameDriver.startOnFiles();
        assertEquals(777, MainCanvas.savedData[5][0][0]);
        // The slot after it stays at -1, the empty mark.
        assertEquals(-1, MainCanvas.savedData[5][0][1]);
        assertEquals(2, game.readValue(AudioManager.SOUND));
        assertEquals(1, game.readValue(Fonts.VIBRATION));
        // With sound at 2, opening the menu and moving the cursor must play neither music nor an
        // effect.
        GameDriver.press(GameDriver.SELECT, GameDriver.DOWN);
        assertNull(AudioManager.current);
        assertNull(AudioManager.effect);
    }

    @Test
    public void aTextPageOpensScrollsAndCloses() {
        GameDriver.choose("Help");
        GameDriver.choose("How to play");
        assertNotNull(game.textLines);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.UP);
        assertEquals(2, game.textTop);
        GameDriver.press(GameDriver.SELECT);
        assertNull(game.textLines);
        assertEquals("How to play", GameDriver.selected());
    }

    @Test
    public void aDisabledItemDoesNothing() {
        GameDriver.choose("Help");
        GameDriver.choose("Version 1.0");
        // The cursor effect has played, but choosing the item must change nothing else.
        assertSame(MainCanvas.sounds[10], AudioManager.effect);
        assertEquals(100, game.mode);
        assertNull(game.textLines);
        assertEquals("Version 1.0", GameDriver.selected());
    }

    @Test
    public void clearingTheRecordsEmptiesEveryTableAndShowsTheTitle() {
        MainCanvas.savedData[4][0][0] = 900;
        GameDriver.choose("Settings");
        // The title is matched as written, including the @ character.
        GameDriver.choose("Clear the@records?");
        GameDriver.choose("Yes, clear them");
        assertEquals(1, game.mode);
        assertEquals(-1, MainCanvas.savedData[4][0][0]);
    }

    @Test
    public void resetSettingsPutsEveryValueBackAndShowsTheTopMenu() {
        GameDriver.choose("Settings");
        // Changes Sound away from 0 first, so the reset has a value to put back.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.choose("Reset settings");
        assertEquals(0, game.readValue(AudioManager.SOUND));
        assertEquals("VS mode", GameDriver.selected());
    }

    @Test
    public void exitEndsTheMidlet() {
        GameDriver.choose("Exit");
        GameDriver.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
    }
}
