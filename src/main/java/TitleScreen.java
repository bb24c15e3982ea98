/*
 * Runs four screens of the game (title, options, result and records), each with a load method, a
 * per-frame input handler and a paint method. Each load method builds a fresh 57-entry imageLoaded
 * array flagging the images its paint method uses, hands it to MainCanvas and calls loadImages,
 * then picks a soft key set. Handlers read Engine.keys and switch screens through
 * game.changeState. Run state (score, bonus, turn, pending, level, opponent, stage, subMode,
 * gridHeight) and the high-score table savedData are MainCanvas statics shared with the rest of
 * the game. loadResult must run before handleSelection and paintResult because it sets mode, row
 * and column.
 */
import javax.microedition.lcdui.Graphics;

// ================================================================
// TitleScreen
// ================================================================
public class TitleScreen {
    /**
     * Static, so the latest constructor's canvas is shared by every instance.
     */
    private static MainCanvas game;
    private static boolean paused = false;
    /**
     * Static. Set by advanceLevel once turn passes the last order entry and cleared by enterTitle.
     * It sends the next result confirm to state 40 and adds one to the stored progress in
     * updateSlots and in the extra records row.
     */
    private static boolean levelComplete;
    /**
     * Selected options row: 0 confirm, 1 level, 2 stage, 3 gridHeight. Row 3 exists only in
     * subMode 0.
     */
    private int cursor = 0;
    /**
     * Arrow mask for paintOption. 0 shows both arrows, 1 hides the right arrow (upper bound
     * reached) and 2 hides the left arrow (lower bound reached).
     */
    private int hoverSide = 0;
    /**
     * Yes/no choice of the mode 2 prompt; true is the left (yes) entry.
     */
    private boolean ready = true;
    /**
     * Result screen phase: 0 after a win, 1 after a loss while the message shows, 2 while the save
     * prompt is open.
     */
    private int mode = 0;
    /**
     * True when the current score would enter the table for row and column. Computed once in
     * loadResult without saving.
     */
    private boolean hasEntry = false;
    /**
     * True when records are shown after a game, with the new entry highlighted and only confirm
     * accepted. False when browsing the six tables with left and right.
     */
    boolean menuActive = true;
    /**
     * Slot 0 to 4 where the current score goes in the selected table, or -1 if it does not
     * qualify. Set by updateSlots.
     */
    int slotIndex;
    /**
     * row and column pick one of six tables, base = row * 3 + column. row follows subMode (0 or 1)
     * and column follows stage (0 to 2).
     */
    int row = 0;
    int column = 0;

    TitleScreen(MainCanvas g) {
        game = g;
    }

    public void enterTitle() throws Exception
    {
        //Chargement différé
        boolean[] imageLoaded = new boolean[57];
        // Only images 0 and 18 are flagged, which are the two that paintTitle draws.
        imageLoaded[0]=true;
        imageLoaded[18]=true;
        MainCanvas.imageLoaded = imageLoaded;
        try{
           // Any loading failure is rethrown as GameException with a fixed label, so callers
           // handle a single exception type.
           game.loadImages();
        }catch(Exception e)
        {
           throw new GameException(e,"magicalD_Title.loadImages()");
        }
        
        // A new game clears the totals, sets turn and pending to 0 and shows the first level in
        // the nibbleAt order. playerWon set to true makes the next loadResult use mode 0.
        MainCanvas.score = 0;
        MainCanvas.bonus = 0;
        MainCanvas.turn =0;
        MainCanvas.pending=MainCanvas.turn;
        MainCanvas.queued = 1;
        // The opening opponent is entry 0 of the order. handleOptions may still replace it when it
        // equals the chosen level.
        MainCanvas.opponent = MainCanvas.nibbleAt(0);
        levelComplete = false;
        MainCanvas.playerWon = true;

        AudioManager.play(MainCanvas.sounds[1]);
        AudioManager.stop(null);
        AudioManager.loop(null);
        // Each load picks its own soft key set: 1 title, 2 options, 3 result, 4 save prompt, 5 and
        // 6 records.
        game.showSoftKey(1);
        
    }

    /**
     * Title input, polled each frame. The 0x40 test comes first, so back pressed together with
     * another key never opens the menu.
     */
    public void pollBack() throws Exception {

        // Back stops the sound and clears running unless readValue(0) is 400. Any other key loads
        // the menu and goes straight to state 100.
        if ((Engine.keys & 0x40) != 0)
        {
            AudioManager.stopAll();
            // When readValue(0) returns 400, back only silences audio and the title screen stays.
            if(game.readValue(0)!=400) {
                Engine.running = false;
            }
        } else if(Engine.keys != 0) {
            // Y aller directement
            AudioManager.stopAll();
            game.loadMenu(MainCanvas.menuXml);
            // Skips any intermediate state and goes straight to state 100 once the menu definition
            // is loaded.
            game.changeState(100);
        }
    }

    public void paintTitle(Graphics g, boolean vignette) {
        // The clip is a fixed 180x192 area, independent of Engine.screenWidth. The background is
        // images[18] at the top left, and images[0] is bottom-centred at x 90, y 176.
        g.setClip(0, 0, 180, 192);
        g.drawImage(MainCanvas.images[18], 0, 0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(MainCanvas.images[0],90,176,  Graphics.BOTTOM|Graphics.HCENTER );
    
        // texte clignotant
        if ((Engine.frame & 2) == 0) {

            // Bit 1 of the frame counter gates the prompt, so it shows on frames 0 and 1, hides on
            // 2 and 3, and so on. It sits centred at three quarters of the screen height.
            game.drawOutlinedText(g, MainCanvas.strings[0],
                Engine.screenWidth/2,
                Engine.screenHeight * 3 / 4,
                Graphics.TOP | Graphics.HCENTER,
                0xFFFF66, 0x9A1F1F);

        }
    }

    public void loadOptions() throws Exception {
    	//Chargement différé
        boolean[] imageLoaded = new boolean[57];
        // Entries 39 to 44 are the six level images, indexed as level + 39 with level 0 to 5. All
        // of them are flagged because the level can change on this screen.
        imageLoaded[44]=true;
        imageLoaded[43]=true;
        imageLoaded[42]=true;
        imageLoaded[41]=true;
        imageLoaded[40]=true;
        imageLoaded[39]=true;
        imageLoaded[37]=true;
        imageLoaded[36]=true;
        imageLoaded[35]=true;
        imageLoaded[34]=true;
        imageLoaded[33]=true;
        imageLoaded[32]=true;
        imageLoaded[31]=true;
        imageLoaded[30]=true;
        imageLoaded[29]=true;
        imageLoaded[28]=true;
        imageLoaded[26]=true;
        imageLoaded[14]=true;
        imageLoaded[13]=true;
        imageLoaded[12]=true;
        imageLoaded[11]=true;
        // Entries 45 to 48 are the side, banner and bottom pieces that paintBars draws.
        imageLoaded[48]=true;
        imageLoaded[47]=true;
        imageLoaded[46]=true;
        imageLoaded[45]=true;
        imageLoaded[10]=true;
        imageLoaded[9]=true;
        imageLoaded[8]=true;
        imageLoaded[7]=true;
        imageLoaded[6]=true;
        imageLoaded[5]=true;
        MainCanvas.imageLoaded = imageLoaded;
        try{
           game.loadImages();
        }catch(Exception e)
        {
           throw new GameException(e,"magicalD_Title.loadImages()");
        }
        // The screen reopens on the confirm row, whatever row was selected before.
        cursor = 0;
        game.showSoftKey(2);
    }

    public void handleOptions() throws Exception {
        // lecture du keybuffer
        AudioManager.stop(null);
        AudioManager.loop(MainCanvas.sounds[3]);
        // After switching to state 101, the method does not return, so the cursor switch and the
        // up/down handling below still run on this frame with the same keys.
        if ((Engine.keys & 0x40) != 0) {
            AudioManager.playOnce(MainCanvas.sounds[7]);
            game.loadMenu(MainCanvas.menuXml);
            game.changeState(101);
        }

        switch(cursor) {
            case 0:
                // Confirm accepts either key in mask 0x21. When the entry at turn equals the
                // chosen level, turn moves past it and the next entry is read.
                if((Engine.keys & 0x21) != 0){
                    // board_state is reset before entering play state 2.
                    MagicBoard.board_state = 0;
                    if(MainCanvas.subMode == 0)
                    {
                        if(MainCanvas.nibbleAt(MainCanvas.turn) != MainCanvas.level)
                            MainCanvas.opponent=MainCanvas.nibbleAt(MainCanvas.turn);
                        else MainCanvas.opponent=MainCanvas.nibbleAt(++MainCanvas.turn);
                    }
                    else
                        MainCanvas.opponent=MainCanvas.level;

                AudioManager.playOnce(MainCanvas.sounds[6]);
                game.showSoftKey(0);
                game.changeState(2);
                }
                hoverSide = 0;
                break;
            case 1:
                // Bit 4 raises and bit 2 lowers the level, wrapping over 0 to 5: raising 5 gives
                // 6, which resets to 0, and lowering 0 gives -1, which becomes 5.
                if ((Engine.keys & 4) != 0) {
                    MainCanvas.level++;
                    if(MainCanvas.level>=6)
                        MainCanvas.level = 0;
                    AudioManager.playOnce(MainCanvas.sounds[10]);
                } else if ((Engine.keys & 2) != 0) {
                    MainCanvas.level--;
                    if(MainCanvas.level<0)
                        MainCanvas.level =6-1;
                    AudioManager.playOnce(MainCanvas.sounds[10]);
                }
                hoverSide = 0;
                break;
            case 2:
                hoverSide = 0;
                if ((Engine.keys & 4) != 0) {
                    // Stage clamps to 0 to 2 and plays the sound only when the value really moved.
                    // At 2, raising gives 3, which is set back to 2 without a sound.
                    MainCanvas.stage++;
                    if(MainCanvas.stage > 2)
                        MainCanvas.stage = 2;
                    else AudioManager.playOnce(MainCanvas.sounds[10]);
                } else if ((Engine.keys & 2) != 0) {
                    MainCanvas.stage--;
                    if(MainCanvas.stage<0)
                        MainCanvas.stage = 0;
                    else AudioManager.playOnce(MainCanvas.sounds[10]);
                }
                // masquer la flèche à la borne atteinte
                if(MainCanvas.stage==2) {
                    hoverSide = 1;
                }
                if(MainCanvas.stage==0) {
                    hoverSide = 2;
                }
            break;
            case 3:
                hoverSide = 0;
                // Uses heldKeys rather than keys, so holding a direction changes gridHeight by 10
                // every frame within 100 to 500. For example, 490 raises to 500, and the next
                // frame stops because 500 is not below 500.
                if ((Engine.heldKeys & 2) != 0) {
                    if(MainCanvas.gridHeight >100)
                    {
                        MainCanvas.gridHeight -= 10;
                        AudioManager.playOnce(MainCanvas.sounds[10]);
                    }
                } else if ((Engine.heldKeys & 4) != 0) {
                    if(MainCanvas.gridHeight < 500) {
                        MainCanvas.gridHeight += 10;
                        AudioManager.playOnce(MainCanvas.sounds[10]);
                    }
                }
                if(MainCanvas.gridHeight==100) {
                    hoverSide = 2;
                }
                if(MainCanvas.gridHeight==500) {
                    hoverSide = 1;
                }
                break;
            default:
                break;
        }

        // LECTURE CLAVIER
        int maxCursor = (MainCanvas.subMode == 0) ? 3: 2;
                
        // Up (bit 8) and down (0x10) wrap the cursor over 0 to maxCursor. maxCursor is 3 in
        // subMode 0, where the gridHeight row exists, and 2 otherwise. The move happens after the
        // switch, so this frame's action used the row selected before it.
        if ((Engine.keys & 8) != 0) {
            cursor--;
            if (cursor < 0 )
                cursor = maxCursor;
            AudioManager.playOnce(MainCanvas.sounds[10]);
        } else if ((Engine.keys & 0x10) != 0) {
            cursor++;
            if (cursor > maxCursor)
                cursor = 0;
            AudioManager.playOnce(MainCanvas.sounds[10]);
        }
    }

    public void paintOptions(Graphics g, boolean backbuffer) throws Exception {
        // The background has a 42-pixel top band, and a tiled row is drawn 6 pixels above the
        // bottom, shifted by shiftY.
        paintBars(g, 42, 0x4D4D4D);

        MainCanvas.drawTiledRow(g, Engine.canvasHeight - 6 + MainCanvas.shiftY, 0, 6);
        
        // The chosen level's portrait (level + 39) sits at the bottom right, inset by the width of
        // the right edge piece images[46].
        g.drawImage(MainCanvas.images[MainCanvas.level * 1 + 39], Engine.canvasWidth - MainCanvas.images[46].getWidth(), Engine.canvasHeight - 6 + MainCanvas.shiftY, Graphics.BOTTOM|Graphics.RIGHT);
        int x = Engine.canvasWidth;
        int y = Engine.canvasHeight - 6 + 2;
        g.drawImage(MainCanvas.images[10], x, y + MainCanvas.shiftY, Graphics.BOTTOM|Graphics.RIGHT);
        // images[32] is a vertical strip of six equal cells, and level n uses the cell at y n *
        // height / 6. With a strip height of 60, level 3 uses the 10-pixel cell at y 30. The cell
        // is centred horizontally inside images[10].
        MainCanvas.drawImageClipped(g, MainCanvas.images[32],
                x - (MainCanvas.images[10].getWidth() - MainCanvas.images[32].getWidth())/2 - MainCanvas.images[32].getWidth(),
                y - MainCanvas.images[10].getHeight() + 4 + MainCanvas.shiftY,
                0, MainCanvas.level * MainCanvas.images[32].getHeight() / 6,
                MainCanvas.images[32].getWidth(), MainCanvas.images[32].getHeight() / 6);
        
        // The 132-pixel title is centred. fy picks the 18-pixel cell of images[31] for subMode 0
        // or 1, matching strings[5] or strings[6].
        int x0 = (Engine.canvasWidth - 132)/2;
        int fy = MainCanvas.subMode == 0 ? 0 : 18;

        MainCanvas.drawImageOrText(g, MainCanvas.images[31], MainCanvas.subMode == 0 ? MainCanvas.strings[5] : MainCanvas.strings[6], 0xFF99, x0, 12 + MainCanvas.shiftY/2, 0, fy, 132, 18, Graphics.TOP | Graphics.LEFT);

        // Options
        int x1 = MainCanvas.images[45].getWidth() + MainCanvas.images[11].getWidth()/4;
        // Rows start at y 45, 21 pixels apart. Each label is a 72x18 cell of images[36] at source
        // y 0, 18, 36 and 54.
        int y0 = 45;
        MainCanvas.drawImageOrText(g, MainCanvas.images[36], MainCanvas.strings[7], 0x66FF33, x1, y0, 0, 0, 72, 18, Graphics.TOP | Graphics.LEFT);
        if (cursor == 0)
            paintOption(g, 0, MainCanvas.strings[7], MainCanvas.images[45].getWidth(), y0 + (18 - MainCanvas.images[11].getHeight())/2);

        y0 += 21;
        MainCanvas.drawImageOrText(g, MainCanvas.images[36], MainCanvas.strings[8], 0x66FF33, x1, y0, 0, 18, 72, 18, Graphics.TOP | Graphics.LEFT);

        if (cursor == 1)
            paintOption(g, 1, MainCanvas.strings[8], MainCanvas.images[45].getWidth(), y0 + (18 - MainCanvas.images[6].getHeight())/2);

        y0 += 21;

        // Draws the level's rulePieces as 12x12 tiles from images[5], placed 12 pixels apart. Each
        // value packs the tile column above bit 2 and the row in its low two bits, so 9 gives
        // source x 24, y 12.
        for (int i = 0; i < MainCanvas.rulePieces[MainCanvas.level].length ; i++) {
            MainCanvas.drawImageClipped(g, MainCanvas.images[5], x1 + 12 * i + 24, y0,
                    (MainCanvas.rulePieces[MainCanvas.level][i] >> 2) * 12,
                    (MainCanvas.rulePieces[MainCanvas.level][i] & 3) * 12, 12, 12);
        }

        y0 += 21;
        MainCanvas.drawImageOrText(g, MainCanvas.images[36], MainCanvas.strings[9], 0x66FF33, x1, y0, 0, 36, 72, 18, Graphics.TOP | Graphics.LEFT);

        if (cursor == 2)
            paintOption(g, 2, MainCanvas.strings[9], MainCanvas.images[45].getWidth(), y0 + (18 - MainCanvas.images[6].getHeight())/2);
        
        y0 += 21;

        // The current stage name uses cell 18 * stage of images[29], paired with strings[11 +
        // stage].
        MainCanvas.drawImageOrText(g, MainCanvas.images[29], MainCanvas.strings[11 + MainCanvas.stage], 0xFFFF66, x1, y0, 0, 18 * MainCanvas.stage, 72, 18, Graphics.TOP | Graphics.LEFT);

        // The gridHeight row and its value are drawn only in subMode 0, matching maxCursor 3.
        if(MainCanvas.subMode == 0){
            y0 += 21;
            MainCanvas.drawImageOrText(g, MainCanvas.images[36], MainCanvas.strings[10], 0x66FF33, x1, y0, 0, 54, 72, 18, Graphics.TOP | Graphics.LEFT);

            if (cursor == 3)
                paintOption(g, 3, MainCanvas.strings[10], MainCanvas.images[45].getWidth(), y0 + (18 - MainCanvas.images[6].getHeight())/2);

            y0 += 21;

            MainCanvas.drawNumber(g, MainCanvas.gridHeight, x1 + 36 - 9, y0);
        }
    }

    /**
     * The cursor parameter hides the field of the same name. Row 0 draws the animated cursor
     * images[11]. The other rows draw the left and right arrows. Each animation image holds four
     * frames side by side, and Engine.frame % 4 picks one.
     */
    public void paintOption(Graphics g, int cursor, String text, int x, int y) {
        // w is the label width: 72 when the label image exists, otherwise the font width of the
        // text.
        int w = MainCanvas.images[36] != null ? 72 : g.getFont().stringWidth(text);
        if (cursor == 0) {
            int w0 = MainCanvas.images[11].getWidth() / 4;
            MainCanvas.drawImageClipped(g, MainCanvas.images[11], x, y, w0 * (Engine.frame % 4), 0, MainCanvas.images[11].getWidth() / 4, MainCanvas.images[11].getHeight());
        }
        else {
            // flèches gauche / droite, masquées selon hoverSide
            int w0 = MainCanvas.images[6].getWidth() / 4;
            int w1 = MainCanvas.images[11].getWidth() / 4;
            // border shifts the left arrow so its right edge lines up where a full cursor frame
            // would end, because arrow frames can be narrower than cursor frames.
            int border  = w1 - MainCanvas.images[6].getWidth() / 4;
            if(hoverSide != 2)
                MainCanvas.drawImageClipped(g, MainCanvas.images[6], x + border, y, w0 * (Engine.frame % 4), 0, MainCanvas.images[6].getWidth() / 4, MainCanvas.images[6].getHeight());
            // The right arrow starts after the label width plus one cursor frame. Its source
            // height comes from images[6].
            if(hoverSide != 1)
                MainCanvas.drawImageClipped(g, MainCanvas.images[7], x + w + MainCanvas.images[11].getWidth() / 4, y, w0 * (Engine.frame % 4), 0, MainCanvas.images[7].getWidth() / 4, MainCanvas.images[6].getHeight());

        }
    }

    public void loadResult() throws Exception {
        AudioManager.stopAll();
        //Chargement différé
        boolean[] imageLoaded = new boolean[57];
        int levelImage = MainCanvas.level * 1 + 39;
        // The opponent and level portraits use the same +39 range as the options screen. Both are
        // flagged, and they may be the same entry.
        imageLoaded[MainCanvas.opponent + 39]=true;
        imageLoaded[levelImage]=true;
        imageLoaded[13]=true;
        imageLoaded[12]=true;
        imageLoaded[37]=true;
        imageLoaded[35]=true;
        imageLoaded[34]=true;
        imageLoaded[33]=true;
        imageLoaded[32]=true;
        imageLoaded[30]=true;
        imageLoaded[28]=true;
        imageLoaded[26]=true;
        imageLoaded[10]=true;
        imageLoaded[9]=true;
        imageLoaded[8]=true;


        // playerWon chooses mode 0 or mode 1, and the extra images are flagged only for the chosen
        // mode.
        if (MainCanvas.playerWon) {
            // After a win only the mode 0 header images[24] is added. After a loss the prompt
            // images (33, 34), the cursor 11 and header 25 are added.
            imageLoaded[24] =true;
            mode = 0;
        } else {
            imageLoaded[34] =true;
            imageLoaded[33] =true;
            imageLoaded[11] =true;
            imageLoaded[25] =true;
            mode = 1;
        }

        MainCanvas.imageLoaded = imageLoaded;
        try{
           game.loadImages();
        }catch(Exception e)
        {
           throw new GameException(e,"magicalD_Title.loadImages()");
        }
        // row and column must match the run's subMode and stage before updateSlots, which reads
        // table row * 3 + column.
        row = MainCanvas.subMode;
        column = MainCanvas.stage;

        // This is only a check: hasEntry makes the record label blink in paintResult. The prompt
        // starts on yes.
        hasEntry = updateSlots(false);
        ready = true;
        game.showSoftKey(3);

    }

    public void handleSelection() throws Exception {
        // lecture du clavier
        AudioManager.stop(null);
        AudioManager.loop(MainCanvas.sounds[3]);

        // In mode 2, bit 2 picks yes and bit 4 picks no. The sound plays only when the choice
        // actually changes.
        if(mode == 2)
        {
            if((Engine.keys & 2) != 0) {
                if (!ready) {
                    AudioManager.playOnce(MainCanvas.sounds[10]);
                }
                ready = true;
            }
            if((Engine.keys & 4) != 0 )  {
                if (ready) {
                    AudioManager.playOnce(MainCanvas.sounds[10]);
                }
                ready = false;
            }
        }

        // Confirm depends on mode. Mode 0 advances to the next level. Mode 1 opens the prompt and
        // returns, so no state change happens that frame. Mode 2 saves only on yes, then clears
        // score and bonus and sets queued back to 1.
        if ((Engine.keys & 0x21)!= 0) {

            AudioManager.playOnce(MainCanvas.sounds[6]);
            if (mode == 0) {
                advanceLevel();
            } else if (mode == 1) {
                game.showSoftKey(4);
                mode = 2;
                return;
            } else if ( mode == 2) {
                if(ready) {
                    // sauver le score
                    row = MainCanvas.subMode;
                    column = MainCanvas.stage;
                    // Inserts the run into the table and flushes input.
                    updateSlots(true);
                    MainCanvas.score = 0;
                    MainCanvas.bonus = 0;
                    MainCanvas.queued = 1;
                }
            }
            // Si la partie est terminee
            if ((mode == 0 && levelComplete) ||(mode == 2 && !ready)) {
                // State 40 follows the final win or a declined save. Every other case returns to
                // play state 2. For example, mode 2 with yes saves and goes to state 2.
                game.changeState(40);
            } else {
                game.changeState(2);
            }
        }
    }

    public void paintResult(Graphics g, boolean backbuffer) throws Exception {
        int y;
        int w;

        // The background is images[8] over 180x144, with a grey rectangle used when that image is
        // absent.
        MainCanvas.drawImageOrRect(g, MainCanvas.images[8], 0, 0, 180, 144, 0x808080);

        // w is the centre x of the left column: a quarter of the canvas width, widened to half of
        // images[24] when that is larger. Canvas 176 gives 44, and an image 100 wide raises it to
        // 50.
        w = Engine.canvasWidth / 4;
        // Adapté à la taille d'image minimum
        if (MainCanvas.images[24] != null) {
            if ((MainCanvas.images[24].getWidth() /2) > w) {
                w = MainCanvas.images[24].getWidth() /2;
            }
        }
        y = 12;

        if (mode == 0) {

            // The mode 0 header uses the 15-pixel cell pending * 15 of images[26]. The text is
            // strings[15] plus pending + 1 while pending < 4, else strings[16]. With pending 2,
            // the source y is 30 and the text ends in 3.
            MainCanvas.drawImageOrText(g, MainCanvas.images[26], (MainCanvas.pending  < 4) ? new StringBuffer().append(MainCanvas.strings[15]).append(MainCanvas.pending +1).toString() : MainCanvas.strings[16], 0x33FFFF, w, y, 0, MainCanvas.pending * 75 / 5, 72, 15, Graphics.TOP | Graphics.HCENTER);

            y += 15;
            MainCanvas.drawImageOrText(g, MainCanvas.images[24], MainCanvas.strings[14], 0x33FFFF, w, y, 0, 0, 0, 0, Graphics.TOP | Graphics.HCENTER);

        } else {
            // The other branch adds its 15 pixels here, so both layouts reach the same y below.
            MainCanvas.drawImageOrText(g, MainCanvas.images[25], MainCanvas.strings[17], 0x33FFFF, w, y, 0, 0, 0, 0, Graphics.TOP | Graphics.HCENTER);
            y+= 15;
        }

        y += 18;

        if (MainCanvas.images[30] != null) {
            g.drawImage(MainCanvas.images[35], w - MainCanvas.images[35].getWidth() / 2, y, Graphics.TOP|Graphics.LEFT);
        } else {
            g.setColor(0x66FF33);
            g.drawString(MainCanvas.strings[23], w - MainCanvas.images[35].getWidth() / 2, y, Graphics.TOP|Graphics.LEFT);
        }

        y += 18;
        MainCanvas.drawScore(g, MainCanvas.score, w - MainCanvas.images[12].getWidth() *2 /10, y, true, 10000, false);
        // The bonus line sits one digit image height plus 3 pixels below the score.
        int y2 = y + (MainCanvas.images[12].getHeight()+3);

        MainCanvas.drawImageOrText(g, MainCanvas.images[30], MainCanvas.strings[18], 0x66FF33, w -36, y2, 0, 0, 0, 0, Graphics.TOP|Graphics.LEFT);

        y2 += 18;

        MainCanvas.drawScore(g, MainCanvas.bonus, w - MainCanvas.images[12].getWidth() /10, y2, true, 10, false);

        // clignotement si nouveau record
        if (hasEntry) {
            // The record label blinks on the same frame bit as the title prompt, and only when
            // loadResult found a qualifying slot.
            int y3 = y2 + (MainCanvas.images[12].getHeight() + 3);

            if ((Engine.frame & 2) == 0) {

                MainCanvas.drawImageOrText(g, MainCanvas.images[28], MainCanvas.strings[19], 0xFFFF66, w - 36, y3, 0, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
        }

        int x = Engine.canvasWidth - MainCanvas.images[10].getWidth() / 2 - MainCanvas.images[MainCanvas.level * 1 + 39].getWidth() / 2;
        g.drawImage(MainCanvas.images[MainCanvas.opponent + 39], x, 12, Graphics.TOP|Graphics.LEFT);

        int right = Engine.canvasWidth;
        // y0 is the bottom of the portrait. Below it the screen is filled grey, with a dark line
        // at y0 - 2 and a light line at y0 - 1.
        int y0 = 12 + MainCanvas.images[MainCanvas.level * 1 + 39].getHeight();
        MainCanvas.drawTiledRow(g, Engine.canvasHeight - 27, 0, 27);
        g.setColor(0x848E9C);

        g.fillRect(0, y0, Engine.canvasWidth, Engine.canvasHeight - y0);

        g.setColor(0x323C59);
        g.fillRect(0, y0-2, Engine.canvasWidth, 1);
        g.setColor(0xEEEEFF);
        g.fillRect(0, y0-1, Engine.canvasWidth, 1);

        g.drawImage(MainCanvas.images[10], right, y0, Graphics.BOTTOM|Graphics.RIGHT);

        // cadre central
        int x0 = 8;
        int y1 = y0 + 6;
        int xs = Engine.canvasWidth - 16;
        int ys = Engine.canvasHeight - (y0 + 6);
        g.setColor(0x323C59);
        g.fillRect(x0 - 2, y1, 2, ys);

        g.fillRect(Engine.canvasWidth - x0, y1, 2, ys);

        g.fillRect(x0, y1 - 2, xs, 2);

        g.setColor(0x606B7E);
        g.fillRect(x0, y1, xs, ys);

        // The opponent's name cell comes from the same six-cell strip as on the options screen.
        MainCanvas.drawImageClipped(g, MainCanvas.images[32],
                right - (MainCanvas.images[10].getWidth() - MainCanvas.images[32].getWidth()) / 2 - MainCanvas.images[32].getWidth(),
                y0 - MainCanvas.images[10].getHeight() + 4,
                0, MainCanvas.opponent * MainCanvas.images[32].getHeight() / 6,
                MainCanvas.images[32].getWidth(), MainCanvas.images[32].getHeight() / 6);

        if (mode != 0 && mode != 1) {
            // question oui / non
            MainCanvas.drawImageOrText(g, MainCanvas.images[33], MainCanvas.strings[20], 0xF46300, x0 + xs/2, y1 + 3, 0, 0, 0, 0, Graphics.TOP|Graphics.HCENTER);

            // gap centres the pair: two 48-pixel labels, a 6-pixel space and two cursor frames of
            // width. With xs 160 and images[11] 64 wide, gap = (160 - 134) / 2 = 13.
            int gap = (xs - (MainCanvas.images[11].getWidth()/2 + 96 + 6)) / 2;

            MainCanvas.drawImageOrText(g, MainCanvas.images[34], MainCanvas.strings[21], 0xF46300, x0 + gap + MainCanvas.images[11].getWidth()/4, Engine.canvasHeight - 28, 0, 0, 48, 18, Graphics.TOP|Graphics.LEFT);
            MainCanvas.drawImageOrText(g, MainCanvas.images[34], MainCanvas.strings[22], 0xF46300, x0 + gap + MainCanvas.images[11].getWidth()/2 + 6 + 48, Engine.canvasHeight - 28, 0, 18, 48, 18, Graphics.TOP|Graphics.LEFT);

            // The animated cursor sits left of yes when ready is true, otherwise left of no.
            MainCanvas.drawImageClipped(g, MainCanvas.images[11],
                    ready ? x0 + gap : x0 + gap + 6 + MainCanvas.images[11].getWidth()/4 + 48,
                    Engine.canvasHeight - 28,
                    Engine.frame % 4 * MainCanvas.images[11].getWidth() / 4, 0,
                    MainCanvas.images[11].getWidth()/4, MainCanvas.images[11].getHeight());

        } else {
            // The message for this mode and opponent is split at '@' into paragraphs, and each is
            // wrapped to xs. chunks holds four lines, so the wrapped message must fit four lines
            // in total.
            String msg = MainCanvas.resultStrings[mode][MainCanvas.opponent];

            String chunks[] = new String[4];
            int chunkI = 0;

            String items[] = Engine.split(msg, "@");

            for (int i = 0; i < items.length; i++) {
                String chunkTmp[] = Engine.wrap(items[i], xs);

                for(int j= 0 ;j<chunkTmp.length; j++){
                    chunks[chunkI]=chunkTmp[j];
                    chunkI++;
                }
            }
            g.setColor(0xFFFFFF);
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i] != null) {
                    // Lines are spaced Fonts.lineHeight - 1. Null slots are skipped, so short
                    // messages leave the lower lines empty.
                    g.drawString(chunks[i], x0, y1 + i * (Fonts.lineHeight - 1), Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }

    /**
     * turn indexes the opponent order and pending counts levels won. turn skips the entry equal to
     * the player's level. For example, at turn 2 with nibbleAt(3) equal to level, turn goes to 3,
     * then 4, and in subMode 0 the opponent becomes nibbleAt(4).
     */
    private void advanceLevel() {
        MainCanvas.turn += 1;
        MainCanvas.pending += 1;

        // sauter le niveau en cours de jeu
        if(MainCanvas.turn < 6 && MainCanvas.level == MainCanvas.nibbleAt(MainCanvas.turn)) {
            MainCanvas.turn++;
        }
        // Past the sixth entry, pending is taken back by one to undo the increment above, and
        // levelComplete sends the next confirm to state 40. In subMode 1, opponent is left
        // unchanged.
        if (MainCanvas.turn >= 6) {
            // For example, at turn 5 with pending 4, turn becomes 6 and pending goes to 5 and back
            // to 4.
            MainCanvas.pending--;
            levelComplete = true;
        }
        else if( MainCanvas.subMode==1) return;
	else {
            MainCanvas.opponent = MainCanvas.nibbleAt(MainCanvas.turn);
        }
    }

    public void loadRecords(boolean afterGame) throws Exception {
        // afterGame true saves the run into its table now, so the painted table already holds it.
        // false starts browsing at table 0 (row 0, column 0).
        this.menuActive = afterGame;
        if(menuActive) {
            row = MainCanvas.subMode;
            column = MainCanvas.stage;
            updateSlots(true);
        }
        else row=column=0;
        //Chargement différé
        boolean[] imageLoaded = new boolean[57];
        imageLoaded[37]=true;
        imageLoaded[38]=true;
        imageLoaded[27]=true;
        imageLoaded[35]=true;
        imageLoaded[29]=true;
        imageLoaded[31]=true;
        imageLoaded[32]=true;
        imageLoaded[16]=true;
        imageLoaded[15]=true;
        imageLoaded[14]=true;
        imageLoaded[13]=true;
        imageLoaded[12]=true;
        imageLoaded[48]=true;
        imageLoaded[47]=true;
        imageLoaded[46]=true;
        imageLoaded[45]=true;
        imageLoaded[10]=true;
        imageLoaded[9]=true;
        imageLoaded[8]=true;
        imageLoaded[7]=true;
        imageLoaded[6]=true;
        
        MainCanvas.imageLoaded = imageLoaded;
        try{
           game.loadImages();
        }catch(Exception e)
        {
           throw new GameException(e,"magicalD_Title.loadImages()");
        }
        // Soft key set 6 is used after a game and set 5 while browsing.
        if(menuActive)
          game.showSoftKey(6);
        else
          game.showSoftKey(5);
   }

    // cherche la place du score dans le tableau des records, et l'y insère si save
    private boolean updateSlots(boolean save)
        {
        boolean newHighscore;
        int base,j;
        slotIndex = -1;
        // One of six tables: row 0 or 1 times 3 plus column 0 to 2, so row 1, column 2 gives table
        // 5. savedData[base][field][slot] holds score, bonus, level and progress as fields 0 to 3.
        base = row*3+column;

        // Takes the first slot whose stored value is strictly below score, so a tie keeps the
        // older entry ahead. If no slot qualifies, slotIndex stays -1.
        for (int i=0 ; i < 5; i++) {
            if (MainCanvas.savedData[base][0][i] < MainCanvas.score) {
                slotIndex = i;
                break;
            }
        }

        if (save) {
            if (slotIndex >= 0) {
                // Walks slots 4 down to 0, copying all four fields from slot i - 1 into i while i
                // is above slotIndex, which drops the old slot 4. At slotIndex it writes the run
                // and stops. With slotIndex 2, slot 4 takes slot 3, slot 3 takes slot 2, then slot
                // 2 gets the new values.
                for (int i=4; i >= 0; i--) {
                    if (slotIndex < i) {
                        for (j=0; j <= 3; j++) {
                            MainCanvas.savedData[base][j][i] = MainCanvas.savedData[base][j][i-1];
                        }
                    }
                    if (slotIndex == i) {
                        MainCanvas.savedData[base][0][i] = MainCanvas.score;
                        MainCanvas.savedData[base][1][i] = MainCanvas.bonus;
                        MainCanvas.savedData[base][2][i] = MainCanvas.level;
                        // Progress field: in subMode 0, pending plus one when levelComplete;
                        // otherwise queued - 1.
                        MainCanvas.savedData[base][3][i] = MainCanvas.subMode == 0
                                ? MainCanvas.pending + (levelComplete ?1:0)
                                : MainCanvas.queued -1; 
                        break;
                    }
                }
            }
            // Input is flushed whenever save is requested, even when no slot was taken.
            Engine.flushInput();
        }
        // The result only says whether a slot qualified; it does not depend on save.
        newHighscore = slotIndex >= 0;
        return newHighscore;
    }

    /**
     * While browsing, left and right walk the six tables in the order (0,0), (0,1), (0,2), (1,0),
     * (1,1), (1,2), wrapping at both ends, and back returns to menu state 101. After a game only
     * confirm is read, and it goes to state 1.
     */
    public void handleNavigate() throws Exception {
        AudioManager.stop(null);
        AudioManager.loop(MainCanvas.sounds[3]);

        if (!menuActive) {

            if ((Engine.keys & 2) != 0) {
                column--;
                // débordement - wrap ligne
                if (column < 0) {
                    row--;
                    // débordement - enveloppe au menu
                    if (row < 0) {
                        row = 1;
                        column = 2;
                    }
                    else {
                        column = 2;
                    }
                }
                    AudioManager.playOnce(MainCanvas.sounds[10]);
            }

            if ((Engine.keys & 4) != 0) {
                column++;

                // débordement - wrap ligne
                if (column > 2) {
                    row++;
                        // débordement - enveloppe au menu
                    if (row > 1) {
                        row = 0;
                        column = 0;
                    }
                    else {column = 0;}
                }
                    AudioManager.playOnce(MainCanvas.sounds[10]);
            }

            if ((Engine.keys & 0x40)  != 0){
                AudioManager.playOnce(MainCanvas.sounds[7]);
                game.loadMenu(MainCanvas.menuXml);
                game.changeState(101);
            }
        } else {
            if ((Engine.keys & 0x21) != 0 ) {
                AudioManager.playOnce(MainCanvas.sounds[6]);
                game.changeState(1);
            }
        }
    }

    public void paintRecords(Graphics g, boolean backbuffer) throws Exception {
        int y0, fy, fw;
        paintBars(g, 63, 0x808080);

        fw = Engine.canvasWidth / 2;
        y0 = 12;
        // fy picks the title cell 0 or 18 of images[31] for the shown row.
        fy = row == 0 ? 0 : 18;

        MainCanvas.drawImageOrText(g, MainCanvas.images[31], row==0 ? MainCanvas.strings[5] : MainCanvas.strings[6], 0xFF99, fw, y0+MainCanvas.shiftY/2, 0, fy, 132, 18, Graphics.TOP |Graphics.HCENTER);

        // The animated navigation arrows appear only while browsing, since after a game the table
        // cannot change.
        if (!menuActive) {
         int x0 = MainCanvas.images[45].getWidth() + 2;
         int w = MainCanvas.images[6].getWidth() /4;

          MainCanvas.drawImageClipped(g, MainCanvas.images[6], x0, y0+9+1+MainCanvas.shiftY/2, w * (Engine.frame % 4), 0, MainCanvas.images[6].getWidth() / 4, MainCanvas.images[6].getHeight());

          MainCanvas.drawImageClipped(g, MainCanvas.images[7], Engine.canvasWidth - x0 - w, y0+9+1+MainCanvas.shiftY/2, w * (Engine.frame % 4), 0, MainCanvas.images[7].getWidth() / 4, MainCanvas.images[6].getHeight());

       }
        y0 += 20;

        // column * 54 / 3 is column * 18, so stage 2 uses source y 36.
        fy = column *54/3;

        MainCanvas.drawImageOrText(g, MainCanvas.images[29], MainCanvas.strings[11+column], 0xFFFF66,
                fw, y0+MainCanvas.shiftY/2, 0, fy,
                 72, 18,  Graphics.TOP |Graphics.HCENTER);

        // fw becomes the row height (the height of images[37]). Columns are laid out right to left
        // from x1: progress header, bonus header images[27], then score header images[35].
        fw = MainCanvas.images[37].getHeight();
        int x1 = Engine.canvasWidth - MainCanvas.images[45].getWidth();
        fy = 65;
        g.drawImage(row==0 ? MainCanvas.images[37] : MainCanvas.images[38], x1, fy, Graphics.TOP|Graphics.RIGHT);

        int x2 = x1 - (MainCanvas.images[37].getWidth()+8);
        g.drawImage(MainCanvas.images[27], x2, fy, Graphics.TOP|Graphics.RIGHT);

        int x3 = x2 - (MainCanvas.images[27].getWidth()+4);
        g.drawImage(MainCanvas.images[35], x3, fy, Graphics.TOP|Graphics.RIGHT);

        // une ligne de plus pour le score courant s'il n'entre pas dans les records
        for (int i = 0; i < 5 + (slotIndex < 0 && menuActive ? 1 : 0); i++) {// ligne
            // Rows start one row height plus 2 below y 65. The sixth row, when present, shows the
            // current run's values instead of savedData.
            fy+= fw +2;

            int base = row *3 +column;

            // A negative stored score marks an empty slot, and listing stops at the first one. The
            // i < 5 test keeps the extra row from reading slot 5.
            if ( i < 5 && MainCanvas.savedData[base][0][i] < 0)
                break;
                
            if (menuActive &&
                    slotIndex < 0 && i == 5) {
                // A 2-pixel separator spans between the side pieces above the extra row and pushes
                // that row down by 2.
                g.setColor(0x673017);
                g.fillRect(MainCanvas.images[45].getWidth(), fy,
                        Engine.canvasWidth -(MainCanvas.images[45].getWidth()+MainCanvas.images[46].getWidth()), 2);

                fy +=2;
            }

            // level holds, in turn, the progress, the level, the bonus and the score of the row
            // being drawn.
            int level = (menuActive &&
                    slotIndex < 0 && i == 5)
                        ? MainCanvas.pending + (levelComplete ?1:0)
                        : MainCanvas.savedData[base][3][i];

            // In row 0, progress of 5 or more draws an image instead of a number: images[16] on
            // blink frames for the new entry or the extra row, otherwise images[15]. Lower values
            // show progress + 1.
            if(row==0 && level >= 5)
            {
                if (((Engine.frame &2)==0) &&
                        ((i==slotIndex && menuActive) || i == 5)) {
                    g.drawImage(MainCanvas.images[16],
                        x1 - MainCanvas.images[12].getWidth() *2 /10, fy, Graphics.TOP|Graphics.LEFT);
                } else {
                    g.drawImage(MainCanvas.images[15],
                        x1 - MainCanvas.images[12].getWidth() *2 /10, fy, Graphics.TOP|Graphics.LEFT);
                }
            } else {
                // The boolean argument is false only when bit 1 of Engine.frame is clear and the
                // row is the new entry (after a game) or the extra row, so those rows alternate on
                // screen.
                MainCanvas.drawScore(g, level +1,
                    x1 - MainCanvas.images[12].getWidth() *2 /10, fy,
                    (Engine.frame & 2) != 0 ||
                    (!((i == slotIndex) &&
                      menuActive) && i != 5), 10, false);
            }

            level =( menuActive &&
                    slotIndex < 0 && i == 5)
                    ?   MainCanvas.level
                    :   MainCanvas.savedData[base][2][i];

            MainCanvas.drawImageClipped(g, MainCanvas.images[32],
                    x1 - MainCanvas.images[12].getWidth()/20*5 - MainCanvas.images[32].getWidth(), fy,
                    0, level*MainCanvas.images[32].getHeight()/6,
                    MainCanvas.images[32].getWidth(), MainCanvas.images[32].getHeight()/6);

            level = ( menuActive &&
                      slotIndex < 0 && i == 5)
                                ? MainCanvas.bonus
                                : MainCanvas.savedData[base][1][i];

            MainCanvas.drawScore(g, level,
                    x2 - MainCanvas.images[12].getWidth() *2 /10 - MainCanvas.images[27].getWidth() + MainCanvas.images[12].getWidth() /5,
                    fy,
                    (Engine.frame & 2) != 0 ||
                    (!((i == slotIndex) &&
                      menuActive) && i != 5), 10, false);

            level = ( menuActive &&
                      slotIndex < 0 &&
                      i == 5) ? MainCanvas.score
                              : MainCanvas.savedData[base][0][i];

            MainCanvas.drawScore(g, level,
                    x3 - MainCanvas.images[12].getWidth() *5 /10,
                    fy,
                    (Engine.frame & 2) != 0 ||
                    (!((i == slotIndex) &&
                      menuActive) && i != 5), 10000, false);

            // Rank numbers 1 to 5 appear only for table rows, not for the extra row.
            if(i<5) {
                MainCanvas.drawScore(g, i +1,
                    x3 - MainCanvas.images[35].getWidth() - MainCanvas.images[12].getWidth()/10,
                    fy,
                    (Engine.frame & 2) != 0
                    || !((i == slotIndex) && menuActive)
                    , 1, false);
            }
       }
	// fy moves one row past the list, then is pushed down to at least 174 (192 - 18), so the
	// bottom strip reaches the screen bottom when the list is short.
	fy = fy + (fw + 2);

    if(fy+18<192) {
        fy=192-18;
    }
        MainCanvas.drawTiledRow(g, fy, 6, 24);
}

    /**
     * Fills a grey band of height y1 and draws the background from y1. It stacks eight side pieces
     * down each edge, draws a 9-pixel banner on top and four tiles of images[48] bottom-aligned on
     * y1.
     */
    public void paintBars(Graphics g, int y1, int color) {
    g.setColor(0x666666);
    g.fillRect(0,0, Engine.canvasWidth, y1);

    MainCanvas.drawImageOrRect(g, MainCanvas.images[8], 0, y1, 180, 144, color);
    int i=0;

    for ( i = 0 ; i < 8; i++) {
        g.drawImage(MainCanvas.images[45], 0, 0 +
                        i * MainCanvas.images[45].getHeight(),Graphics.TOP | Graphics.LEFT);
        g.drawImage(MainCanvas.images[46], Engine.canvasWidth,  0+ i *
                MainCanvas.images[46].getHeight(), Graphics.TOP | Graphics.RIGHT);
    }

    // Afficher bannière
    MainCanvas.drawImageOrRect(g, MainCanvas.images[47],  0, 0, 180, 9, 0x848E9C);
    // Without the banner image, a 1-pixel black line at y 8 marks the banner's lower edge.
    if (MainCanvas.images[47] == null) {
        g.setColor(0x000000);
        g.fillRect(0,9-1, 180, 1);
    }
    for ( i = 0 ; i < 4; i++) {
        g.drawImage(MainCanvas.images[48],
                0 + i*MainCanvas.images[48].getWidth(),
                y1,
                Graphics.BOTTOM|Graphics.LEFT);
    }
}
}
