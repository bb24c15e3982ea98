import javax.microedition.lcdui.Graphics;

public class MagicBoard {
    private static MainCanvas magicalID_Game;

    private static boolean bBoardDirty = true;

    public static int board_state;
    public static PlayField[] piled_Field;
    public static int gameState;
    private static boolean bNeedsPaint;
    public static int Board_InitY;
    private static int joy_newHoldTime;
    private static int bounceVelocity;
    public static int bSoundPending;
    private static int bIsPaused;
    private static long boardUpdateTime;
    public static int frameTime;
    private static PlayField cpuField;
    private static int[] border = new int[32];
    private static int borderSize;
    private static int borderTail;
    private static int boolBool;
    private static boolean aiBoolean;
    private static int CPUkeys;
    private static int CPUDelay;
    private static int[] TOP;
    private static int[] NAS;
    private static int[] TOC;
    private static int[] skeys;
    private static int isStutter;
    MagicBoard(MainCanvas s) {
        magicalID_Game = s;
    }
    public void startGame() throws Exception {
        if (board_state != 3) {
            magicalID_Game.animFrame = magicalID_Game.subMode == 0 ? magicalID_Game.nibbleAt(magicalID_Game.turn) : magicalID_Game.level;
            bBoardDirty = true;
            board_state = 0;
            bNeedsPaint = false;
            Board_InitY = 0;
            joy_newHoldTime = 30;
            bounceVelocity = 0;
            bIsPaused = -1098095616 << magicalID_Game.stage * 8 >>> 16;
            magicalID_Game.gridWidth = magicalID_Game.subMode == 0 ? magicalID_Game.gridHeight : 2147483647;
        }
        {
            boolean[] t = new boolean[57];
            if (magicalID_Game.subMode == 0) {
                t[53] = true;
                t[52] = true;
                t[51] = true;
                t[50] = true;
                t[49] = true;
                t[magicalID_Game.animFrame + 39] = true;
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
    public void update() throws Exception {
        bSoundPending = -1;
        switch (gameState) {
            case 0:
                AudioManager.stop(null);
                AudioManager.playBgm(magicalID_Game.sounds[2]);
                piled_Field = new PlayField[2-magicalID_Game.subMode];
                try {
                    piled_Field[0] = new PlayField(this, magicalID_Game.subMode, magicalID_Game.level, 0,magicalID_Game);
                } catch (Exception e) {
                    throw new GameException(e,"magicalID_Game->new magicalD_Field");
                }
                if (magicalID_Game.subMode == 0) {
                    try {
                        piled_Field[1] = new PlayField(this, magicalID_Game.subMode, magicalID_Game.animFrame, 1,magicalID_Game);
                    } catch (Exception e) {
                        throw new GameException(e,"magicalID_Game->new magicalD_Field");
                    }
                    setActiveField(piled_Field[1]);
                }
                gameState = 2;
                break;

            case 2:
                gameState = 3;
                Board_InitY = 0;
                break;

            case 3:
                if (Board_InitY % 3 == 1 && Board_InitY < 12) {
                    piled_Field[0].addBottomRow();
                    if (magicalID_Game.subMode == 0) piled_Field[1].receiveRowsFrom(piled_Field[0]);
                }
                if(Board_InitY==30){
                    Board_InitY = 0;
                    gameState = 4;
                    Engine.flushInput();
                    bNeedsPaint = true;
                    magicalID_Game.showSoftKey(7);
                }
                bBoardDirty = true;
                break;
			//ゲーム中
            case 4:
                {
                    advanceFields();
                }
                break;
            //ゲーム終了
            case 6:
                if (Board_InitY < 12) {
                    for (int i = piled_Field.length - 1; i >= 0; --i) {
                        if(piled_Field[i].gameOver )piled_Field[i].clearRow(Board_InitY);
                        else {
                            piled_Field[i].paintClearing();
                            piled_Field[i].garbageTimer ^= 1;
                        }
                        bBoardDirty = true;
                    }
                    if(Board_InitY==6){
                        AudioManager.stop(null);
                        AudioManager.playBgm(null);

                    }
                    break;
                }

                if (Board_InitY == 12) {
                    AudioManager.loop(magicalID_Game.sounds[piled_Field[0].gameOver ? 5 : 4]);
                    for (int i = piled_Field.length - 1; i >= 0; --i) {
                        piled_Field[i].reset();
                        if(piled_Field[i].gameOver)piled_Field[i].pose = 4;
                        else piled_Field[i].resetAnim();
                    }
                }
                bBoardDirty = true;
                if(Board_InitY==34){
                    Engine.flushInput();
                }

                if (Board_InitY > 42) {
                    if (Board_InitY == 43)magicalID_Game.showSoftKey(3);
                    if((Engine.keys & 33)!=0)gameState=7;
                }
                break;

            case 7:
                if (magicalID_Game.subMode == 0){
                    magicalID_Game.dirty = !piled_Field[0].gameOver;
                    magicalID_Game.changeState(20);
                }else magicalID_Game.changeState(40);
                break;

        }

        if (bBoardDirty) bBoardDirty = false;

        ++Board_InitY;
        long now = System.currentTimeMillis();
        frameTime = (int) (now - boardUpdateTime);
        boardUpdateTime = now;
        if (bSoundPending >= 0){
            AudioManager.playOnce(magicalID_Game.sounds[bSoundPending]);
            bSoundPending = -1;
        }

        if (board_state == 2) board_state = 1;
    }

	/**
	 * 左右のField各フレームの update() を呼ぶ。
	 * 一定時間ごとにせり上がり行を追加する。
	 * プレイヤーのキー入力を処理し、決着したら startRound() へ。
	 */
    private static void advanceFields() {

        for (int i = 0; i < piled_Field.length; ++i) {

            if (Board_InitY - piled_Field[i].lastTick > bIsPaused >> 8) {
                ++piled_Field[i].pendingRows;
                piled_Field[i].lastTick = Board_InitY;
            }
            if (piled_Field[i].pendingRows > 0 && (Board_InitY & 1)==0 && piled_Field[i].flags == 0) {
                if (!piled_Field[i].addBottomRow()) piled_Field[i].gameOver = true;
                --piled_Field[i].pendingRows;
            }

            if (piled_Field[i].gameOver || piled_Field[i].clearedCount >= magicalID_Game.gridWidth) {
                startRound();

                return;
            }
            piled_Field[i].update();
            if (i == 1) {
                updateAi();
                continue;
            }
			// speed up as game progresses
            if (magicalID_Game.subMode != 0) {
                int target = (piled_Field[i].rowsAdded + 3) / 5;
                if (target > 99) target = 99;
                while (magicalID_Game.queued < target) {
                    bIsPaused = bIsPaused * 98 / 100;
                    ++magicalID_Game.queued;
                }
            }
            if (piled_Field[i].inputLock == 0) {
                if (Engine.keys != 0) {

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
                    if ((Engine.keys & 4) != 0)
                        piled_Field[i].moveCursor(piled_Field[i].minoX + 1);
                    if ((Engine.keys & 2) != 0)
                        piled_Field[i].moveCursor(piled_Field[i].minoX - 1);
                    if (piled_Field[i].flags != 1 && piled_Field[i].flags != 2 && (Engine.keys & 1) != 0)
                        bSoundPending = piled_Field[i].tryStartClear() ? 9 : 11;

                    if (((piled_Field[i].flags&1) != 1 || (piled_Field[i].flags&2) != 2) &&(Engine.keys & 8) != 0)
                        bSoundPending = piled_Field[i].tryLockPiece() == 1 ? 10 : 11;
                    if ((Engine.keys & 16) != 0) {
                        if (piled_Field[i].flags == 0) {
                            piled_Field[i].addBottomRow();
                        } else {
                            bSoundPending = 11;
                        }
                    }
                    bBoardDirty = true;
                }
                continue;
            }


            if (piled_Field[i].flags != 0) bBoardDirty = true;

        }

        bBoardDirty = true;
    }

	/** Handle round end: decide win/lose results and award score. */
    private static void startRound() {
        int humindex=0;
        for (int i = piled_Field.length - 1; i >= 0; --i)
            if ( piled_Field[i].clearedCount >= magicalID_Game.gridWidth)humindex=1;

		// determine win/lose for each field
        for (int i = piled_Field.length - 1; i >= 0; --i) {
            if ( piled_Field[i].clearedCount >= magicalID_Game.gridWidth)
                piled_Field[i].selected = 19;
            else if ( piled_Field[i].gameOver ||humindex==1  )
                piled_Field[i].selected = 21;
            else piled_Field[i].selected = 20;
        }
        if (piled_Field.length == 2 && piled_Field[0].selected == piled_Field[1].selected)
            piled_Field[1].selected = piled_Field[0].selected = 22;
        for (int i = piled_Field.length - 1; i >= 0; --i) {
            piled_Field[i].flags = 0;
            piled_Field[i].heldColor = -1;
            piled_Field[i].pose = 5;
            piled_Field[i].chain = 0;
            piled_Field[i].attacked = 0;
            piled_Field[i].specialFlash = false;
            if (piled_Field[i].selected == 19 || piled_Field[i].selected == 20) {
                piled_Field[i].gameOver = false;
                piled_Field[i].collapseBoard();
            } else piled_Field[i].gameOver = true;
        }
        gameState = 6;
        Board_InitY = -1;
        magicalID_Game.showSoftKey(0);


        if (magicalID_Game.subMode == 0 && !piled_Field[0].gameOver) {
            int deltaScore = (piled_Field[1].clearedCount - piled_Field[0].clearedCount) * 2;
            if (deltaScore < 0) deltaScore = 0;
            magicalID_Game.unlocked += deltaScore + 500;
            if (magicalID_Game.unlocked > 99999) magicalID_Game.unlocked = 99999;
        }

       
    }


    public void paint(Graphics g,boolean b) {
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
                if (Board_InitY >= 15) {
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

                if (Board_InitY < 15) break;
                bounceVelocity += 2;
                joy_newHoldTime += bounceVelocity;
                if (joy_newHoldTime >= 120) {
                    joy_newHoldTime = 120;
                    bounceVelocity = -bounceVelocity * 2 / 3;
                }

                {
                    // drop each field's result image and let it bounce
                    for (int i = piled_Field.length - 1; i >= 0; --i) {
                        int imgIdx = piled_Field[i].selected;
                        if (imgIdx >= 0) {
                            int dispX = magicalID_Game.subMode == 0 ? ((i == 0 ? 12 : 96) + 36) : 90;
                            g.drawImage(magicalID_Game.images[imgIdx], dispX, joy_newHoldTime,Graphics.TOP | Graphics.HCENTER);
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
                    g.drawImage(magicalID_Game.images[55], 0, 0 + i * magicalID_Game.images[55].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(magicalID_Game.images[56], 162, 0 + i * magicalID_Game.images[56].getHeight(), Graphics.TOP | Graphics.LEFT);

                }
                magicalID_Game.drawImageOrRect(g, magicalID_Game.images[54], (180 - 144) / 2, 192 - 18, 144, 18, 0x848E9C);
            }



        for (int i = 0; i < piled_Field.length; i++)
            piled_Field[i].paint(g);

    }

    private static void drawHud(Graphics g) {
        int nScore = magicalID_Game.unlocked;

        magicalID_Game.drawScore(g, nScore,
            magicalID_Game.subMode == 0 ? 6 : 33,
            magicalID_Game.subMode == 0 ? 12 : 15, true,
            10000, true);

        if (magicalID_Game.subMode == 0) {
            for (int i = piled_Field.length - 1; i >= 0; --i) {
                if (piled_Field[i].attacked > 0) {
                    int cnt = piled_Field[i].attacked;
                    if (cnt > 10) cnt = 10;
                    int offset = cnt * (20 - cnt) / 6;
                    int baseX = (180 - magicalID_Game.images[51].getWidth() * 2) / 2 + i * offset * 2 - offset;
                    if (piled_Field[i].attacked < 20 || (piled_Field[i].attacked & 1)!=0) {
                        magicalID_Game.drawImageClipped(g, magicalID_Game.images[4],
                            baseX, 138,
                            (piled_Field[i].incoming % 5) * magicalID_Game.images[4].getWidth() / 5,
                            (piled_Field[i].incoming / 5) * magicalID_Game.images[4].getHeight() / 2,
                            magicalID_Game.images[4].getWidth() / 5,
                            magicalID_Game.images[4].getHeight() / 2);
                        g.drawImage(magicalID_Game.images[23], baseX,
                            138 + magicalID_Game.images[4].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    }
                   
                    if (++piled_Field[i].attacked > 30) {
                        piled_Field[i].attacked = 0;
                        piled_Field[i].incoming = 0;
                    }
                }
            }
        } else {


            magicalID_Game.drawImageOrText(g, magicalID_Game.images[38], magicalID_Game.strings[9], 0xEB403D,
                97, 9, 0, 0, 0, 0, 20);
            magicalID_Game.drawScore(g, magicalID_Game.queued, 144, 15, true, 10, false);
        }

        for (int i = piled_Field.length - 1; i >= 0; --i) {
            int px = 22 + i * 84;
            if (piled_Field[i].chain > 0) {
                String txt = String.valueOf(piled_Field[i].chain).concat(magicalID_Game.strings[2]);
                g.setFont(Fonts.metrics);
                Fonts.metrics.stringWidth(txt);
                magicalID_Game.drawShadowText(g, Fonts.metrics, txt, px , 30);
            }

            if (magicalID_Game.subMode == 0) {
                int remaining = magicalID_Game.gridWidth - piled_Field[i].clearedCount;
                if (remaining < 0) remaining = 0;

                magicalID_Game.drawNumber(g, remaining, i == 0 ? 66 : 96, 18);
            }
        }
    }

	/**************************************************************
	 * CPU思考ルーチン
	 **************************************************************/
    public static void setActiveField(PlayField f) {
        cpuField = f;
        TOP = new int[cpuField.columns];
        NAS = new int[cpuField.columns];
        TOC = new int[cpuField.columns];
        skeys = new int[cpuField.columns];
        borderTail = 0;
        boolBool = 0;
        borderSize = 0;
        aiBoolean = false;
        CPUkeys = -1;
        int[] t = {9, 6, 4};
        CPUDelay = t[magicalID_Game.stage] - (magicalID_Game.turn / 2);
    }

    private static boolean enqueue(int action) {
        if (borderSize >= 32) return false;
        ++borderSize;
        border[borderTail] = action;
        borderTail = borderTail + 1 & 31;
        return true;
    }

    private static int dequeue() {
        if (borderSize == 0) return -1;
        --borderSize;
        int result = border[boolBool];
        boolBool = boolBool + 1 & 31;
        return result;
    }

	/** Run the current queued AI command: move the cursor or trigger an action. */
    private static void processCommand() {
        if (!aiBoolean) {
            CPUkeys = dequeue();
            if (CPUkeys != -1) aiBoolean = true;
        }
        if (CPUkeys >= 0 && CPUkeys <= 127) {
            int target = CPUkeys - 0;
            int cur = cpuField.minoX;
            if (cur < target) cpuField.moveCursor(cur + 1);
            else if (cur > target) cpuField.moveCursor(cur - 1);
            else {
                aiBoolean = false;
                processCommand();
            }
        } else if (CPUkeys == -2) {
            if ((cpuField.flags & 3) == 0) {
                cpuField.tryStartClear();
                aiBoolean = false;
            }
        } else if (CPUkeys == -3) {
            if ((cpuField.flags & 3) == 0) {
                cpuField.tryLockPiece();
                aiBoolean = false;
            }
        } else if (CPUkeys == -4) {
            if (cpuField.flags == 0) {
                cpuField.addBottomRow();
                aiBoolean = false;
            }
        }
    }

	/** AI think cycle: scan grid, decide moves, fill command queue. */
    public static void updateAi() {
        if (++isStutter < CPUDelay) return;
        isStutter = 0;
        if (borderSize == 0) {
            if ((cpuField.flags & 0x13c) != 0) return;
            if (cpuField.heldColor != -1) {
                enqueue(-3);
                processCommand();
                return;
            }
            for (int i = cpuField.columns - 1; i >= 0; --i) {
                TOC[i] = countEmptyRows(i);
                int r = 12 - TOC[i] - 1;
                int topCol = (r >= 0 && cpuField.defs[r][i] == -1) ? cpuField.field[r][i] : -1;
                NAS[i] = topCol;
                for (; r >= 0; --r) {
                    int cv = cpuField.field[r][i];
                    if ((cv != -1) && (cv != 14) && (cpuField.defs[r][i] == -1)) break;
                }
                TOP[i] = r >= 0 ? cpuField.field[r][i] : -1; // 上から見て14以外の最初のブロック
                skeys[i] = 0;
                if (topCol >= 0 && topCol <= 3) {
                    ++skeys[i];
                    for (r = 12 - TOC[i] - 2; r >= 0; --r)
                        if (cpuField.field[r][i] != topCol) break;
                        else ++skeys[i];
                }
            }
            if (!tryRandomDrop(false))
                if (!tryThreatResponse())
                    if (!tryRandomKind())
                        if (!tryRandomDrop(true)) {}
        }
        processCommand();

        if (borderSize == 0) isStutter = -6;
    }

	/** For columns that are nearly full, try to clear their top blocks. */
    private static boolean tryThreatResponse() {
        for (int c = cpuField.columns - 1; c >= 0; --c) {
            if (TOC[c] >= 3) continue;
            if (NAS[c] == 14 && TOP[c] != -1
                && tryMatchTarget(c, symbolAt(TOP[c]))) return true;
            if (tryAttackKind(symbolAt(NAS[c]))) return true;
        }
        return false;
    }

    private static boolean tryRandomDrop(boolean aggressive) {
        boolean shouldDrop = false;
        int minEmpty = 99;
        int roll = (magicalID_Game.random.nextInt() >>> 1) % 11;
        for (int c = cpuField.columns - 1; c >= 0; --c)
            if (minEmpty > TOC[c]) minEmpty = TOC[c];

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
        for (int r = 11; r >= 0
            && cpuField.field[r][col] == -1
            && cpuField.defs[r][col] == -1; --r) ++count;
        return count;
    }

    private static int symbolAt(int cellVal) {
        return (cellVal >= 0 && cellVal <= 14) ? "\1\2\4\10\1\2\4\10\20\20\20\20\20\20\40".charAt(cellVal) : 0;
    }

    private static boolean isSafeKind(int cellVal) {
        return (cellVal >= 0 && cellVal <= 3) || cellVal == 14 || cellVal == 8;
    }

	/**
	 * Queue commands that pick up the top blocks matching bitmask `c` from the other
	 * columns and then drop them onto column `targetChar`.
	 * The pick-up order starts from the end nearer to the cursor.
	 */
    private static boolean tryMatchTarget(int targetChar, int c) {
        if ((0x20 & c) != 0) return false;
        int safeCount = 0, riskyCount = 0;
        int[] slots = new int[cpuField.columns];
        int slotCount = 0;
        for (int i = cpuField.columns - 1; i >= 0; --i) {
            if ((symbolAt(NAS[i]) & c) != 0) {
                if (isSafeKind(NAS[i])) ++safeCount;
                else ++riskyCount;
            }
        }

        for (int i = cpuField.columns - 1; i >= 0; --i)
            if (i != targetChar)
                if ((symbolAt(NAS[i]) & c) != 0 &&
                    ((isSafeKind(NAS[i]) ^ safeCount < riskyCount)))
                    slots[slotCount++] = i;
        if (slotCount > 0) {
            boolean approachRight = Math.abs(cpuField.minoX - slots[slotCount - 1])
                < Math.abs(cpuField.minoX - slots[0]);
            if (approachRight) {
                for (int i = slotCount - 1; i >= 0; --i) {
                    enqueue(0 + slots[i]);
                    enqueue(-2);
                }
            } else {
                for (int i = 0; i < slotCount; ++i) {
                    enqueue(0 + slots[i]);
                    enqueue(-2);
                }
            }
            enqueue(0 + targetChar);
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
        for (int i = cpuField.columns - 1; i >= 0; --i)
            if ((symbolAt(TOP[i]) & charFlag) != 0
                && NAS[i] == 14)
                return tryMatchTarget(i, charFlag);

        int bestSafe = -1, bestAny = -1;
        int bestSafeH = -1, bestAnyH = -1;
        for (int i = cpuField.columns - 1; i >= 0; --i) {
            if ((symbolAt(TOP[i]) & charFlag) != 0) {
				// prefer columns with the most empty rows
                if (!isSafeKind(TOP[i]) && bestSafeH < TOC[i]) {
                    bestSafeH = TOC[i];
                    bestSafe = i;
                }
                if (bestAnyH < TOC[i]) {
                    bestAnyH = TOC[i];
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
        int offset = magicalID_Game.random.nextInt() >>> 1;
        for (int i = 5; i >= 0; --i) {
            if (tryAttackKind(1 << offset % 6)) return true;
            ++offset;
        }
        return false;
    }

}
