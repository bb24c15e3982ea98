import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the games rest on, played on PlayFields of the running game the way the keys play
 * them: grab a run, throw it onto a column, let the field run its steps.
 */
public class RulesTest {
    private PlayField player;
    private PlayField cpu;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @AfterClass
    public static void quitGame() {
        GameDriver.quit();
    }

    @Before
    public void newFields() throws Exception {
        MainCanvas.subMode = 0;
        MainCanvas.score = 0;
        MainCanvas.bonus = 0;
        player = new PlayField(MainCanvas.secondScene, 0, 0, 0, GameDriver.game);
        cpu = new PlayField(MainCanvas.secondScene, 0, 0, 1, GameDriver.game);
        MagicBoard.fields = new PlayField[] {player, cpu};
        MagicBoard.frameTime = 100;
    }

    /** Fills a column from row 0, the end new rows come in at. */
    private static void column(PlayField f, int col, int... cells) {
        for (int row = 0; row < cells.length; row++) {
            f.field[row][col] = cells[row];
        }
    }

    private static void steps(PlayField f, int n) {
        for (int i = 0; i < n; i++) {
            f.update();
        }
    }

    /** Grabs the lowest run of column from and throws it onto column to, then lets it settle. */
    private static void grabAndThrow(PlayField f, int from, int to) {
        f.moveCursor(from);
        assertTrue(f.tryGrab());
        steps(f, 6);
        f.moveCursor(to);
        assertEquals(1, f.tryThrow());
        steps(f, 80);
    }

    @Test
    public void aMatchOfThreeClearsItsGroupAndAChainSendsRows() {
        column(player, 0, 1, 3, 0, 0);
        column(player, 1, 1, 1, 0, 0, 1);
        column(player, 2, 2, 0);
        grabAndThrow(player, 2, 0);
        // Five reds clear (three in column 0 and the two touching them), then the blue that falls
        // into column 1 makes three and takes the blue beside them: a chain of two.
        assertEquals(9, player.clearedCount);
        assertEquals(3, player.field[0][0]);
        assertEquals(-1, player.field[0][1]);
        assertEquals(9 * 2 + 24, MainCanvas.score);
        assertEquals(2, MainCanvas.bonus);
        assertEquals(0, player.chain);
        assertEquals(42 / 14, cpu.incoming);
        assertEquals(42 / 14, cpu.pendingRows);
        assertEquals(1, cpu.attacked);
    }

    @Test
    public void aMatchWithoutAChainScoresTwoACellAndSendsNothing() {
        column(player, 0, 1, 1);
        column(player, 2, 2, 1);
        grabAndThrow(player, 2, 0);
        assertEquals(3, player.clearedCount);
        assertEquals(6, MainCanvas.score);
        assertEquals(0, cpu.pendingRows);
    }

    @Test
    public void aMatchedSpecialClearsEveryCellOfItsColour() {
        column(player, 0, 0, 4);
        column(player, 2, 2, 0);
        column(player, 4, 0);
        grabAndThrow(player, 2, 0);
        assertEquals(-1, player.field[0][4]);
        assertEquals(4, player.clearedCount);
        assertEquals(21, MagicBoard.pendingSound);
    }

    @Test
    public void throwingOntoAColumnBreaksItsStones() {
        column(player, 0, 1, 14, 14);
        column(player, 2, 2, 0);
        grabAndThrow(player, 2, 0);
        assertEquals(1, player.field[0][0]);
        assertEquals(0, player.field[1][0]);
        assertEquals(-1, player.field[2][0]);
    }

    @Test
    public void anArrowColoursTheBlocksItPointsAt() {
        column(player, 0, 0, 0);
        column(player, 1, 3, 10);
        column(player, 2, 2, 0);
        grabAndThrow(player, 2, 0);
        // The up arrow beside the match turns the blue above it red, and both go with the reds.
        assertEquals(-1, player.field[0][1]);
        assertEquals(5, player.clearedCount);
    }

    @Test
    public void theCpuBreaksAStoneOnANearlyFullColumn() {
        MainCanvas.stage = 1;
        MainCanvas.turn = 0;
        for (int row = 0; row < 10; row++) {
            cpu.field[row][5] = row % 2;
        }
        cpu.field[9][5] = 3;
        cpu.field[10][5] = 14;
        column(cpu, 0, 3);
        column(cpu, 1, 2);
        MagicBoard.setActiveField(cpu);
        for (int i = 0; i < 400; i++) {
            MagicBoard.updateAi();
            cpu.update();
        }
        for (int row = 0; row < 12; row++) {
            assertTrue(cpu.field[row][5] != 14);
        }
    }

    @Test
    public void aScoreTakesTheFirstPlaceBelowItAndATieKeepsTheOlderAhead() throws Exception {
        MainCanvas.stage = 0;
        int[] scores = MainCanvas.savedData[0][0];
        int[] before = {500, 300, 100, -1, -1};
        System.arraycopy(before, 0, scores, 0, 5);
        MainCanvas.score = 300;
        MainCanvas.mainScene.loadRecords(true);
        assertEquals("[500, 300, 300, 100, -1]", java.util.Arrays.toString(scores));
        assertEquals(2, MainCanvas.mainScene.slotIndex);

        int[] full = {500, 400, 300, 200, 100};
        System.arraycopy(full, 0, scores, 0, 5);
        MainCanvas.score = 50;
        MainCanvas.mainScene.loadRecords(true);
        assertEquals("[500, 400, 300, 200, 100]", java.util.Arrays.toString(scores));
        assertFalse(MainCanvas.mainScene.slotIndex >= 0);
    }
}
