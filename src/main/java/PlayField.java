/*
 * Runs one player's well of cells. The grid has 15 rows and 6 + wide * 6 columns, and rows 0 to 11
 * are drawn. addBottomRow and receiveRowsFrom fill row 0 after pushing every row one index toward
 * the player. The player takes the run of equal cells nearest them in the cursor column with
 * tryGrab and sends it back with tryThrow; each update call then advances a bit-flag sequence of
 * grab motion, throw motion, landing, gravity toward row 0, match checks, specials, a timed clear
 * and scoring. The grids field, defs and changed are shared by all these steps: changed queues
 * cells for resolveGroups, and defs holds the -2 and -7 marks that resolveGroups, floodFill and
 * the clear steps set. Random numbers, tile tables, score and sound go through static members of
 * MainCanvas and MagicBoard, and paint rebuilds the off-screen image only while dirty is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row indices grow toward the player. Row 0 is drawn at the top of the off-screen image and row 11
 * at its bottom, and rows 12 to 14 exist only in the arrays.
 */
public class PlayField {
    /**
     * Static, so every PlayField shares the canvas passed to the most recent constructor call.
     */
    private static MainCanvas owner;
    /**
     * Screen x of the field's left edge, in pixels; the image is drawn at y 30.
     */
    private int offsetX;
    public int columns;
    private int player;
    /**
     * Step bits read by update: 1 grab moving, 2 grab just finished, 4 throw starting, 8 throw
     * moving, 0x10 throw landed, 0x20 turn -2 marks into -7, 0x40 clear delay, 0x80 gravity, 0x100
     * match check, 0x200 specials, 0x400 end of sequence. The grab and throw bits advance on their
     * own; of the bits from 0x20 up, update serves one per call.
     */
    public int flags;
    /**
     * Danger level that paint shows. It follows level after the delay in updateLevel, and the -1
     * set by clearRow hides the background and cursor guide.
     */
    private int shownLevel;
    /**
     * Calls to updateLevel since level last changed or resetAnim ran.
     */
    private int levelDelay;
    public int clearedCount;
    /**
     * clearedCount at the previous awardScore, so each award counts only the cells cleared since
     * then.
     */
    private int lastCleared;
    /**
     * Consecutive match rounds in the current sequence; awardScore reads it before it returns to
     * 0.
     */
    public int chain;
    /**
     * Rows queued for this field, raised by updateLevel when the field is nearly empty and by the
     * other field's awardScore.
     */
    public int pendingRows;
    /**
     * Value of MagicBoard.tick when a row was last added, a row was queued by updateLevel, or a
     * cell was cleared.
     */
    public int lastTick;
    /**
     * Rows added since the last solid row of 8 or 14; a solid row needs at least 2.
     */
    private int rowCounter;
    public int rowsAdded;
    /**
     * Rows in the last batch sent by the other field; attacked is set to 1 at the same time.
     */
    public int incoming;
    public int attacked;
    public boolean gameOver;
    public int resultImage;
    /**
     * Rows the grabbed piece moves per update; it starts at the number of cells taken and grows by
     * one each step.
     */
    private int grabSpeed;
    /**
     * Row of the grabbed piece as it moves toward the player; -1 when no grab is in flight.
     */
    private int grabRow;
    private int grabColumn;
    private int grabColor;
    /**
     * Rows the thrown piece moves per update, growing by one each step.
     */
    private int throwSpeed;
    /**
     * Row of the thrown piece as it moves toward row 0; -1 when no throw is in flight.
     */
    private int throwRow;
    /**
     * Column of the current throw, kept one update past landing so tryGrab keeps refusing it.
     */
    private int throwColumn;
    private int throwColor;
    private int throwCount;
    /**
     * Row where the last thrown cell will lie, capped at 14.
     */
    private int throwTarget;
    /**
     * One state per special kind, indexed by cell value minus 4: 0 none dealt, 1 dealt onto a
     * field, 2 matched and waiting, 3 activated and flashing.
     */
    private int[] specials;
    /**
     * Set when a special or a 9 joins a match, so update runs activateSpecials once matches run
     * out.
     */
    private boolean specialPending;
    public boolean specialFlash;
    /**
     * Number of specials in state 3, which paint uses to lay out the banners.
     */
    private int specialCount;
    private int flashTimer;
    /**
     * Queue of cells for resolveGroups: each entry holds the value to test, and -1 means nothing
     * is queued.
     */
    private int[][] changed;
    /**
     * Per-cell marks: -1 none, -2 matched this round, -7 being cleared (the cell is already empty
     * but still drawn flashing).
     */
    public int[][] defs;
    /**
     * Milliseconds summed from MagicBoard.frameTime during the clear delay.
     */
    public int clearTimer;
    /**
     * When true, the next paint rebuilds the whole off-screen image.
     */
    private boolean dirty;
    /**
     * Row of MainCanvas.patterns used by fillPatternRow, chosen by shufflePattern.
     */
    private int patternIndex;
    /**
     * Start position in the pattern row; fillPatternRow reads it but does not advance it.
     */
    private int patternPos;
    /**
     * Permutation of 0 to 3 that maps pattern entries to cell values; shufflePattern reorders it.
     */
    private int[] game = {0, 1, 2, 3};
    /**
     * Cell values by [row][column]. -1 is empty and 0 to 3 are what random fills fall back to.
     * Values 4 to 7 are tracked in specials, 8 turns into the matching color once floodFill
     * reaches one, 9 becomes a special of the matched color, and 10 to 13 follow arrowSteps. A 14
     * is removed when a match touches it in its column.
     */
    public int[][] field;
    /**
     * Y of the level marker image, indexed by shownLevel 0 to 3.
     */
    private static final int[] levelY = {24, 48, 72, 96};
    private static final int[] rulePalette = {2162688, 917761, 3283202, 1052679, 207361, 2304, 11928184, 264711, 145715, 67849, 206193, 67337};
    /**
     * Off-screen copy of rows 0 to 11, 12 pixels per cell.
     */
    private Image playerImg;
    private Graphics playerG;
    /** Arrow steps: index d gives the column step, index d + 2 the row step. */
    private static final int[] arrowSteps = {0, 0, -1, 1, 0, 0};
    /**
     * Selects the rulePieces row, the rulePalette pair, marker image 39 + rule and the idle
     * animation interval.
     */
    private int rule;
    /**
     * Danger level 0 to 3 computed from freeRows.
     */
    private int level;
    /**
     * Value of the held cells, or -1 when the hands are empty.
     */
    public int heldColor;
    /**
     * Cells held now; tryGrab adds to it and tryThrow moves it into throwCount.
     */
    private int carriedCount;
    /**
     * Column under the player, 0 to columns - 1.
     */
    public int cursorColumn;
    /**
     * Pixel offset of ±6 after a move, cleared by the next update so the sprite shows half a step
     * for one frame.
     */
    public int cursorShift;
    /**
     * Sprite state: 0 idle, 1 grabbing, 2 piece just received, 3 throwing; paint also handles 4
     * and 5.
     */
    public int pose;
    /**
     * Idle animation frame, 0 to 3.
     */
    private int frame;
    /**
     * Paint calls since the idle frame last advanced.
     */
    private int frameCounter;
    /** Toggled each frame by MagicBoard, while the round ends, on a field that did not lose. */
    public int garbageTimer;
    /** Non-zero blocks the player's keys; nothing sets it, so input stays open. */
    public int inputLock;

    /**
     * Create a new PlayField for one player.
     */
    PlayField(MagicBoard board, int wide, int rule, int player, MainCanvas canvas) throws Exception {
        owner = canvas;
        // Player 0 starts at x 12 and player 1 at x 96; with wide 1 the next line moves either one
        // to x 18, the single wide field.
        this.offsetX = 12 + player * 84;
        this.offsetX += wide * (18 - this.offsetX);
        // 6 columns for wide 0 and 12 for wide 1.
        this.columns = 6 + wide * 6;
        this.player = player;
        this.flags = 0;
        this.shownLevel = 0;
        this.resultImage = -1;
        this.grabRow = -1;
        this.grabColumn = -1;
        this.grabColor = -1;
        this.throwRow = -1;
        this.throwColumn = -1;
        this.throwColor = -1;
        this.throwTarget = -1;
        // All three grids have 15 rows, the 12 drawn ones plus three that pushed or thrown cells
        // can reach.
        this.changed = new int[15][this.columns];
        this.defs = new int[15][this.columns];
        this.specials = new int[4];
        this.specialPending = false;
        this.specialFlash = false;
        this.pose = 0;
        this.level = 0;
        // The cursor starts at column 6 when subMode is not 0; otherwise player 0 starts at column
        // 3 and player 1 at column 2.
        this.cursorColumn = MainCanvas.subMode != 0 ? 6 : this.player == 0 ? 3 : 2;
        this.rule = rule;
        this.heldColor = -1;
        this.field = new int[15][this.columns];
        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                this.field[i][j] = -1;
                this.defs[i][j] = -1;
                this.changed[i][j] = -1;
            }
        }
        // 12 pixels per cell: 72 or 144 wide and 12 rows tall.
        this.playerImg = Image.createImage(72 + wide * 72, 144);
        this.playerG = this.playerImg.getGraphics();
        // Forces the first paint to draw the whole field.
        this.dirty = true;
    }

    /**
     * Number of free visible rows below the lowest occupied cell.
     */
    public int freeRows() {
        // Only rows 0 to 11 are scanned, from row 11 back toward row 0, so rows 12 to 14 never
        // count.
        for (int i = 11; i >= 0; --i) {
            for (int j = this.columns - 1; j >= 0; --j) {
                if (this.field[i][j] != -1) {
                    // For example, if the occupied cell with the highest row index is in row 4,
                    // rows 5 to 11 are free and the result is 7.
                    return 12 - i - 1;
                }
            }
        }
        return 12;
    }

    /**
     * Push all rows down one and fill row 0 with a new row; fails when the
     * last visible row is occupied.
     */
    public boolean addBottomRow() {
        this.dirty = true;
        for (int i = 0; i < this.columns; ++i) {
            // A cell in row 11 would be pushed past the drawn rows, so the row is refused and the
            // field stays unchanged apart from dirty.
            if (this.field[11][i] != -1) {
                return false;
            }
        }
        this.lastTick = MagicBoard.tick;
        ++this.rowsAdded;
        // Copies from row 13 down so each row is read before it is overwritten. Whatever was in
        // row 14 is lost, and row 0 keeps its old content until the new row is written.
        for (int i = 13; i >= 0; --i) {
            for (int j = 0; j < this.columns; ++j) {
                this.field[i + 1][j] = this.field[i][j];
            }
        }
        // Only player 0's field plays the sound and calls Fonts.feedback.
        if (this.player == 0) {
            MagicBoard.pendingSound = 8;
            Fonts.feedback(3);
        }
        ++this.rowCounter;
        int roll;
        // Roll 0 or 1 gives a whole row of 8. Roll 2 or 3 gives a whole row of 14, but only when
        // subMode is not 0 and freeRows is below 12, otherwise it rolls again. Other rolls
        // fall through to an ordinary row, and so does any roll when fewer than two rows have
        // passed since the last solid row.
        while (true) {
            roll = this.nextRandom();
            if (roll <= 1 && this.rowCounter >= 2) {
                for (int column = this.columns - 1; column >= 0; --column) {
                    this.field[0][column] = 8;
                }
                this.rowCounter = 0;
                return true;
            }
            if (roll > 3 || this.rowCounter < 2) {
                break;
            }
            if (MainCanvas.subMode == 0 || this.freeRows() >= 12) {
                continue;
            }
            for (int column = this.columns - 1; column >= 0; --column) {
                this.field[0][column] = 14;
            }
            this.rowCounter = 0;
            return true;
        }
        // roll is the value from the last pass of the loop. At stage 0 (modulus 128), rolls 60 to
        // 127 take the pattern path and lower rolls give a random row.
        if (roll < 60) {
            for (int column = this.columns - 1; column >= 0; --column) {
                int cell = this.randomCell();
                if (cell == -1) {
                    // randomCell returned no special, so the column gets a plain value from 0 to
                    // 3.
                    cell = (MainCanvas.random.nextInt() >>> 1) % 4;
                }
                this.field[0][column] = cell;
            }
            return true;
        }
        // With 7 chances in 8 the colors and pattern are reshuffled; otherwise the previous
        // pattern, colors and start repeat.
        if ((MainCanvas.random.nextInt() & 7) != 0) {
            this.shufflePattern();
        }
        this.fillPatternRow();
        return true;
    }

    private int nextRandom() {
        // The unsigned shift clears the sign bit, so the remainder is never negative. The modulus
        // is 128, 96, 64 or 32 for stage 0 to 3, so higher stages make each low special roll more
        // likely.
        int value = MainCanvas.random.nextInt() >>> 1;
        return value % (128 - MainCanvas.stage * 32);
    }

    /**
     * Occasionally pick a special cell; -1 means an ordinary color.
     */
    private int randomCell() {
        // Roll 0 gives a rule piece and roll 1 or 2 gives 8. When subMode is not 0, roll 3 or 4
        // gives 14 and roll 5 to 8 gives 10 to 13 (roll 7 gives 12).
        int roll = this.nextRandom();
        if (roll == 0) {
            int index = (MainCanvas.random.nextInt() >>> 1) % MainCanvas.rulePieces[this.rule].length;
            int cell = MainCanvas.rulePieces[this.rule][index];
            // Only one special of each kind can be dealt until its specials entry returns to 0; a
            // second roll of that kind falls back to -1, a plain cell.
            if (cell >= 4 && cell <= 7) {
                if (this.specials[cell - 4] == 0) {
                    this.specials[cell - 4] = 1;
                } else {
                    cell = -1;
                }
            }
            return cell;
        }
        if (roll <= 2) {
            return 8;
        }
        if (MainCanvas.subMode != 0) {
            if (roll <= 4) {
                return 14;
            }
            if (roll <= 8) {
                return 10 + roll - 5;
            }
        }
        return -1;
    }

    /**
     * Fill row 0 by walking back and forth through the current pattern.
     */
    private void fillPatternRow() {
        // Every pattern row starts from the same patternPos, so rows repeat their layout until
        // shufflePattern runs again, except where randomCell puts a special.
        int pos = this.patternPos;
        int step = 1;
        for (int i = this.columns - 1; i >= 0; --i) {
            int cell = this.randomCell();
            if (cell == -1) {
                cell = this.game[MainCanvas.patterns[this.patternIndex][pos]];
            }
            this.field[0][i] = cell;
            // The position bounces between the ends. With a pattern of length 3 and start 1, the
            // six columns from right to left read positions 1, 2, 1, 0, 1, 2.
            if (pos >= MainCanvas.patterns[this.patternIndex].length - 1) {
                step = -1;
            } else if (pos <= 0) {
                step = 1;
            }
            pos += step;
        }
    }

    /**
     * Shuffle the color order and pick a new pattern and start position.
     */
    private void shufflePattern() {
        // Each slot, from last to first, is swapped with a randomly chosen slot, so game stays a
        // permutation of its values.
        for (int i = this.game.length - 1; i >= 0; --i) {
            final int n = (MainCanvas.random.nextInt() >>> 1) % this.game.length;
            final int n2 = this.game[i];
            this.game[i] = this.game[n];
            this.game[n] = n2;
        }
        int value = MainCanvas.random.nextInt() >>> 1;
        this.patternIndex = value % MainCanvas.patterns.length;
        int value2 = MainCanvas.random.nextInt() >>> 1;
        // The start position is drawn within the length of the chosen pattern row.
        this.patternPos = value2 % MainCanvas.patterns[this.patternIndex].length;
    }

    /**
     * Shift field rows down one and copy the other player's top row mirrored,
     * replacing special cells with random pieces and swapping cells 12 and 13.
     */
    public void receiveRowsFrom(PlayField other) {
        // The shift matches addBottomRow: rows 13 to 0 move one index up and row 14's content is
        // lost.
        this.dirty = true;
        for (int i = 13; i >= 0; --i) {
            for (int n = this.columns - 1; n >= 0; --n) {
                this.field[i + 1][n] = this.field[i][n];
            }
        }
        for (int n2 = this.columns - 1; n2 >= 0; --n2) {
            // The row is mirrored: with 6 columns, column 0 takes the other field's column 5 and
            // column 5 takes its column 0.
            int n3 = other.field[0][this.columns - n2 - 1];
            // Specials and 9 are not copied; each is replaced by a random rule piece, or by a
            // plain 0 to 3 when that piece is -1.
            if ((n3 >= 4 && n3 <= 7) || n3 == 9) {
                int index = (MainCanvas.random.nextInt() >>> 1) % MainCanvas.rulePieces[this.rule].length;
                n3 = MainCanvas.rulePieces[this.rule][index];
                if (n3 == -1) {
                    n3 = (MainCanvas.random.nextInt() >>> 1) % 4;
                }
            } else if (n3 == 12) {
                n3 = 13;
            } else if (n3 == 13) {
                n3 = 12;
            }
            this.field[0][n2] = n3;
        }
    }

    /**
     * Grab the lowest run of equal cells in the cursor column.
     */
    public boolean tryGrab() {
        int taken = 0;
        // Refuses the column a throw is using, including the update just after landing while flag
        // 0x10 still holds throwColumn.
        if (this.throwColumn == this.cursorColumn) {
            return false;
        }
        if ((this.flags & 1) != 0) {
            return false;
        }
        // A held special or 9 cannot be added to.
        if (4 <= this.heldColor && this.heldColor <= 7 || this.heldColor == 9) {
            return false;
        }
        this.grabRow = -1;
        this.grabSpeed = 0;
        // Scans from row 14 toward row 0, past empty cells, and stops at the first cell carrying a
        // mark.
        for (int i = 14; i >= 0 && this.defs[i][this.cursorColumn] == -1; --i) {
            final int cell = this.field[i][this.cursorColumn];
            if (cell != -1 && this.grabRow == -1) {
                // While holding cells, only the same value can be taken; a 14 is never grabbed.
                if (cell != this.heldColor && this.heldColor != -1 || cell == 14 || this.defs[i][this.cursorColumn] == -2) {
                    return false;
                }
                this.grabRow = i;
                this.grabColumn = this.cursorColumn;
                this.grabColor = cell;
            }
            // Example: rows 3 and 4 hold color 2, row 2 holds 1, and the hands are empty. Row 4
            // sets grabRow to 5, row 3 sets it to 4, and row 2 breaks, leaving grabRow 4,
            // grabSpeed 2 and two cells taken.
            if (this.grabRow != -1) {
                if (this.field[i][this.cursorColumn] != this.grabColor) {
                    break;
                }
                this.grabRow = i + 1;
                ++this.grabSpeed;
                this.changed[i][this.cursorColumn] = -1;
                this.field[i][this.cursorColumn] = -1;
                ++taken;
                // A special or 9 is taken one cell at a time.
                if (4 <= this.grabColor && this.grabColor <= 7 || this.grabColor == 9) {
                    break;
                }
            }
        }
        if (this.grabRow != -1) {
            // carriedCount keeps growing across grabs of the same value until a throw.
            this.carriedCount += taken;
            this.flags |= 1;
            this.dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Start throwing the held cells up into the cursor column.
     */
    public int tryThrow() {
        // Needs cells in hand, no throw in flight, and no grab moving or just finished.
        if (this.heldColor != -1 && this.throwRow == -1 && (this.flags & 8) != 8 && (this.flags & 1) != 1 && (this.flags & 2) != 2) {
            this.throwRow = -1;
            this.throwSpeed = 0;
            this.throwTarget = -1;
            this.throwColumn = this.cursorColumn;
            int n;
            // n ends at the highest row index holding a cell or a mark, or at -1 when the column
            // is empty.
            for (n = 14; n >= 0 && this.field[n][this.throwColumn] == -1 && this.defs[n][this.throwColumn] == -1; --n) {
            }
            if (this.throwRow == -1) {
                // The thrown cells will occupy rows n + 1 to n + carriedCount; with n 4 and three
                // cells carried the target is 7.
                this.throwTarget = n + this.carriedCount;
                if (this.throwTarget > 14) {
                    this.throwTarget = 14;
                }
                // The piece starts at row 12, just past the drawn rows. For a target of 13 or 14
                // throwRow stays -1, already at or below the target, so update lands it on its
                // first moving step.
                if (this.throwTarget <= 12) {
                    this.throwRow = 12;
                }
                this.throwColor = this.heldColor;
                this.throwCount = this.carriedCount;
                this.carriedCount = 0;
                this.pose = 3;
                // Flag 4 makes the next update empty the hands and set flag 8.
                this.flags |= 4;
                // Returns 1 when the throw starts and 2 when it is refused.
                return 1;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Put the thrown cells into the field; returns 1 when they must be
     * checked for matches.
     */
    public int commitLanding() {
        int stoneRow = -1;
        int top = 14;
        if (this.throwCount > 0) {
            // stoneRow is the highest row index in the column holding a 14, or -1.
            for (int i = 14; i >= 0; --i) {
                if (this.field[i][this.throwColumn] == 14) {
                    stoneRow = i;
                    break;
                }
            }
        }
        int n3;
        // n3 is the highest row index holding a cell or a mark, so thrown cells stack right after
        // it.
        for (n3 = 14; n3 >= 0 && this.field[n3][this.throwColumn] == -1 && this.defs[n3][this.throwColumn] == -1; --n3) {
        }
        // Cells that would pass row 14 are dropped. If none is placed, top stays 14.
        for (int j = 0; j < this.throwCount && n3 < 14; ++j) {
            this.field[++n3][this.throwColumn] = this.throwColor;
            top = n3;
        }
        if (this.throwTarget != top) {
            this.throwTarget = top;
        }
        // Thrown 14 cells are never checked for matches.
        if (this.throwColor == 14) {
            return 0;
        }
        // An 8 thrown into a column without a 14 is not checked, and it ends the game when the
        // stack reaches row 12 or beyond.
        if (stoneRow < 0 && this.throwColor == 8) {
            if (this.throwTarget >= 12) {
                this.gameOver = true;
            }
            return 0;
        }
        if (stoneRow >= 0) {
            // Queues the cell right after the 14, then removes the run of 14s ending at stoneRow
            // toward row 0. Example: with 14s in rows 3 and 4, the cell in row 5 is queued and
            // rows 4 and 3 are emptied.
            this.changed[stoneRow + 1][this.throwColumn] = this.field[stoneRow + 1][this.throwColumn];
            for (int n4 = stoneRow; n4 >= 0 && this.field[n4][this.throwColumn] == 14; --n4) {
                this.field[n4][this.throwColumn] = -1;
            }
        }
        // Only the last thrown cell is queued here; the gravity step that update runs next queues
        // any cell it moves.
        this.changed[this.throwTarget][this.throwColumn] = this.throwColor;
        return 1;
    }

    /**
     * Remove cells marked -7 and queue the cells below them for checking.
     */
    public void clearMarked() {
        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                // Cells marked -7 are already empty; this drops the mark and the queue entry with
                // them.
                if (this.defs[i][j] == -7) {
                    this.changed[i][j] = -1;
                    this.defs[i][j] = -1;
                    this.field[i][j] = -1;
                    if (i + 1 < 15) {
                        // The cell after the cleared one is queued, so the next match check tests
                        // it once gravity moves it.
                        final int n2 = this.field[i + 1][j];
                        if (n2 >= 0) {
                            this.changed[i + 1][j] = n2;
                        }
                    }
                }
            }
        }
        if (this.player == 0) {
            // Only player 0's field asks for garbage collection.
            System.gc();
        }
    }

    /**
     * Move cells one row up into gaps; returns true while gaps remain.
     */
    public boolean applyGravity() {
        // A single pass from row 0 moves each run by one row toward row 0. With row 1 empty and
        // cells in rows 2 and 3, they end in rows 1 and 2.
        for (int i = 0; i < 14; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                if (this.field[i][j] == -1) {
                    final int n2 = this.field[i + 1][j];
                    if (n2 >= 0) {
                        this.field[i][j] = n2;
                        this.field[i + 1][j] = -1;
                        // Moved cells are queued so resolveGroups tests them in their new rows.
                        this.changed[i][j] = n2;
                        this.changed[i + 1][j] = -1;
                    }
                }
            }
        }
        // Reports true when any empty cell has an occupied cell at a higher row index in its
        // column, so update calls this again next step.
        for (int k = 0; k < 14; ++k) {
            for (int n4 = 0; n4 < this.columns; ++n4) {
                if (this.field[k][n4] == -1 && k + 1 < 15) {
                    for (int n5 = k + 1; n5 < 15; ++n5) {
                        if (this.field[n5][n4] != -1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check the changed cells for vertical matches of three and mark the
     * connected groups for clearing; returns 1 when anything matched.
     */
    public int resolveGroups() {
        int joined = 0;
        for (int j = 0; j < 15; ++j) {
            for (int k = 0; k < this.columns; ++k) {
                // Each queued cell is tested once and leaves the queue. Three tests run in turn:
                // two neighbors toward row 0, two toward row 14, then one on each side.
                if (this.changed[j][k] >= 0) {
                    int found = 0;
                    int col = k;
                    int row = j;
                    int cell = this.changed[j][k];
                    int color = cell;
                    this.changed[j][k] = -1;
                    // cells above
                    if (found == 0) {
                        found = 1;
                        // A value from 9 to 13 first takes a color. It scans toward row 0 for the
                        // nearest value from 0 to 7 that differs from at least one entry of
                        // matchTable[cell], and it fails if none is found.
                        if (cell >= 9 && cell <= 13) {
                            found = 0;
                            for (int d = 1; row - d >= 0; ++d) {
                                final int other = this.field[row - d][col];
                                for (int m = 0; m < MainCanvas.matchTable[cell].length; ++m) {
                                    if (MainCanvas.matchTable[cell][m] != other && other >= 0 && other <= 7) {
                                        found = 1;
                                        color = other;
                                        break;
                                    }
                                }
                                if (color != cell) {
                                    break;
                                }
                            }
                        }
                        if (found == 1) {
                            // Both neighbors must be listed in matchTable[color]; a neighbor
                            // outside rows 0 to 14 fails the test.
                            for (int d = 1; d < 3; ++d) {
                                if (row - d >= 0) {
                                    int match = 0;
                                    final int other = this.field[row - d][col];
                                    for (int m = 0; m < MainCanvas.matchTable[color].length; ++m) {
                                        if (MainCanvas.matchTable[color][m] == other) {
                                            match = 1;
                                            break;
                                        }
                                    }
                                    if (match == 0) {
                                        found = 0;
                                    }
                                } else {
                                    found = 0;
                                }
                            }
                        }
                    }
                    // cells below
                    if (found == 0) {
                        found = 1;
                        // color is reset because the previous test may have changed it.
                        color = cell;
                        if (cell >= 9 && cell <= 13) {
                            found = 0;
                            for (int d = 1; row + d < 15; ++d) {
                                final int other = this.field[row + d][col];
                                for (int m = 0; m < MainCanvas.matchTable[cell].length; ++m) {
                                    if (MainCanvas.matchTable[cell][m] != other && other >= 0 && other <= 7) {
                                        found = 1;
                                        color = other;
                                        break;
                                    }
                                }
                                if (color != cell) {
                                    break;
                                }
                            }
                        }
                        if (found == 1) {
                            for (int d = 1; d < 3; ++d) {
                                if (row + d < 15) {
                                    int match = 0;
                                    final int other = this.field[row + d][col];
                                    for (int m = 0; m < MainCanvas.matchTable[color].length; ++m) {
                                        if (MainCanvas.matchTable[color][m] == other) {
                                            match = 1;
                                            break;
                                        }
                                    }
                                    if (match == 0) {
                                        found = 0;
                                    }
                                } else {
                                    found = 0;
                                }
                            }
                        }
                    }
                    // one cell above and one below
                    if (found == 0) {
                        found = 1;
                        color = cell;
                        if (cell >= 9 && cell <= 13) {
                            found = 0;
                            if (row - 1 >= 0) {
                                final int above = this.field[row - 1][col];
                                for (int m = 0; m < MainCanvas.matchTable[cell].length; ++m) {
                                    if (MainCanvas.matchTable[cell][m] != above && above >= 0 && above <= 7) {
                                        found = 1;
                                        color = above;
                                        break;
                                    }
                                }
                                // The neighbor toward row 14 is used only when the one toward row
                                // 0 gave no color.
                                if (color == cell && row + 1 < 15) {
                                    final int below = this.field[row + 1][col];
                                    for (int m = 0; m < MainCanvas.matchTable[cell].length; ++m) {
                                        if (MainCanvas.matchTable[cell][m] != below && below >= 0 && below <= 7) {
                                            found = 1;
                                            color = below;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (found == 1) {
                            // Needs a cell on each side, both listed in matchTable[color]; a cell
                            // at row 0 or 14 fails.
                            found = 0;
                            if (row - 1 >= 0) {
                                int matchAbove = 0;
                                final int above = this.field[row - 1][col];
                                for (int m = 0; m < MainCanvas.matchTable[color].length; ++m) {
                                    if (MainCanvas.matchTable[color][m] == above) {
                                        matchAbove = 1;
                                        break;
                                    }
                                }
                                if (matchAbove == 1) {
                                    int matchBelow = 0;
                                    if (row + 1 < 15) {
                                        final int below = this.field[row + 1][col];
                                        for (int m = 0; m < MainCanvas.matchTable[color].length; ++m) {
                                            if (MainCanvas.matchTable[color][m] == below) {
                                                matchBelow = 1;
                                                break;
                                            }
                                        }
                                        if (matchBelow == 1) {
                                            found = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (found == 1) {
                        // A 9 matched with plain color c from 0 to 3 becomes special c + 4, so the
                        // specials block below sets that kind to state 2.
                        if (cell == 9) {
                            if (color >= 0 && color < 4) {
                                cell = color + 4;
                            } else {
                                cell = color;
                            }
                        } else if (cell >= 10 && cell <= 13) {
                            // follow the arrows, recoloring until an empty or marked cell
                            try {
                                // Recolors the arrow cell, then steps along arrowSteps recoloring
                                // cells until an empty or -2 cell. An arrow met on the way changes
                                // the direction. Stepping past an edge throws an index exception,
                                // and the empty catch ends the walk there.
                                int x = col;
                                int y = row;
                                this.field[y][x] = color;
                                this.changed[y][x] = color;
                                while (true) {
                                    x += arrowSteps[cell - 10];
                                    y += arrowSteps[cell - 10 + 2];
                                    final int next = this.field[y][x];
                                    if (next == -1 || this.defs[y][x] == -2) {
                                        break;
                                    }
                                    this.field[y][x] = color;
                                    this.changed[y][x] = color;
                                    if (next >= 10 && next <= 13) {
                                        cell = next;
                                    }
                                }
                            } catch (Exception ex) {}
                            // After its walk an arrow counts as the plain color it took.
                            cell = color;
                        }
                        if (cell >= 4 && cell <= 7) {
                            this.specials[cell - 4] = 2;
                            this.specialPending = true;
                        }
                        joined = 1;
                        // The -2 mark makes floodFill read this cell as -2, and the update step
                        // for flag 0x20 clears every -2 cell.
                        this.defs[row][col] = -2;
                        // Runs of 14 touching the matched cell in its column are removed in both
                        // directions.
                        for (int n62 = row - 1; n62 >= 0 && this.field[n62][col] == 14; --n62) {
                            this.field[n62][col] = -1;
                        }
                        for (int n63 = row + 1; n63 < 15 && this.field[n63][col] == 14; ++n63) {
                            this.field[n63][col] = -1;
                        }
                        this.floodFill(cell, col + 1, row);
                        this.floodFill(cell, col - 1, row);
                        this.floodFill(cell, col, row + 1);
                        this.floodFill(cell, col, row - 1);
                    } else if (j >= 12) {
                        this.gameOver = true;
                    }
                }
            }
        }
        // 1 when any queued cell matched in this call.
        return joined;
    }

    /**
     * Recursively mark neighboring cells that match the given color.
     */
    private void floodFill(final int n, final int n2, final int n3) {
        int n4 = 0;
        // n is the color, n2 the column and n3 the row; out-of-range cells are ignored.
        if (n2 < this.columns && n2 >= 0) {
            if (n3 < 15 && n3 >= 0) {
                for (int i = 0; i < MainCanvas.matchTable[n].length; ++i) {
                    int n6 = this.field[n3][n2];
                    // A marked cell is read as -2, so it matches only if matchTable[n] lists -2.
                    if (this.defs[n3][n2] == -2) {
                        n6 = -2;
                    }
                    // Once the fill reaches an 8, every 8 on the field turns into n, whether or
                    // not n then matches.
                    if (n6 == 8) {
                        n6 = n;
                        for (int j = 0; j < 15; ++j) {
                            for (int k = 0; k < this.columns; ++k) {
                                if (this.field[j][k] == 8) {
                                    this.field[j][k] = n;
                                }
                            }
                        }
                    }
                    // The cell joins only if its value is listed in matchTable[n].
                    if (MainCanvas.matchTable[n][i] != n6) {
                        continue;
                    }
                    // 9 and arrows follow the same rules as in resolveGroups: a 9 becomes special
                    // n + 4 when n is below 4, and an arrow recolors cells along its path.
                    if (n6 == 9) {
                        if (n < 4) {
                            n6 = n + 4;
                        } else {
                            n6 = n;
                        }
                    } else if (n6 >= 10 && n6 <= 13) {
                        try {
                            int n7 = n2;
                            int n8 = n3;
                            this.field[n8][n7] = n;
                            this.changed[n8][n7] = n;
                            while (true) {
                                n7 += arrowSteps[n6 - 10];
                                n8 += arrowSteps[n6 - 10 + 2];
                                final int n9 = this.field[n8][n7];
                                if (n9 == -1 || this.defs[n8][n7] == -2) {
                                    break;
                                }
                                this.field[n8][n7] = n;
                                this.changed[n8][n7] = n;
                                if (n9 >= 10 && n9 <= 13) {
                                    n6 = n9;
                                }
                            }
                        } catch (Exception ex) {}
                        n6 = n;
                    }
                    if (n6 >= 4 && n6 <= 7) {
                        this.specials[n6 - 4] = 2;
                        this.specialPending = true;
                    }
                    n4 = 1;
                    break;
                }
                if (n4 == 1) {
                    // The cell is marked and loses touching 14s in its column like in
                    // resolveGroups, then the fill recurses to all four neighbors; the recursion
                    // is at most 15 * columns cells deep.
                    this.defs[n3][n2] = -2;
                    for (int row = n3 - 1; row >= 0 && this.field[row][n2] == 14; --row) {
                        this.field[row][n2] = -1;
                    }
                    for (int n10 = n3 + 1; n10 < 15 && this.field[n10][n2] == 14; ++n10) {
                        this.field[n10][n2] = -1;
                    }
                    this.floodFill(n, n2 + 1, n3);
                    this.floodFill(n, n2 - 1, n3);
                    this.floodFill(n, n2, n3 + 1);
                    this.floodFill(n, n2, n3 - 1);
                }
                return;
            }
            return;
        }
    }

    /**
     * Count up the specials just used and mark all matching cells for clearing.
     */
    public void activateSpecials() {
        this.specialCount = 0;
        // Each special in state 2 moves to state 3 and starts the flash.
        for (int i = 0; i < 4; ++i) {
            if (this.specials[i] == 2) {
                this.specials[i] = 3;
                this.specialFlash = true;
                this.flashTimer = 0;
                ++this.specialCount;
                for (int j = 0; j < 15; ++j) {
                    for (int k = 0; k < this.columns; ++k) {
                        // Special i marks -2 on every cell of value 7 or less that matchTable[i]
                        // lists. update then clears these cells in the step for flag 0x20.
                        for (int l = 0; l < MainCanvas.matchTable[i].length; ++l) {
                            final int n5 = this.field[j][k];
                            if (n5 == MainCanvas.matchTable[i][l] && n5 <= 7) {
                                this.defs[j][k] = -2;
                            }
                        }
                    }
                }
            }
        }
        // Sound 21 plays once however many specials fired.
        if (this.specialCount > 0) {
            MagicBoard.pendingSound = 21;
        }
    }

    /**
     * Collapse the board after a player loss, marking the contents -7.
     */
    public void collapseBoard() {
        this.shownLevel = 0;
        // Only rows 0 to 11 are emptied; each occupied cell is marked -7 so it flashes during the
        // clear delay.
        for (int i = 11; i >= 0; --i) {
            for (int j = this.columns - 1; j >= 0; --j) {
                if (this.field[i][j] != -1) {
                    this.defs[i][j] = -7;
                    this.field[i][j] = -1;
                }
            }
        }
        // Setting flags to exactly 0x40 drops any other step; update waits out the 900 ms delay,
        // then runs clearMarked, gravity and a match check.
        this.flags = 64;
        this.clearTimer = 0;
    }

    /**
     * Reset the field.
     */
    public void reset() {
        // Removes any -7 cells and queues the cells after them, then flags 0 stops every step and
        // the next paint redraws all.
        this.clearMarked();
        this.clearTimer = 0;
        this.flags = 0;
        this.dirty = true;
    }

    /**
     * Advance the grab, throw, clear, gravity and match states by one step.
     */
    public int update() {
        if ((this.flags & 1) == 1) {
            // The grabbed piece accelerates toward the player. From grabRow 4 with speed 2 it
            // moves to rows 7, 11 and 16, and passing 11 puts it in the hands.
            ++this.grabSpeed;
            this.grabRow += this.grabSpeed;
            this.pose = 1;
            if (this.grabRow > 11) {
                this.grabSpeed = 0;
                this.grabRow = -1;
                this.grabColumn = -1;
                this.heldColor = this.grabColor;
                this.grabColor = -1;
                // XOR clears a bit already known to be set.
                this.flags ^= 1;
                this.flags |= 2;
            }
        } else if ((this.flags & 2) == 2) {
            // Flag 2 shows pose 2 for a single update.
            this.pose = 2;
            this.flags ^= 2;
        }
        if ((this.flags & 4) == 4) {
            // The hands empty one update after the throw starts; from then on the piece in flight
            // is drawn instead.
            this.heldColor = -1;
            ++this.throwSpeed;
            this.flags ^= 4;
            this.flags |= 8;
        } else if ((this.flags & 8) == 8) {
            // Example: from row 12 toward target 7, speeds 2 and 3 reach rows 10 and 7, and the
            // throw lands on the second moving step.
            ++this.throwSpeed;
            this.throwRow -= this.throwSpeed;
            if (this.throwRow <= this.throwTarget) {
                this.flags ^= 8;
                this.pose = 0;
                if (this.commitLanding() == 1) {
                    // A landing that needs checking runs gravity first, then the match check.
                    this.flags |= 0x80;
                }
                // 0x10 keeps throwColumn for one more step, so tryGrab still refuses that
                // column.
                this.flags |= 0x10;
                this.dirty = true;
                this.throwSpeed = 0;
                this.throwRow = -1;
                this.throwColor = -1;
                this.throwTarget = -1;
                this.throwCount = 0;
            }
        } else if ((this.flags & 0x10) != 0) {
            this.flags ^= 0x10;
            this.throwColumn = -1;
        }
        // The branches from here form one chain, so each update serves a single step in the order
        // 0x20, 0x40, 0x80, 0x100, 0x200, 0x400.
        if ((this.flags & 0x20) == 32) {
            this.resetAnim();
            if (this.clearTimer == 0) {
                int cleared = 0;
                for (int i = 0; i < 15; ++i) {
                    for (int j = 0; j < this.columns; ++j) {
                        // Marked cells empty now but keep -7, so paintClearing can flash them
                        // until clearMarked runs.
                        if (this.defs[i][j] == -2) {
                            this.defs[i][j] = -7;
                            ++this.clearedCount;
                            this.field[i][j] = -1;
                            this.flags |= 0x40;
                            cleared = 1;
                            this.lastTick = MagicBoard.tick;
                        }
                    }
                }
                this.flags ^= 0x20;
                // Nothing was marked, so the sequence ends here with the award.
                if (cleared == 0) {
                    this.awardScore();
                    this.chain = 0;
                }
            }
        } else if ((this.flags & 0x40) == 64) {
            // Example: at 50 ms per step the nineteenth step passes 900, and the cells are
            // removed.
            this.clearTimer += MagicBoard.frameTime;
            if (this.clearTimer > 900) {
                this.flags ^= 0x40;
                this.flags |= 0x80;
                this.clearMarked();
                this.clearTimer = 0;
            }
        } else if ((this.flags & 0x80) == 128) {
            this.dirty = true;
            if (!this.applyGravity()) {
                this.flags ^= 0x80;
                this.flags |= 0x100;
            }
        } else if ((this.flags & 0x100) == 256) {
            this.flags ^= 0x100;
            if (this.resolveGroups() == 1) {
                ++this.chain;
                if (this.player == 0) {
                    Fonts.feedback(3);
                }
                // Sound 12 for the first match round, up to 19 from chain 8 onward.
                MagicBoard.pendingSound = (this.chain < 8 ? this.chain : 8) + 12 - 1;
                this.flags |= 0x20;
            } else if (this.specialPending) {
                this.specialPending = false;
                this.flags |= 0x200;
            } else {
                // Flag 0x400 marks the end of a sequence for one update.
                this.flags |= 0x400;
                this.awardScore();
                this.chain = 0;
            }
        } else if ((this.flags & 0x200) == 512) {
            this.activateSpecials();
            this.flags ^= 0x200;
            this.flags |= 0x20;
        } else if ((this.flags & 0x400) == 1024) {
            this.flags ^= 0x400;
        }
        if (this.specialFlash) {
            ++this.flashTimer;
            // The flash lasts 19 updates; after that specials in state 3 return to 0 and can be
            // dealt again.
            if (this.flashTimer > 18) {
                this.specialFlash = false;
                this.flashTimer = 0;
                for (int i = 0; i < 4; ++i) {
                    if (this.specials[i] == 3) {
                        this.specials[i] = 0;
                        --this.specialCount;
                    }
                }
            }
        }
        this.updateLevel();
        if (this.cursorShift != 0) {
            // Ends the half-step slide that moveCursor set.
            this.cursorShift = 0;
        }
        return 1;
    }

    /**
     * Update the danger level from the free space, showing it after a delay.
     */
    private void updateLevel() {
        final int target = this.level;
        // shownLevel catches up only after levelDelay has counted to 10; a change of level or a
        // call to resetAnim restarts the count.
        if (this.shownLevel != target) {
            if (this.levelDelay < 10) {
                ++this.levelDelay;
            } else {
                this.shownLevel = target;
                this.dirty = true;
            }
        }
        final int freeRows = this.freeRows();
        // With 10 or more free rows and nothing queued, one row is queued.
        if (freeRows > 9 && this.pendingRows == 0) {
            ++this.pendingRows;
            this.lastTick = MagicBoard.tick;
        }
        int i;
        // Level is 0 with 9 or more free rows, 1 with 7 or 8, 2 with 5 or 6, and 3 with 4 or
        // fewer. It indexes levelY.
        if (freeRows > 8) {
            i = 0;
        } else if (freeRows > 6) {
            i = 1;
        } else if (freeRows > 4) {
            i = 2;
        } else {
            i = 3;
        }
        // levelDelay restarts only when level actually changes.
        if (i != this.level) {
            this.level = i;
            this.levelDelay = 0;
        }
    }

    /**
     * Force a redraw and restart the level change delay.
     */
    public void resetAnim() {
        this.dirty = true;
        this.levelDelay = 0;
    }

    /**
     * Award score and, in the two-field mode, send rows to the opponent.
     */
    private void awardScore() {
        // Example: 6 cells at chain 3 give 12 + 48 = 60 points. In subMode 0 that sends 60 / 14 =
        // 4 rows, capped at 7. Chains below 2 add no bonus.
        final int n = this.clearedCount - this.lastCleared;
        this.lastCleared = this.clearedCount;
        // The chain bonus doubles each round: chain 2 adds 24 and chain 4 adds 96.
        final int n2 = n * 2 + ((this.chain >= 2) ? ((1 << this.chain - 2) * 24) : 0);
        if (this.player == 0) {
            MainCanvas.blocksCleared += n;
            MainCanvas.score += n2;
            // Only player 0's field adds to the shared score, capped at 99999.
            if (MainCanvas.score > 99999) {
                MainCanvas.score = 99999;
            }
            if (MainCanvas.bonus < this.chain) {
                MainCanvas.bonus = this.chain;
            }
        }
        if (MainCanvas.subMode != 0) {
            return;
        }
        int n3 = n2 / 14;
        if (n3 > 0) {
            if (n3 > 7) {
                n3 = 7;
            }
            // player ^ 1 picks the other of fields 0 and 1. incoming is replaced by the new batch,
            // while pendingRows adds it up.
            final PlayField playField = MagicBoard.fields[this.player ^ 1];
            playField.incoming = n3;
            playField.pendingRows += playField.incoming;
            playField.attacked = 1;
        }
    }

    /**
     * Draw the playfield.
     */
    public void paint(final Graphics graphics) {
        if (this.dirty) {
            if (this.shownLevel >= 0) {
                if (MainCanvas.subMode == 0) {
                    // Twelve bands, one per row, each 12 pixels tall and 72 wide.
                    for (int i = 0; i < 12; ++i) {
                        // rulePalette holds two entries per rule: a base color and a step added per
                        // row.
                        this.playerG.setColor(rulePalette[this.rule * 2] + rulePalette[this.rule * 2 + 1] * i);
                        this.playerG.fillRect(0, 12 * i, 72, 12);
                    }
                    // levelY gives y 24, 48, 72 or 96 for shownLevel 0 to 3.
                    this.playerG.drawImage(MainCanvas.images[39 + this.rule], 0, levelY[this.shownLevel], Graphics.TOP | Graphics.LEFT);
                } else {
                    // Other modes fill the whole 144 by 144 image with one palette color.
                    this.playerG.setColor(MainCanvas.palette[3]);
                    this.playerG.fillRect(0, 0, 144, 144);
                }
            }
            // Each value picks a 12-pixel tile from sheet images[5]: column value >> 2 and row
            // value & 3, so value 6 reads at x 12, y 24.
            for (int j = 11; j >= 0; --j) {
                for (int k = this.columns - 1; k >= 0; --k) {
                    final int n = this.field[j][k];
                    if (n >= 0 && n <= 15) {
                        MainCanvas.drawImageClipped(this.playerG, MainCanvas.images[5], 12 * k, 12 * j, (n >> 2) * 12, (n & 3) * 12, 12, 12);
                    }
                }
            }
            this.dirty = false;
        }
        // The flashing clear is drawn onto the off-screen image on every paint, not only when
        // dirty.
        if ((this.flags & 0x40) == 64) {
            this.paintClearing();
        }
        graphics.drawImage(this.playerImg, this.offsetX, 30, Graphics.TOP | Graphics.LEFT);
        if (this.shownLevel >= 0) {
            // Draws a 6-pixel guide, shifted 3 pixels into the cell, on each empty row from row 11
            // up to the first occupied cell in the cursor column.
            final int n2 = this.cursorColumn * 12 + this.cursorShift;
            if (n2 >= 0 && n2 <= 176) {
                final int n3 = n2 + (this.offsetX + 3);
                for (int l = 11; l >= 0 && this.field[l][this.cursorColumn] == -1; --l) {
                    MainCanvas.drawImageClipped(graphics, MainCanvas.images[5], n3, l * 12 + 30, 51, 24, 6, 12);
                }
            }
        }
        if ((this.flags & 1) == 1) {
            this.paintPiece(graphics, this.grabColor, this.grabColumn, this.grabRow);
        }
        if ((this.flags & 8) == 8) {
            this.paintPiece(graphics, this.throwColor, this.throwColumn, this.throwRow);
        }
        // The banner is steady for the first 10 updates of the flash, then shows only on even
        // counts.
        if (this.specialFlash && (this.flashTimer < 10 || this.flashTimer % 2 == 0)) {
            int n4 = 0;
            for (int n5 = 0; n5 < 4; ++n5) {
                if (this.specials[n5] == 3) {
                    if (MainCanvas.subMode == 0) {
                        if (this.specialCount == 1) {
                            // images[3] holds four frames side by side, each a quarter of its
                            // width. Subtracting an eighth of the width centers the frame on x,
                            // here 36, the middle of the 72-pixel field.
                            MainCanvas.drawImageClipped(graphics, MainCanvas.images[3], this.offsetX + 36 - MainCanvas.images[3].getWidth() / 8, 42, MainCanvas.images[3].getWidth() / 4 * n5, 0, MainCanvas.images[3].getWidth() / 4, MainCanvas.images[3].getHeight());
                        } else if (this.specialCount == 2) {
                            // Two banners sit at 18 and 54. n4 counts the banners already drawn.
                            MainCanvas.drawImageClipped(graphics, MainCanvas.images[3], this.offsetX + 18 + 36 * n4 - MainCanvas.images[3].getWidth() / 8, 42, MainCanvas.images[3].getWidth() / 4 * n5, 0, MainCanvas.images[3].getWidth() / 4, MainCanvas.images[3].getHeight());
                        }
                    } else if (MainCanvas.subMode == 1) {
                        if (this.specialCount == 1) {
                            MainCanvas.drawImageClipped(graphics, MainCanvas.images[3], this.offsetX + 72 - MainCanvas.images[3].getWidth() / 8, 42, MainCanvas.images[3].getWidth() / 4 * n5, 0, MainCanvas.images[3].getWidth() / 4, MainCanvas.images[3].getHeight());
                        } else if (this.specialCount == 2) {
                            // In the 144-pixel field the centers are spaced by 144 divided by one
                            // more than the count: two at 48 and 96, three from 36 in steps of 36,
                            // four from 28 in steps of 28.
                            MainCanvas.drawImageClipped(graphics, MainCanvas.images[3], this.offsetX + 48 + 48 * n4 - MainCanvas.images[3].getWidth() / 8, 42, MainCanvas.images[3].getWidth() / 4 * n5, 0, MainCanvas.images[3].getWidth() / 4, MainCanvas.images[3].getHeight());
                        } else if (this.specialCount == 3) {
                            MainCanvas.drawImageClipped(graphics, MainCanvas.images[3], this.offsetX + 36 + 36 * n4 - MainCanvas.images[3].getWidth() / 8, 42, MainCanvas.images[3].getWidth() / 4 * n5, 0, MainCanvas.images[3].getWidth() / 4, MainCanvas.images[3].getHeight());
                        } else if (this.specialCount == 4) {
                            MainCanvas.drawImageClipped(graphics, MainCanvas.images[3], this.offsetX + 28 + 28 * n4 - MainCanvas.images[3].getWidth() / 8, 42, MainCanvas.images[3].getWidth() / 4 * n5, 0, MainCanvas.images[3].getWidth() / 4, MainCanvas.images[3].getHeight());
                        }
                    }
                    ++n4;
                }
            }
        }
        int n6;
        // Poses 4 and 5 pick frame 4 or the current idle frame; poses 0 and 2 animate the idle
        // frames, and any other pose uses frame 5.
        if (this.pose != 0 && this.pose != 2) {
            if (this.pose == 4) {
                n6 = 4;
            } else if (this.pose == 5) {
                n6 = this.frame;
            } else {
                n6 = 5;
            }
        } else {
            if (MagicBoard.gameState != 5) {
                ++this.frameCounter;
            }
            // The idle frame interval is a 4-bit field per rule, packed in the constant. Counting
            // pauses while MagicBoard.gameState is 5.
            if (this.frameCounter >= (2241315 >> this.rule * 4 & 0xF)) {
                this.frameCounter = 0;
                ++this.frame;
                if (this.frame > 3) {
                    this.frame = 0;
                }
            }
            n6 = this.frame;
        }
        // Subtracting 9 centers the 30-pixel sprite on the 12-pixel cell: 6 - 15.
        final int x = this.offsetX + this.cursorColumn * 12 + this.cursorShift - 9;
        final int y = 162;
        // Fields other than player 0 use sprite sheet images[2] when it is loaded.
        MainCanvas.drawImageClipped(graphics, MainCanvas.images[MainCanvas.images[2] != null && this.player != 0 ? 2 : 1], x, y, 30 * n6, 0, 30, 30);
        if (this.heldColor != -1) {
            int n7;
            int n8;
            // Just after a grab, in pose 2, the held cell is drawn 12 pixels lower.
            if (this.pose == 2) {
                n7 = this.offsetX + this.cursorColumn * 12 + this.cursorShift;
                n8 = 174;
            } else {
                n7 = this.offsetX + this.cursorColumn * 12 + this.cursorShift;
                n8 = 162;
            }
            MainCanvas.drawImageClipped(graphics, MainCanvas.images[5], n7, n8, (this.heldColor >> 2) * 12, (this.heldColor & 3) * 12, 12, 12);
        }
    }

    /**
     * Flashes each -7 cell on the off-screen image, switching between two tiles by the parity of
     * MagicBoard.tick.
     */
    public void paintClearing() {
        for (int i = 11; i >= 0; --i) {
            for (int j = this.columns - 1; j >= 0; --j) {
                if (this.defs[i][j] == -7) {
                    MainCanvas.drawImageClipped(this.playerG, MainCanvas.images[5], j * 12, i * 12, 48, (MagicBoard.tick & 1) * 12, 12, 12);
                }
            }
        }
    }

    /**
     * Draws one moving cell in screen space; an empty value or a row outside 0 to 11 draws
     * nothing, so a throw starting at row 12 stays hidden.
     */
    public void paintPiece(final Graphics graphics, final int n, final int n2, final int n3) {
        if (n == -1 || n3 > 11 || n3 < 0) {
            return;
        }
        MainCanvas.drawImageClipped(graphics, MainCanvas.images[5], this.offsetX + 12 * n2, 30 + 12 * n3, (n >> 2) * 12, (n & 3) * 12, 12, 12);
    }

    /**
     * Clear a row of cells and paint it over.
     */
    public void clearRow(final int n) {
        // shownLevel -1 makes paint skip the background and cursor guide until updateLevel
        // restores it after its delay.
        this.shownLevel = -1;
        // The width comes from subMode rather than columns, and each cell is painted over with the
        // tile at 36, 36 while it is emptied.
        for (int i = 6 + MainCanvas.subMode * 6 - 1; i >= 0; --i) {
            MainCanvas.drawImageClipped(this.playerG, MainCanvas.images[5], i * 12, n * 12, 36, 36, 12, 12);
            this.changed[n][i] = -1;
            this.defs[n][i] = -1;
            this.field[n][i] = -1;
        }
    }

    /**
     * Moving right from column 2 to 3 sets the shift to -6, so the sprite shows once at 30,
     * halfway between 24 and 36. Moving to the same or a lower column gives +6.
     */
    public void moveCursor(final int n) {
        final int n2 = 6 + MainCanvas.subMode * 6;
        if (n >= 0 && n < n2) {
            this.cursorShift += ((n <= this.cursorColumn) ? 6 : -6);
            this.cursorColumn = n;
        } else if (MainCanvas.subMode == 1) {
            // Only subMode 1 wraps, for example -1 becomes 11 with 12 columns. Other modes ignore
            // out-of-range columns.
            this.cursorShift += ((n <= this.cursorColumn) ? 6 : -6);
            // With 12 columns, -1 becomes 11 and 12 becomes 0.
            this.cursorColumn = (n + n2) % n2;
        }
    }
}
