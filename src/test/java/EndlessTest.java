/*
 * Plays the endless mode through the running MIDlet by pressing keys, then reads the game's static
 * fields to check the level counter, the record the end writes and the records browser. Each test
 * starts on an empty in-memory store at frame rate 15, opens the menu, and quits the MIDlet
 * afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 8 and 11: the endless game, and the records it ends in or that the menu opens.
 */
public class EndlessTest {
    private MainCanvas game;

    @Before
    public void openMenu() throws Exception {
        game = GameDriver.start();
        game.setFrameRate(15);
        GameDriver.press(GameDriver.SELECT);
    }

    @After
    public void quitGame() {
        GameDriver.quit();
    }

    @Test
    public void theLevelRisesEveryFiveRowsAndTheEndRanksTheScore() {
        GameDriver.choose("Endless");
        assertEquals(1, MainCanvas.subMode);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> MagicBoard.gameState == 4);
        assertEquals(1, MagicBoard.fields.length);
        PlayField well = MagicBoard.fields[0];
        assertEquals(12, well.columns);
        assertEquals(4, well.rowsAdded);
        assertEquals(1, MainCanvas.queued);
        // From the 4 starting rows, three presses raise queued to 2, four more leave it there, and
        // the eighth press raises it to 3.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(2, MainCanvas.queued);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(2, MainCanvas.queued);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, MainCanvas.queued);

        // Written straight into the score so the record has a known value; the six presses after
        // it are expected to end the game.
        MainCanvas.score = 1234;
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.waitFor(() -> MagicBoard.gameState == 6 && MagicBoard.tick > 43);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(40, game.mode);
        // The endless tables sit at index 3 plus the stage, and slotIndex 0 means the score took
        // first place.
        assertEquals(1234, MainCanvas.savedData[3 + MainCanvas.stage][0][0]);
        assertEquals(0, MainCanvas.mainScene.slotIndex);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, game.mode);
    }

    @Test
    public void theRecordsScreenBrowsesTheSixTablesAndBackReturnsToTheMenu() {
        GameDriver.choose("Records");
        assertEquals(30, game.mode);
        TitleScreen records = MainCanvas.mainScene;
        // The six tables form two rows of three, walked as one cycle: three rights go from (0,0)
        // to (1,0), four lefts wrap back through the first row to (1,2), and one more right wraps
        // to (0,0).
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(1, records.row);
        assertEquals(0, records.column);
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(1, records.row);
        assertEquals(2, records.column);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, records.row);
        assertEquals(0, records.column);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(101, game.mode);
        assertEquals("Records", GameDriver.selected());
    }
}
