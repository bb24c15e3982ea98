/*
 * Drives the VS mode through the running MIDlet with key presses: the options screen, a round
 * against the CPU field, the pause menu, vibration settings, and the results that follow a win or
 * a loss. Setup starts on an empty in-memory store, runs at frame rate 15 and stops on the options
 * screen, mode 10. play() and endRound() wrap the two waits most tests share: until the round is
 * running (gameState 4), and until its end screen takes input (gameState 6 after tick 43). Each
 * test then reads MainCanvas, MagicBoard and AudioManager statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 6, 7, 9, 10 and 14: the options, the VS game against the CPU, pause, and the result.
 */
public class GameTest {
    private MainCanvas game;

    @Before
    public void openOptions() throws Exception {
        game = GameDriver.start();
        game.setFrameRate(15);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.choose("VS mode");
        assertEquals(10, game.mode);
        assertEquals(0, MainCanvas.subMode);
    }

    @After
    public void quitGame() {
        GameDriver.quit();
    }

    /**
     * Starts the round from the options screen and returns the player's field, which is always
     * fields[0].
     */
    private PlayField play() {
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, game.mode);
        GameDriver.waitFor(() -> MagicBoard.gameState == 4);
        return MagicBoard.fields[0];
    }

    /** Waits for the round's end screen and confirms it. */
    private void endRound() {
        GameDriver.waitFor(() -> MagicBoard.gameState == 6 && MagicBoard.tick > 43);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(20, game.mode);
    }

    @Test
    public void theOptionsSetCharacterDifficultyAndQuota() {
        // Three lefts from 2 landing on 5 require the value to wrap from its low end to its high
        // end.
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT);
        assertEquals(2, MainCanvas.level);
        GameDriver.press(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(5, MainCanvas.level);
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, MainCanvas.stage);
        GameDriver.press(GameDriver.DOWN);
        // Held keys repeat: 12 frames of right push the height past 160, and 60 frames of left
        // bring it down to its floor of 100.
        GameDriver.hold(GameDriver.RIGHT, 12);
        assertTrue(MainCanvas.gridHeight > 160);
        GameDriver.hold(GameDriver.LEFT, 60);
        assertEquals(100, MainCanvas.gridHeight);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(101, game.mode);
        assertEquals("VS mode", GameDriver.selected());
    }

    @Test
    public void theKeysPlayTheWellAndTheCpuPlaysTheOther() {
        PlayField me = play();
        PlayField cpu = MagicBoard.fields[1];
        assertEquals(6, me.columns);
        assertSame(MainCanvas.sounds[2], AudioManager.current);
        int x = me.cursorColumn;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(x + 1, me.cursorColumn);
        int rows = me.rowsAdded;
        GameDriver.press(GameDriver.DOWN);
        assertEquals(rows + 1, me.rowsAdded);
        // A row added by the player vibrates for 75 at the default settings.
        assertEquals(75, VibrationDevice.lastVibration);
        GameDriver.press(GameDriver.SELECT);
        // SELECT grabs a run, making heldColor a colour; UP throws it, and -1 means the hand is
        // empty again.
        GameDriver.waitFor(() -> me.heldColor != -1);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor(() -> me.heldColor == -1);
        // Nothing here touches the second field, so clears on it show that the CPU plays by
        // itself.
        GameDriver.waitFor(() -> cpu.clearedCount > 0);
    }

    @Test
    public void pauseOpensThePauseMenuAndResumeGoesOnWithTheSameGame() {
        PlayField me = play();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(110, game.mode);
        assertEquals("Resume", GameDriver.selected());
        assertEquals(4, game.menuItems.length);
        // Pausing swaps the game tune for the menu tune, and resuming must bring the game tune
        // back.
        assertSame(MainCanvas.sounds[3], AudioManager.current);
        GameDriver.choose("Resume");
        assertEquals(2, game.mode);
        assertSame(me, MagicBoard.fields[0]);
        assertEquals(4, MagicBoard.gameState);
        assertSame(MainCanvas.sounds[2], AudioManager.current);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.choose("Quit to title");
        assertEquals(1, game.mode);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.choose("VS mode");
        // Quitting to the title drops the round, so a new game builds a new field.
        assertNotSame(me, play());
    }

    @Test
    public void vibrationFollowsItsSwitchAndItsLength() {
        play();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.choose("Settings");
        // Turns vibration off in the pause menu's settings; the next row press must leave
        // lastVibration at 0.
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT);
        GameDriver.choose("Back");
        GameDriver.choose("Resume");
        // Cleared so that a vibration left over from earlier cannot satisfy the check.
        VibrationDevice.lastVibration = 0;
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, VibrationDevice.lastVibration);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.choose("Settings");
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT);
        GameDriver.choose("Back");
        GameDriver.choose("Resume");
        GameDriver.press(GameDriver.DOWN);
        // Switching vibration back on with the length raised gives 3 * 25 * 3, three times the 75
        // that the default gives.
        assertEquals(3 * 25 * 3, VibrationDevice.lastVibration);
    }

    @Test
    public void aWinMeetsTheNextOpponentUntilTheLastLeadsToTheRecords() {
        int opponent = -1;
        for (int round = 0; game.mode != 40; round++) {
            if (round > 0) {
                // From the second round on, SELECT confirms the previous result; after the last
                // win it leads to the records (mode 40), so the loop stops before starting a
                // round.
                GameDriver.press(GameDriver.SELECT);
            }
            if (game.mode == 40) {
                break;
            }
            play();
            assertTrue(MainCanvas.opponent != opponent);
            opponent = MainCanvas.opponent;
            // Forces a win by meeting the quota at once, then waits for the win tune (sounds[4]).
            MagicBoard.fields[0].clearedCount = MainCanvas.quota;
            GameDriver.waitFor(() -> AudioManager.current == MainCanvas.sounds[4]);
            endRound();
            assertTrue(MainCanvas.playerWon);
            assertSame(MainCanvas.sounds[3], AudioManager.current);
            assertTrue(round < 5);
        }
        // The loop allows at most five rounds, so the top VS record must reach 500 * 5.
        assertEquals(500 * 5, MainCanvas.savedData[1][0][0]);
    }

    @Test
    public void aLossOffersToContinueAndYesSavesTheScoreAndPlaysAgain() {
        PlayField me = play();
        // Fourteen added rows are expected to overflow the well and lose the round.
        for (int i = 0; i < 14; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.waitFor(() -> MagicBoard.gameState == 6);
        GameDriver.waitFor(() -> AudioManager.current == MainCanvas.sounds[5]);
        endRound();
        assertFalse(MainCanvas.playerWon);
        // Opens the continue prompt; right then left returns the cursor to Yes before confirming.
        GameDriver.press(GameDriver.SELECT, GameDriver.RIGHT, GameDriver.LEFT, GameDriver.SELECT);
        assertEquals(2, game.mode);
        // 0 rather than the empty mark -1 shows that the lost round's score was written.
        assertEquals(0, MainCanvas.savedData[1][0][0]);
        GameDriver.waitFor(() -> MagicBoard.gameState == 4);
        assertNotSame(me, MagicBoard.fields[0]);
    }

    @Test
    public void aLossAndNoGoesToTheRecords() {
        play();
        for (int i = 0; i < 14; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        endRound();
        // Right moves to No, which goes to the records instead of a new round.
        GameDriver.press(GameDriver.SELECT, GameDriver.RIGHT, GameDriver.SELECT);
        assertEquals(40, game.mode);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, game.mode);
    }
}
