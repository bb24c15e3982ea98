/*
 * Runs one match of a block-stacking board game on a MIDP canvas. startGame picks which images to
 * load and resets the counters. update steps a state machine once per frame: build fields, rising
 * intro rows, play, result animation, exit. paint draws the current state. All state is static and
 * shared with the MainCanvas passed to the constructor, so one board is live at a time. In subMode
 * 0 a second field is driven by a CPU player: updateAi scans that field into per-column arrays,
 * picks a plan and fills a 32-slot command ring, and processCommand carries it out one step per
 * call.
 */
import javax.microedition.lcdui.Graphics;

public class MagicBoard {
    /**
     * Set only by the constructor and read by every static method, so a MagicBoard must be
     * constructed before any of them run.
     */
    private static MainCanvas magicalID_Game;

    /**
     * Set whenever a step changes what is drawn; cleared at the end of each update.
     */
    private static boolean bBoardDirty = true;

    /**
     * 0 means freshly started and 1 running. 2 means resumed from the pause menu and lasts one
     * update. 3 means paused, so the next startGame keeps the round instead of resetting it.
     */
    public static int board_state;
    public static PlayField[] fields;
    /**
     * Phases: 0 builds the fields, 2 is a one-frame pass, 3 is the intro with rising rows, 4 is
     * play, 6 shows the result and 7 leaves the board.
     */
    public static int gameState;
    private static boolean bNeedsPaint;
    /**
     * Frame counter for the current phase; it is reset at phase changes and incremented at the end
     * of every update.
     */
    public static int tick;
    /**
     * Vertical position and speed of the dropping result images; only paint changes them during
     * phase 6.
     */
    private static int resultY;
    private static int bounceVelocity;
    /**
     * Index into the canvas sounds, or -1 for none; the last value set during a frame is played
     * once at the end of update.
     */
    public static int pendingSound;
    /**
     * Fixed-point row-rise interval: advanceFields compares ticks against riseDelay >> 8, so the
     * low 8 bits only carry precision for the 2% speed-ups.
     */
    private static int riseDelay;
    private static long boardUpdateTime;
    public static int frameTime;
    private static PlayField cpuField;
    /**
     * Ring buffer of CPU commands. commandHead is the next to run, commandTail is the next free
     * slot and commandCount is the number queued; indexes wrap with & 31.
     */
    private static int[] commands = new int[32];
    private static int commandCount;
    private static int commandTail;
    private static int commandHead;
    private static boolean commandRunning;
    /**
     * Command being executed: 0..127 is a target column, -2 grab, -3 throw, -4 add a bottom row,
     * and -1 none.
     */
    private static int command;
    /**
     * Number of updateAi calls between CPU decisions; set per stage in setActiveField.
     */
    private static int thinkDelay;
    /**
     * Per-column scan results rebuilt by updateAi before each plan; sized to the CPU field's
     * column count in setActiveField.
     */
    private static int[] firstNonStone;
    private static int[] topCell;
    private static int[] emptyRows;
    private static int[] topRun;
    private static int thinkTimer;
    MagicBoard(MainCanvas s) {
        magicalID_Game = s;
    }
    /**
     * When not resuming from a pause, it chooses the opponent, resets the counters and computes
     * the rise speed and quota. It then always reloads images and enters either phase 0 or, on
     * resume, phase 4 directly.
     */
    public void startGame() throws Exception {
        if (board_state != 3) {
            magicalID_Game.opponent = magicalID_Game.subMode == 0 ? magicalID_Game.nibbleAt(magicalID_Game.turn) : magicalID_Game.level;
            bBoardDirty = true;
            board_state = 0;
            bNeedsPaint = false;
            tick = 0;
            resultY = 30;
            bounceVelocity = 0;
            // Shifts a fixed constant left by eight bits per stage and keeps the upper 16 bits
            // unsigned, giving a different starting interval for each stage.
            riseDelay = -1098095616 << magicalID_Game.stage * 8 >>> 16;
            // In subMode 0 the quota is the canvas gridHeight; otherwise it is Integer.MAX_VALUE,
            // which clearedCount cannot reach, so only a game over ends the round.
            magicalID_Game.quota = magicalID_Game.subMode == 0 ? magicalID_Game.gridHeight : 2147483647;
        }
        {
            // Marks which of 57 image slots loadImages should hold. subMode 0 needs the versus
            // frame images 49-53 that drawBackground uses plus the opponent's image; other modes
            // need slots 9 and 54-56.
            boolean[] t = new boolean[57];
            if (magicalID_Game.subMode == 0) {
                t[53] = true;
                t[52] = true;
                t[51] = true;
                t[50] = true;
                t[49] = true;
                // Character images sit at slot 39 plus the character number, for both the opponent
                // and the player's level.
                t[magicalID_Game.opponent + 39] = true;
            } else {
                t[9] = true;
                t[56] = true;
                t[55] = true;
                t[54] = true;
            }
            t[23] = true;
            t[38] = true;
            t[4] = true;
            t[14] = true;
            t[13] = true;
            t[12] = true;
            t[22] = true;
            t[21] = true;
            t[20] = true;
            t[19] = true;
            t[3] = true;
            t[2] = true;
            t[1] = true;
            t[magicalID_Game.level + 39] = true;
            t[5] = true;
            magicalID_Game.imageLoaded = t;
            try {
                magicalID_Game.loadImages();
            } catch (Exception e) {
                throw new GameException(e, "magicalID_Game.data.loadImages()");
            }

            // A fresh start leaves field creation to the next update (phase 0). A resume keeps the
            // existing fields, restarts the music and goes straight to play.
            if (board_state == 0) {
                board_state = 1;
                gameState = 0;
                magicalID_Game.showSoftKey(0);
            } else if (board_state == 3) {
                board_state = 2;
                magicalID_Game.resetState();
                gameState = 4;
                AudioManager.stop(null);
                AudioManager.playBgm(magicalID_Game.sounds[2]);

                magicalID_Game.showSoftKey(7);
            }
            bBoardDirty = true;
            bNeedsPaint = true;
        }
    }
    /**
     * Runs the current phase, then a common tail: clear the dirty flag, advance tick, measure
     * frame time, play any queued sound and end the one-frame resume state.
     */
    public void update() throws Exception {
        pendingSound = -1;
        switch (gameState) {
            case 0:
                AudioManager.stop(null);
                AudioManager.playBgm(magicalID_Game.sounds[2]);
                // Two fields when subMode is 0 (player and CPU), one when subMode is 1.
                fields = new PlayField[2-magicalID_Game.subMode];
                try {
                    fields[0] = new PlayField(this, magicalID_Game.subMode, magicalID_Game.level, 0,magicalID_Game);
                } catch (Exception e) {
                    throw new GameException(e,"magicalID_Game->new magicalD_Field");
                }
                if (magicalID_Game.subMode == 0) {
                    try {
                        fields[1] = new PlayField(this, magicalID_Game.subMode, magicalID_Game.opponent, 1,magicalID_Game);
                    } catch (Exception e) {
                        throw new GameException(e,"magicalID_Game->new magicalD_Field");
                    }
                    // The CPU always plays fields[1]; its scan arrays are sized from that field.
                    setActiveField(fields[1]);
                }
                gameState = 2;
                break;

            // One pass through phase 2 lets paint draw the background once before the intro
            // starts.
            case 2:
                gameState = 3;
                tick = 0;
                break;

            case 3:
                // On ticks 1, 4, 7 and 10 a row rises under the player's field, so four rows in
                // all, and in versus the CPU field copies it. Play starts at tick 30.
                if (tick % 3 == 1 && tick < 12) {
                    fields[0].addBottomRow();
                    if (magicalID_Game.subMode == 0) fields[1].receiveRowsFrom(fields[0]);
                }
                if(tick==30){
                    tick = 0;
                    gameState = 4;
                    // Drops keys pressed during the intro so they do not act on the first play
                    // frame.
                    Engine.flushInput();
                    bNeedsPaint = true;
                    magicalID_Game.showSoftKey(7);
                }
                bBoardDirty = true;
                break;
			//ゲーム中
            case 4:
                {
                    // Per-frame play logic; advanceFields may call endRound, which switches to
                    // phase 6.
                    advanceFields();
                }
                break;
            //ゲーム終了
            case 6:
                // For the first 12 ticks a losing field clears one row per tick, while a surviving
                // field animates and toggles garbageTimer. The music stops at tick 6.
                if (tick < 12) {
                    for (int i = fields.length - 1; i >= 0; --i) {
                        if(fields[i].gameOver )fields[i].clearRow(tick);
                        else {
                            fields[i].paintClearing();
                            fields[i].garbageTimer ^= 1;
                        }
                        bBoardDirty = true;
                    }
                    if(tick==6){
                        AudioManager.stop(null);
                        AudioManager.playBgm(null);

                    }
                    break;
                }

                if (tick == 12) {
                    // Sound 5 when the player's field lost, otherwise sound 4, looped for the
                    // result screen.
                    AudioManager.loop(magicalID_Game.sounds[fields[0].gameOver ? 5 : 4]);
                    for (int i = fields.length - 1; i >= 0; --i) {
                        fields[i].reset();
                        if(fields[i].gameOver)fields[i].pose = 4;
                        else fields[i].resetAnim();
                    }
                }
                bBoardDirty = true;
                if(tick==34){
                    Engine.flushInput();
                }

                // Input is flushed at tick 34 and accepted only after tick 42, so a held key
                // cannot skip the result. Keys with bit 1 or 32 then lead to phase 7.
                if (tick > 42) {
                    if (tick == 43)magicalID_Game.showSoftKey(3);
                    if((Engine.keys & 33)!=0)gameState=7;
                }
                break;

            case 7:
                if (magicalID_Game.subMode == 0){
                    // In versus the outcome passed on is simply whether the player's field
                    // survived.
                    magicalID_Game.playerWon = !fields[0].gameOver;
                    magicalID_Game.changeState(20);
                }else magicalID_Game.changeState(40);
                break;

        }

        if (bBoardDirty) bBoardDirty = false;

        ++tick;
        long now = System.currentTimeMillis();
        // Milliseconds since the previous update, stored for other code to read.
        frameTime = (int) (now - boardUpdateTime);
        boardUpdateTime = now;
        if (pendingSound >= 0){
            AudioManager.playOnce(magicalID_Game.sounds[pendingSound]);
            pendingSound = -1;
        }

        // The resume marker set by startGame lasts exactly one update.
        if (board_state == 2) board_state = 1;
    }

	/**
	 * 左右のField各フレームの update() を呼ぶ。
	 * 一定時間ごとにせり上がり行を追加する。
	 * プレイヤーのキー入力を処理し、決着したら endRound() へ。
	 */
    private static void advanceFields() {

        // Each field is handled in order: count toward the next rising row, add pending rows,
        // check for the end of the round, update the field, then feed it CPU or key input.
        for (int i = 0; i < fields.length; ++i) {

            // A row is queued once more than riseDelay >> 8 ticks have passed; for example, at an
            // interval of 100 a row is queued every 101 ticks.
            if (tick - fields[i].lastTick > riseDelay >> 8) {
                ++fields[i].pendingRows;
                fields[i].lastTick = tick;
            }
            // Queued rows are inserted only on even ticks and only while the field's flags are 0.
            // A row that cannot be added means the field has topped out.
            if (fields[i].pendingRows > 0 && (tick & 1)==0 && fields[i].flags == 0) {
                if (!fields[i].addBottomRow()) fields[i].gameOver = true;
                --fields[i].pendingRows;
            }

            // Either field losing or reaching the quota ends the whole round, and the return skips
            // the rest of this frame for both fields.
            if (fields[i].gameOver || fields[i].clearedCount >= magicalID_Game.quota) {
                endRound();

                return;
            }
            fields[i].update();
            // Field 1 is driven by the CPU, so it skips the speed-up and key handling below.
            if (i == 1) {
                updateAi();
                continue;
            }
			// speed up as game progresses
            if (magicalID_Game.subMode != 0) {
                // Outside versus, the level rises every five rows added, capped at 99, and each
                // new level makes riseDelay 2% shorter. For example, rowsAdded 7 gives target 2;
                // from level 0 riseDelay is scaled by 0.98 twice, with integer truncation each
                // time.
                int target = (fields[i].rowsAdded + 3) / 5;
                if (target > 99) target = 99;
                while (magicalID_Game.queued < target) {
                    riseDelay = riseDelay * 98 / 100;
                    ++magicalID_Game.queued;
                }
            }
            // Keys are handled only while inputLock is 0; otherwise the field only requests a
            // redraw while its flags are busy.
            if (fields[i].inputLock == 0) {
                if (Engine.keys != 0) {

                    // Bit 32 pauses: board_state 3 makes the next startGame resume instead of
                    // restart. Any exception while opening the menu is swallowed.
                    if((Engine.keys& 32)!=0){
                        board_state = 3;
                        AudioManager.stop(null);
                        AudioManager.playBgm(null);
                        try {
                            magicalID_Game.loadMenu(magicalID_Game.menuXml);
                            magicalID_Game.changeState(110);
                        } catch (Exception e) {

                        }
                    }
                    // Bit 4 moves the cursor right and bit 2 moves it left; moveCursor is given
                    // the new column.
                    if ((Engine.keys & 4) != 0)
                        fields[i].moveCursor(fields[i].cursorColumn + 1);
                    if ((Engine.keys & 2) != 0)
                        fields[i].moveCursor(fields[i].cursorColumn - 1);
                    // Grabbing is blocked while flags is exactly 1 or 2. Sound 9 plays on success
                    // and 11 on failure.
                    if (fields[i].flags != 1 && fields[i].flags != 2 && (Engine.keys & 1) != 0)
                        pendingSound = fields[i].tryGrab() ? 9 : 11;

                    // Sound 10 plays when tryThrow returns 1, and sound 11 for any other result.
                    if (((fields[i].flags&1) != 1 || (fields[i].flags&2) != 2) &&(Engine.keys & 8) != 0)
                        pendingSound = fields[i].tryThrow() == 1 ? 10 : 11;
                    // Bit 16 forces a row to rise, but only when the field is idle; otherwise the
                    // failure sound plays.
                    if ((Engine.keys & 16) != 0) {
                        if (fields[i].flags == 0) {
                            fields[i].addBottomRow();
                        } else {
                            pendingSound = 11;
                        }
                    }
                    bBoardDirty = true;
                }
                continue;
            }


            if (fields[i].flags != 0) bBoardDirty = true;

        }

        bBoardDirty = true;
    }

	/** Handle round end: decide win/lose results and award score. */
    private static void endRound() {
        // The quota can be met by either field, and that decides how the other field is labelled.
        int quotaMet=0;
        for (int i = fields.length - 1; i >= 0; --i)
            if ( fields[i].clearedCount >= magicalID_Game.quota)quotaMet=1;

		// determine win/lose for each field
        for (int i = fields.length - 1; i >= 0; --i) {
            // Image 19 marks a field that reached the quota. 21 marks a field that topped out or
            // lost the race, and 20 any other field. If both versus fields get the same image, for
            // example both 19 on the same frame, both show 22.
            if ( fields[i].clearedCount >= magicalID_Game.quota)
                fields[i].resultImage = 19;
            else if ( fields[i].gameOver ||quotaMet==1  )
                fields[i].resultImage = 21;
            else fields[i].resultImage = 20;
        }
        if (fields.length == 2 && fields[0].resultImage == fields[1].resultImage)
            fields[1].resultImage = fields[0].resultImage = 22;
        // Each field's play state is frozen. Fields showing 19 or 20 collapse their board and stay
        // alive; all others are marked gameOver so phase 6 clears their rows.
        for (int i = fields.length - 1; i >= 0; --i) {
            fields[i].flags = 0;
            fields[i].heldColor = -1;
            fields[i].pose = 5;
            fields[i].chain = 0;
            fields[i].attacked = 0;
            fields[i].specialFlash = false;
            if (fields[i].resultImage == 19 || fields[i].resultImage == 20) {
                fields[i].gameOver = false;
                fields[i].collapseBoard();
            } else fields[i].gameOver = true;
        }
        gameState = 6;
        // -1 so the increment at the end of update makes phase 6 start at tick 0.
        tick = -1;
        magicalID_Game.showSoftKey(0);


        // A versus win scores 500 plus twice the amount by which the CPU cleared more, never less
        // than 500, capped at 99999. For example, CPU 30 and player 25 gives 500 + 10 = 510.
        if (magicalID_Game.subMode == 0 && !fields[0].gameOver) {
            int deltaScore = (fields[1].clearedCount - fields[0].clearedCount) * 2;
            if (deltaScore < 0) deltaScore = 0;
            magicalID_Game.score += deltaScore + 500;
            if (magicalID_Game.score > 99999) magicalID_Game.score = 99999;
        }

       
    }


    public void paint(Graphics g,boolean b) {
        // A full repaint first clears the 180x192 board area with palette colour 1.
        if (bNeedsPaint) {
            g.setColor(magicalID_Game.palette[1]);
            g.fillRect(0, 0, 180, 192);
        }

        switch (gameState) {
            case 2:
                drawBackground(g,true);
                break;
            case 3:
               drawBackground(g,bNeedsPaint);
                drawHud(g);
                // From tick 15 of the intro, strings[1] is drawn centred horizontally at y 114.
                if (tick >= 15) {
                    String txt = magicalID_Game.strings[1];
                    g.setFont(Fonts.metrics);
                    int tw = Fonts.metrics.stringWidth(txt);
                    magicalID_Game.drawShadowText(g, Fonts.metrics, txt, (180 - tw) / 2, 114);


                }
                break;
            case 4:

                drawBackground(g, bNeedsPaint);
                drawHud(g);

                break;

            case 6:

                drawBackground(g,bNeedsPaint);

                drawHud(g);

                // The result images start falling at tick 15. Gravity adds 2 per painted frame,
                // and at y 120 the speed reverses and keeps two thirds. For example, speed 20
                // becomes -13. The motion therefore follows paint calls rather than updates.
                if (tick < 15) break;
                bounceVelocity += 2;
                resultY += bounceVelocity;
                if (resultY >= 120) {
                    resultY = 120;
                    bounceVelocity = -bounceVelocity * 2 / 3;
                }

                {
                    // drop each field's result image and let it bounce
                    for (int i = fields.length - 1; i >= 0; --i) {
                        int imgIdx = fields[i].resultImage;
                        if (imgIdx >= 0) {
                            // In versus each image is centred over its field at x 48 or 132; in
                            // single mode it is centred at x 90.
                            int dispX = magicalID_Game.subMode == 0 ? ((i == 0 ? 12 : 96) + 36) : 90;
                            g.drawImage(magicalID_Game.images[imgIdx], dispX, resultY,Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }

                break;
            case 7:
                magicalID_Game.isClipSupported(g);
                break;


        }
        bNeedsPaint = false;
    }

    /**
     * Draws the mode's frame and then every field on top of it. Versus tiles images 49, 51 and 52
     * three times downward from y 30; the single mode tiles its side images from y 0.
     */
    private static void drawBackground(Graphics g,boolean b) {

            if (magicalID_Game.subMode == 0) {
                g.drawImage(magicalID_Game.images[53], 0, 0, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(magicalID_Game.images[51], 0, 30 + i * magicalID_Game.images[51].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(magicalID_Game.images[52], 168, 30 + i * magicalID_Game.images[52].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(magicalID_Game.images[49], 84, 30 + i * magicalID_Game.images[49].getHeight(), Graphics.TOP | Graphics.LEFT);

                }
                g.drawImage(magicalID_Game.images[50], 0, 174, Graphics.TOP | Graphics.LEFT);

            } else {


            magicalID_Game.drawTiledRow(g, 0, 6, 36);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(magicalID_Game.images[55], 0, i * magicalID_Game.images[55].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(magicalID_Game.images[56], 162, i * magicalID_Game.images[56].getHeight(), Graphics.TOP | Graphics.LEFT);

                }
                // The 144-wide bottom bar is centred at x 18, y 174, with a fallback colour if the
                // image is unavailable.
                magicalID_Game.drawImageOrRect(g, magicalID_Game.images[54], (180 - 144) / 2, 192 - 18, 144, 18, 0x848E9C);
            }



        for (int i = 0; i < fields.length; i++)
            fields[i].paint(g);

    }

    /**
     * Score is placed at (6, 12) in versus and (33, 15) otherwise. Versus adds attack markers,
     * single mode adds the level label and number, and both modes show chain text.
     */
    private static void drawHud(Graphics g) {
        magicalID_Game.drawScore(g, magicalID_Game.score,
            magicalID_Game.subMode == 0 ? 6 : 33,
            magicalID_Game.subMode == 0 ? 12 : 15, true,
            10000, true);

        if (magicalID_Game.subMode == 0) {
            for (int i = fields.length - 1; i >= 0; --i) {
                // attacked doubles as a timer, rising by one per paint until it passes 30 and
                // resets along with incoming. The marker slides out by cnt*(20-cnt)/6, for example
                // 16 at cnt 10: left for field 0 and right for field 1. After 20 it blinks on odd
                // values.
                if (fields[i].attacked > 0) {
                    int cnt = fields[i].attacked;
                    if (cnt > 10) cnt = 10;
                    int offset = cnt * (20 - cnt) / 6;
                    int baseX = (180 - magicalID_Game.images[51].getWidth() * 2) / 2 + i * offset * 2 - offset;
                    if (fields[i].attacked < 20 || (fields[i].attacked & 1)!=0) {
                        // incoming picks a cell from a 5-by-2 sprite sheet: column incoming % 5,
                        // row incoming / 5.
                        magicalID_Game.drawImageClipped(g, magicalID_Game.images[4],
                            baseX, 138,
                            (fields[i].incoming % 5) * magicalID_Game.images[4].getWidth() / 5,
                            (fields[i].incoming / 5) * magicalID_Game.images[4].getHeight() / 2,
                            magicalID_Game.images[4].getWidth() / 5,
                            magicalID_Game.images[4].getHeight() / 2);
                        g.drawImage(magicalID_Game.images[23], baseX,
                            138 + magicalID_Game.images[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    }
                   
                    if (++fields[i].attacked > 30) {
                        fields[i].attacked = 0;
                        fields[i].incoming = 0;
                    }
                }
            }
        } else {


            magicalID_Game.drawImageOrText(g, magicalID_Game.images[38], magicalID_Game.strings[9], 0xEB403D,
                97, 9, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The level count, stored in queued, is shown with two digits at (144, 15).
            magicalID_Game.drawScore(g, magicalID_Game.queued, 144, 15, true, 10, false);
        }

        for (int i = fields.length - 1; i >= 0; --i) {
            int px = 22 + i * 84;
            // Chain text is placed at x 22 for field 0 and x 106 for field 1.
            if (fields[i].chain > 0) {
                String txt = String.valueOf(fields[i].chain).concat(magicalID_Game.strings[2]);
                g.setFont(Fonts.metrics);
                Fonts.metrics.stringWidth(txt);
                magicalID_Game.drawShadowText(g, Fonts.metrics, txt, px , 30);
            }

            if (magicalID_Game.subMode == 0) {
                // Shows how many more clears each versus field needs, never below zero.
                int remaining = magicalID_Game.quota - fields[i].clearedCount;
                if (remaining < 0) remaining = 0;

                magicalID_Game.drawNumber(g, remaining, i == 0 ? 66 : 96, 18);
            }
        }
    }

	/**************************************************************
	 * CPU思考ルーチン
	 **************************************************************/
    public static void setActiveField(PlayField f) {
        // Binds the CPU to a field, sizes the scan arrays to its columns and empties the command
        // ring. The think delay comes from the stage (9, 6, 4) minus half the turn number; for
        // example, stage 1 on turn 4 gives 6 - 2 = 4.
        cpuField = f;
        firstNonStone = new int[cpuField.columns];
        topCell = new int[cpuField.columns];
        emptyRows = new int[cpuField.columns];
        topRun = new int[cpuField.columns];
        commandTail = 0;
        commandHead = 0;
        commandCount = 0;
        commandRunning = false;
        command = -1;
        int[] t = {9, 6, 4};
        thinkDelay = t[magicalID_Game.stage] - (magicalID_Game.turn / 2);
    }

    private static boolean enqueue(int action) {
        // When the ring is full the action is dropped and false is returned; callers here ignore
        // that result.
        if (commandCount >= 32) return false;
        ++commandCount;
        commands[commandTail] = action;
        commandTail = commandTail + 1 & 31;
        return true;
    }

    private static int dequeue() {
        // -1 for an empty ring doubles as the "no command" value in processCommand.
        if (commandCount == 0) return -1;
        --commandCount;
        int result = commands[commandHead];
        commandHead = commandHead + 1 & 31;
        return result;
    }

	/** Run the current queued AI command: move the cursor or trigger an action. */
    private static void processCommand() {
        // A column command moves the cursor one column per call; once there, it finishes and
        // recurses to start the next command in the same call. Action commands wait until the
        // field's flags allow them and stay current until then.
        if (!commandRunning) {
            command = dequeue();
            if (command != -1) commandRunning = true;
        }
        if (command >= 0 && command <= 127) {
            int cur = cpuField.cursorColumn;
            if (cur < command) cpuField.moveCursor(cur + 1);
            else if (cur > command) cpuField.moveCursor(cur - 1);
            else {
                commandRunning = false;
                processCommand();
            }
        } else if (command == -2) {
            if ((cpuField.flags & 3) == 0) {
                cpuField.tryGrab();
                commandRunning = false;
            }
        } else if (command == -3) {
            if ((cpuField.flags & 3) == 0) {
                cpuField.tryThrow();
                commandRunning = false;
            }
        } else if (command == -4) {
            if (cpuField.flags == 0) {
                cpuField.addBottomRow();
                commandRunning = false;
            }
        }
    }

	/** AI think cycle: scan grid, decide moves, fill command queue. */
    public static void updateAi() {
        // Plans only once every thinkDelay calls and only when the ring is empty. Nothing is
        // planned while any flag bit in 0x13c is set. A block already held is thrown first.
        if (++thinkTimer < thinkDelay) return;
        thinkTimer = 0;
        if (commandCount == 0) {
            if ((cpuField.flags & 0x13c) != 0) return;
            if (cpuField.heldColor != -1) {
                enqueue(-3);
                processCommand();
                return;
            }
            for (int i = cpuField.columns - 1; i >= 0; --i) {
                emptyRows[i] = countEmptyRows(i);
                // Empty cells are counted from row 11 toward row 0, so r is the row of the highest
                // filled cell. Its value counts as the top only if defs holds -1 there.
                int r = 12 - emptyRows[i] - 1;
                int topCol = (r >= 0 && cpuField.defs[r][i] == -1) ? cpuField.field[r][i] : -1;
                topCell[i] = topCol;
                // Walks on past empty cells, value 14 and cells with a defs entry to reach the
                // first ordinary block.
                for (; r >= 0; --r) {
                    int cv = cpuField.field[r][i];
                    if ((cv != -1) && (cv != 14) && (cpuField.defs[r][i] == -1)) break;
                }
                firstNonStone[i] = r >= 0 ? cpuField.field[r][i] : -1; // 上から見て14以外の最初のブロック
                topRun[i] = 0;
                // topRun counts how many cells of the same value 0..3 stack from the top down, the
                // top included.
                if (topCol >= 0 && topCol <= 3) {
                    ++topRun[i];
                    for (r = 12 - emptyRows[i] - 2; r >= 0; --r)
                        if (cpuField.field[r][i] != topCol) break;
                        else ++topRun[i];
                }
            }
            // Plans are tried in order until one queues commands: a cautious row add, a response
            // to nearly full columns, an attack with a random kind, then a bolder row add.
            if (!tryRandomDrop(false))
                if (!tryThreatResponse())
                    if (!tryRandomKind())
                        if (!tryRandomDrop(true)) {}
        }
        processCommand();

        // An empty ring after this step delays the next decision by six extra calls.
        if (commandCount == 0) thinkTimer = -6;
    }

	/** For columns that are nearly full, try to clear their top blocks. */
    private static boolean tryThreatResponse() {
        // Only columns with fewer than three empty rows are handled. A column topped by 14 over a
        // real block gets matching blocks gathered onto it; otherwise the CPU attacks with the
        // kind of its top block.
        for (int c = cpuField.columns - 1; c >= 0; --c) {
            if (emptyRows[c] >= 3) continue;
            if (topCell[c] == 14 && firstNonStone[c] != -1
                && tryMatchTarget(c, symbolAt(firstNonStone[c]))) return true;
            if (tryAttackKind(symbolAt(topCell[c]))) return true;
        }
        return false;
    }

    private static boolean tryRandomDrop(boolean aggressive) {
        boolean shouldDrop = false;
        int minEmpty = 99;
        // roll is 0..10, since >>> 1 makes the value non-negative.
        int roll = (magicalID_Game.random.nextInt() >>> 1) % 11;
        for (int c = cpuField.columns - 1; c >= 0; --c)
            if (minEmpty > emptyRows[c]) minEmpty = emptyRows[c];

        // minEmpty is the empty-row count of the fullest column. The cautious rule always adds a
        // row at 11 or more and adds one with chance 8/11 at 10, 4/11 at 9 and 2/11 at 8. The bold
        // rule adds one when roll + 1 < minEmpty, for example 4/11 at minEmpty 5.
        if (!aggressive) {
            if (minEmpty >= 11 || (minEmpty >= 10 && roll < 8)
                || (minEmpty >= 9 && roll < 4)
                || (minEmpty >= 8 && roll < 2))
                shouldDrop = true;
        } else if (roll + 1 < minEmpty)
            shouldDrop = true;

        if (shouldDrop) {
            enqueue(-4);
            return true;
        }
        return false;
    }

    private static int countEmptyRows(int col) {
        int count = 0;
        // Assumes 12 rows, with row 11 as the bottom of the empty space; a cell counts as empty
        // only when both field and defs hold -1.
        for (int r = 11; r >= 0
            && cpuField.field[r][col] == -1
            && cpuField.defs[r][col] == -1; --r) ++count;
        return count;
    }

    private static int symbolAt(int cellVal) {
        // Maps a cell value 0..14 to a bitmask through a 15-character table. Any other value,
        // including -1, gives 0, which matches no mask.
        return (cellVal >= 0 && cellVal <= 14) ? "\1\2\4\10\1\2\4\10\20\20\20\20\20\20\40".charAt(cellVal) : 0;
    }

    private static boolean isSafeKind(int cellVal) {
        // Values 0..3, 8 and 14 are grouped together; tryMatchTarget balances picks between this
        // group and the rest.
        return (cellVal >= 0 && cellVal <= 3) || cellVal == 14 || cellVal == 8;
    }

	/**
	 * Queue commands that pick up the top blocks matching bitmask `mask` from the other
	 * columns and then drop them onto column `target`.
	 * The pick-up order starts from the end nearer to the cursor.
	 */
    private static boolean tryMatchTarget(int target, int mask) {
        // Masks with bit 0x20 are refused outright.
        if ((0x20 & mask) != 0) return false;
        int safeCount = 0, riskyCount = 0;
        int[] slots = new int[cpuField.columns];
        int slotCount = 0;
        for (int i = cpuField.columns - 1; i >= 0; --i) {
            if ((symbolAt(topCell[i]) & mask) != 0) {
                if (isSafeKind(topCell[i])) ++safeCount;
                else ++riskyCount;
            }
        }

        // Columns other than target whose top block matches are collected in descending order.
        // Only one group is taken: this group when it has at least as many matching tops as the
        // rest, the other group otherwise. For example, 2 in this group against 3 others picks the
        // 3.
        for (int i = cpuField.columns - 1; i >= 0; --i)
            if (i != target)
                if ((symbolAt(topCell[i]) & mask) != 0 &&
                    ((isSafeKind(topCell[i]) ^ safeCount < riskyCount)))
                    slots[slotCount++] = i;
        if (slotCount > 0) {
            // The pick list is walked from whichever end is closer to the cursor. Each pick queues
            // its column and a grab, and the plan ends by moving to target and throwing.
            boolean approachRight = Math.abs(cpuField.cursorColumn - slots[slotCount - 1])
                < Math.abs(cpuField.cursorColumn - slots[0]);
            if (approachRight) {
                for (int i = slotCount - 1; i >= 0; --i) {
                    enqueue(slots[i]);
                    enqueue(-2);
                }
            } else {
                for (int i = 0; i < slotCount; ++i) {
                    enqueue(slots[i]);
                    enqueue(-2);
                }
            }
            enqueue(target);
            enqueue(-3);
            return true;
        }
        return false;
    }

	/**
	 * Try to attack using `charFlag` (bitmask for a group of chars).
	 * If a column with garbage on top has a matching block below, target it;
	 * otherwise target the matching column with the most empty rows,
	 * preferring blocks that are not safe kinds.
	 */
    private static boolean tryAttackKind(int charFlag) {
        if ((charFlag & 0x20) != 0) return false;
        // A column topped by 14 whose first ordinary block matches wins outright; the scan runs
        // from the rightmost column.
        for (int i = cpuField.columns - 1; i >= 0; --i)
            if ((symbolAt(firstNonStone[i]) & charFlag) != 0
                && topCell[i] == 14)
                return tryMatchTarget(i, charFlag);

        int bestSafe = -1, bestAny = -1;
        int bestSafeH = -1, bestAnyH = -1;
        // Otherwise the target is the matching column with the most empty rows, preferring ones
        // whose block is outside the isSafeKind group. Strict comparisons keep the rightmost
        // column on ties.
        for (int i = cpuField.columns - 1; i >= 0; --i) {
            if ((symbolAt(firstNonStone[i]) & charFlag) != 0) {
				// prefer columns with the most empty rows
                if (!isSafeKind(firstNonStone[i]) && bestSafeH < emptyRows[i]) {
                    bestSafeH = emptyRows[i];
                    bestSafe = i;
                }
                if (bestAnyH < emptyRows[i]) {
                    bestAnyH = emptyRows[i];
                    bestAny = i;
                }
            }
        }
        if (bestSafe >= 0) return tryMatchTarget(bestSafe, charFlag);
        if (bestAny >= 0) return tryMatchTarget(bestAny, charFlag);
        return false;
    }

	/** Pick a random char flag bit and try attacking with it. */
    private static boolean tryRandomKind() {
        // Starting from a random kind, each of the six single-bit flags 1 << (offset % 6) is tried
        // once, in rotation, until an attack is queued.
        int offset = magicalID_Game.random.nextInt() >>> 1;
        for (int i = 5; i >= 0; --i) {
            if (tryAttackKind(1 << offset % 6)) return true;
            ++offset;
        }
        return false;
    }

}
