/*
 * Drives the game on top of Engine: it loads every image, sound, menu, string, soft key and binary
 * table once, then routes each engine callback by mode number to the title scene, the board scene
 * or the built-in menu code. Command -1 runs loadResources and then moves to mode 1. From then on,
 * enterState sets viewport, origin and vertical shift for each mode before calling that scene's
 * own enter method, and handleCommand and paintScene dispatch on the same mode numbers. All state
 * lives in static fields shared with the scenes, including an image cache whose per-index flags
 * decide what loadImages keeps, frees and loads. The remaining static helpers draw outlined text,
 * clipped sprite-sheet cells and digit strings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class MainCanvas extends Engine {
    static TitleScreen mainScene;
    static MagicBoard    secondScene;
    public static Random random;

    static XmlNode menuXml;
    static MenuItem currentItem;

    /**
     * Indices 0-38 are loaded once at startup and kept; indices 39-56 are loaded or freed per menu
     * mode according to imageLoaded, see loadImages.
     */
    public static Image[] images = new Image[57];
    /**
     * Per-index request flags, read by loadImages outside the first load; enterState replaces the
     * whole array rather than editing it.
     */
    public static boolean[] imageLoaded = new boolean[57];
    public static SoundRes[] sounds = new SoundRes[22];
    public static String[] softKeys;
    public static String[] strings;
    public static String[][] resultStrings;
    public static int subMode;
    public static int stage = 1;
    public static int level;
    public static int opponent;
    public static int turn;
    public static int pending;
    public static int queued;
    public static int score;
    public static int bonus;
    public static int bestScore;
    public static int blocksCleared;
    public static boolean playerWon;
    /**
     * Six slots, each with four rows of five ints; clearData, readData and writeData all walk it
     * in the same i, j, k order, so a save stream holds 120 ints.
     */
    public static int[][][] savedData = new int[6][4][5];

    public static int[][] matchTable;
    public static int[][] patterns;
    public static int[][] rulePieces;
    public static int quota = 150;
    public static int gridHeight = 150;
    public static int shiftY = 0;

    static boolean started = false;

    /**
     * Only entries 0 and 1 are read here, as the fill and outline colours of drawShadowText.
     */
    public static final int[] palette = {
        16777215, 0, 16711680, 3174520,
        14729320, 4774112, 14925204, 9415167, 6255018
    };

    // true while the base images are being loaded at startup
    static boolean firstLoad = true;

    /**
     * MainCanvas() constructor.
     */
    MainCanvas(MIDlet midlet) {
        super(midlet);
    }

    /**
     * initScenes() - Create all scenes and initialize the engine.
     */
    void initScenes() throws Exception {
        setFrameRate(66);

        mainScene = new TitleScreen(this);
        secondScene = new MagicBoard(this);
        tick();
    }

    /**
     * handleCommand() - Base class overloaded: handle commands for the current mode.
     */
    void handleCommand(int cmd) throws Exception {
        // Modes map to scenes: 1 title, 2 board, 10 options, 20 result, 30 and 40 records, 100,
        // 101 and 110 menus; -1 is the one-time load step.
        switch (cmd) {
            case -1:
                loadResources();
                changeState(1);                                       // after resources are loaded, switch to mode 1
                break;
            case 1: mainScene.pollBack(); break;
            case 2: secondScene.update(); break;
            case 10: mainScene.handleOptions(); break;
            case 30: // fall through
            case 40: mainScene.handleNavigate(); break;
            case 100: // fall through
            case 110: // fall through
            // The three menu modes share handleResult, which acts on the result code of the
            // current menu item.
            case 101: handleResult(); break;
            case 20: mainScene.handleSelection(); break;
        }
    }

    /**
     * loadResources() - Load images, sounds, menus, strings, soft keys and tables.
     */
    void loadResources() throws Exception {
        int i;

        loadAllImages();
        tick();

        // The sound list file is chosen by SoundRes.isHighRes(); either file needs at least 22
        // children, since the loop reads that many by index.
        XmlNode soundXml = new XmlNode(getClass(),
            SoundRes.isHighRes() ? "resSound.xml" : "resSound2.xml");

        for (i = 0; i < 22; i++) {
            sounds[i] = new SoundRes(soundXml.children[i]);
            tick();
        }
        System.gc();

        menuXml = new XmlNode(getClass(), "menu.xml");
        tick();
        System.gc();

        try {
            XmlNode strXml = new XmlNode(getClass(), "string.xml");
            // strings gets one entry per child, the result child included, so indices follow the
            // order of children in string.xml.
            strings = new String[strXml.children.length];
            for (i = 0; i < strXml.children.length; i++) {
                XmlNode child = strXml.children[i];
                strings[i] = strXml.children[i].attr("string");
                // A result child also fills resultStrings, row 0 with win texts and row 1 with
                // lose texts, one column per grandchild; if there are several result children, the
                // last one replaces the earlier arrays.
                if (child.isTag("result")) {
                    resultStrings = new String[2][child.children.length];
                    for (int j = 0; j < child.children.length; j++) {
                        resultStrings[0][j] = child.children[j].attr("win");
                        resultStrings[1][j] = child.children[j].attr("lose");
                    }
                }
            }
        } catch (Exception ex) {
            throw new GameException(ex, "loadString");
        }
        System.gc();

        try {
            XmlNode softKeyXml = new XmlNode(getClass(), "softKey.xml");
            softKeys = new String[softKeyXml.children.length];
            for (i = 0; i < softKeyXml.children.length; i++) {
                softKeys[i] = softKeyXml.children[i].attr("label");
            }
        } catch (Exception ex) {
            throw new GameException(ex, "loadSoftKey");
        }
        tick();
        System.gc();

        try {
            // Tables are found by index inside resource /b, so the call order doesn't matter, but
            // each call reopens and rescans the file from its start.
            matchTable = loadTable(3);
            patterns = loadTable(0);
            rulePieces = loadTable(1);
        } catch (Exception ex) {
            throw new GameException(ex, "procLoad()");
        }
        tick();

        setBackground(16777215);
        setPalette(6750207, 39423, 13260, 13158, 102, 16776960, 6750003, 3355494);

        // Sound 0 plays while the thread sleeps about two seconds and is stopped before the main
        // loop starts; an interrupted sleep just ends the wait early.
        AudioManager.play(sounds[0]);
        AudioManager.resume();

        try {
            Thread.sleep(2000L);                                  // wait 2 seconds
        } catch (Exception ex) {}

        AudioManager.stop();
        System.gc();

        // random is created only here, so any code that uses it must run after loading has
        // finished.
        random = new Random();
        stage = 1;
        level = 1;
        startLoop();
    }

    /**
     * onCommandCode() - Base class overloaded: special command handling before entering a new state.
     */
    void onCommandCode(int cmd) throws Exception {
        switch (cmd) {
            case 100: // fall through
            case 101:
                // Menu modes 100 and 101 restart the scene before entering; 110 does not.
                restartScene();
                break;
        }
    }

    /**
     * enterState() - Base class overloaded: called when entering a new state.
     */
    void enterState(int mode) throws Exception {
        // Scene size is the default viewport; mode 1 swaps in the view size further down.
        setViewport(sceneWidth, sceneHeight);
        shiftY = 0;

        if (mode == 1 || mode == 2) {
            setOrigin(titleX, titleY);
            // Modes 1 and 2 need 192 pixels above the bottom 18; on a shorter screen shiftY holds
            // the shortfall. Example: screenHeight 180 gives 192 - 162 = 30.
            if (192 > screenHeight - 18) {
                shiftY = 192 - (screenHeight - 18);
            }
        } else {
            setOrigin(originX, originY);
        }

        // The board caps the shift at 9, so in the example mode 2 scrolls by 9 while mode 1 keeps
        // 30.
        if ((mode == 2 || mode == 10) && shiftY > 9) {
            shiftY = 9;
        }

        // The scene is scrolled up by the shift, so its top rows go off screen rather than its
        // bottom rows.
        scrollOffset = -shiftY;

        switch (mode) {
            case 1:
                setViewport(viewWidth, viewHeight);
                mainScene.enterTitle();
                break;
            case 2:
                showSoftKey(0);
                flushFrame();
                // started is set on entering the board and is not cleared anywhere in this class.
                started = true;
                secondScene.startGame();
                break;
            case 10:
                showSoftKey(0);
                flushFrame();
                mainScene.loadOptions();
                break;
            case 20:
                showSoftKey(0);
                flushFrame();
                mainScene.loadResult();
                break;
            case 30:
                showSoftKey(0);
                flushFrame();
                mainScene.loadRecords(false);
                break;
            case 40:
                showSoftKey(0);
                flushFrame();
                mainScene.loadRecords(true);
                break;
            case 100:
            case 110:
            case 101:
                // Mode 101 reopens the menu at the node of the item last chosen in handleResult;
                // 100 and 110 open at the menu root.
                if (mode == 101) {
                    setMenu(menuXml, currentItem.node);
                } else {
                    setMenu(menuXml);
                }
                showSoftKey(0);
                flushFrame();
                // A fresh flag array requests only images 5, 11 and 17, which paintArrows,
                // paintItem and paintBackground draw; since nothing from 39 up is flagged,
                // loadImages frees all of those.
                boolean[] il = new boolean[57];
                il[11] = true;
                il[5] = true;
                il[17] = true;
                imageLoaded = il;
                try {
                    loadImages();
                } catch (Exception ex) {
                    throw new GameException(ex, "onOpenMode.loadImages()");
                }
                // The origin is set again after loading, so menus always use the general origin
                // whatever the shift branch above chose.
                setOrigin(originX, originY);
                resetScene();
                break;
        }
        refresh();
    }

    /**
     * clearData() - Reset save data to default values.
     */
    void clearData() {
        // Row 0 of each slot starts at -1 and rows 1 to 3 start at 0.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 5; k++) {
                    if (j == 0) {
                        savedData[i][j][k] = -1;
                    } else {
                        savedData[i][j][k] = 0;
                    }
                }
            }
        }
    }

    /**
     * readData() - Read save data from a DataInputStream.
     */
    void readData(DataInputStream dis) {
        // A read error ends the loops silently; entries not yet reached keep their previous
        // values, so calling clearData first gives defaults for the rest of a short stream.
        try {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 5; k++) {
                        savedData[i][j][k] = dis.readInt();
                    }
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * writeData() - Write save data to a DataOutputStream.
     */
    void writeData(DataOutputStream dos) {
        // Write errors are ignored the same way, which can leave a partial stream.
        try {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 5; k++) {
                        dos.writeInt(savedData[i][j][k]);
                    }
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * applyItemFlags() - Apply per-mode item disabling based on item class flags.
     */
    void applyItemFlags(MenuItem item) throws Exception {
        // Items whose class has bit 0x20000000 get disabled = 2 in title, options, records and
        // menus 100 and 101; bit 0x10000000 does the same on the board and in menu 110. Modes 20
        // and 40 leave items unchanged. The value 2 stays distinct from the 1 set by the disable
        // attribute in MenuItem.
        switch (mode) {
            case 1:
            case 10:
            case 30:
            case 100:
            case 101:
                if ((item.styleClass & 0x20000000) != 0) {
                    item.disabled = 2;
                }
                break;
            case 2:
            case 110:
                if ((item.styleClass & 0x10000000) != 0) {
                    item.disabled = 2;
                }
                break;
        }
    }

    /**
     * handleResult() - Handle menu navigation results: play sounds and switch to next mode.
     */
    void handleResult() throws Exception {
        // Any looping sound is cleared and sound 3 is set as background before the result is
        // examined.
        AudioManager.loop(null);
        AudioManager.playBgm(sounds[3]);

        int result = currentResult();
        // Feedback sound by result: 0 and 1 (close, back) play sound 7; 2, 100 and 300 (plain
        // item, submenu, text) play sound 6; the 110/111, 210/211 and 310/311 pairs play sound 10.
        switch (result) {
            case 0: // fall through
            case 1:
                AudioManager.playOnce(sounds[7]);
                break;
            case 2: // fall through
            case 100: // fall through
            case 300:
                AudioManager.playOnce(sounds[6]);
                break;
            case 110: // fall through
            case 111: // fall through
            case 210: // fall through
            case 211: // fall through
            case 310: // fall through
            case 311:
                AudioManager.playOnce(sounds[10]);
                break;
        }

        // Closing from menu 101 always returns to the title; other menus go on to nextMode.
        if (result == 0) {
            if (mode == 101) {
                changeState(1);
            } else {
                changeState(nextMode);
            }
            return;
        }

        switch (result) {
            case 401:
                AudioManager.loop(null);
                AudioManager.playBgm(null);
                // 401 ends the main loop by clearing running; 402 also wipes the save data before
                // going back to the title.
                running = false;
                break;
            case 402:
                clearData();
                AudioManager.stop();
                AudioManager.loop(null);
                AudioManager.playBgm(null);
                clearScene();
                changeState(1);
                break;
            case 403:
                // 403 returns to the previous state with the default font and the root menu
                // reloaded.
                popState();
                AudioManager.stop();
                Fonts.setFont(Fonts.DEFAULT);
                clearScene();
                setMenu(menuXml);
                break;
            case 404:
                AudioManager.loop(null);
                AudioManager.playBgm(null);
                changeState(1);
                break;
        }

        // Result 2 is a plain item. Its elemId bits choose where to go: 256 opens options with
        // subMode 0, 512 opens options with subMode 1, and 1024 opens records mode 30.
        if (result == 2) {
            currentItem = menuItems[selectedIndex];

            // The bits are tested in turn, so an item with several bits set runs several changeState
            // calls, and the last one applies.
            if ((currentItem.elemId & 256) != 0) {
                subMode = 0;
                changeState(10);
            }

            if ((currentItem.elemId & 512) != 0) {
                subMode = 1;
                changeState(10);
            }

            if ((currentItem.elemId & 1024) != 0) {
                changeState(30);
            }
        }
    }

    /**
     * paintBackground() - Paint the solid black background and the bottom-right corner image.
     */
    void paintBackground(Graphics g, int barX, int barY, int flags) throws Exception {
        g.setColor(0);
        // The fill ends at bottomY, and the corner image is aligned to that same edge.
        g.fillRect(0, 0, screenWidth, bottomY);
        // The image's bottom-right corner sits at the screen corner.
        g.drawImage(images[17], screenWidth, bottomY, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * paintMenu() - Paint the top menu title row.
     */
    void paintMenu(Graphics g, String[] title, int flags, int posX, int posY) throws Exception {
        // Bar fill, then two 1-pixel lines of different colours on the bar's last two rows, then
        // the title.
        g.setColor(22178);
        g.fillRect(0, 0, screenWidth, barHeight);

        g.setColor(16705598);
        g.fillRect(0, barHeight - 2, screenWidth, 1);
        g.setColor(8282887);
        g.fillRect(0, barHeight - 1, screenWidth, 1);

        // Title lines are drawn 2 pixels in from posX and posY, each one font line below the
        // previous one.
        for (int i = 0; i < title.length; i++) {
            drawOutlinedText(g, title[i], posX + 2, posY + 2,
                Graphics.LEFT | Graphics.TOP, 12907512, 3342416);
            posY += Fonts.lineHeight;
        }
    }

    /**
     * paintItem() - Paint a single menu item.
     */
    void paintItem(Graphics g, MenuItem item, int posX, int posY, boolean scrolling) throws Exception {
        // Type 9 is a horizontal rule: its title text is followed by a 1-pixel line, and it has no
        // cursor or value.
        if (item.type == 9) {
            int textWidth = 0;
            g.setColor(22178);

            for (int i = 0; i < item.titleParts.length; i++) {
                int yOffset = i * Fonts.lineHeight;
                g.drawString(item.titleParts[i], posX + 2, posY + yOffset,
                    Graphics.TOP | Graphics.LEFT);
                // textWidth ends as the width of the widest title line, so the rule starts after
                // the longest part.
                if (textWidth < Fonts.metrics.stringWidth(item.titleParts[i])) {
                    textWidth = Fonts.metrics.stringWidth(item.titleParts[i]);
                }
            }

            // The rule starts 4 pixels past the text and ends 4 pixels short of rightX, at half
            // the item's height. Example: posY 40, rowCount 2, lineHeight 12 gives y 52.
            g.fillRect(posX + textWidth + 4,
                posY + item.rowCount * Fonts.lineHeight / 2,
                rightX - (textWidth + 4) - 4, 1);
            return;
        }

        // Image 11 is a strip of four cursor frames. Frame tickCount % 4 is shown by clipping a
        // one-frame window at x 4 and shifting the strip left. Example: a 48-pixel strip on frame
        // 2 is drawn at x -20, so its pixels 24-35 appear at x 4-15.
        if (scrolling) {
            int frame = tickCount % 4;
            clipRect(g, 4,
                posY + Fonts.lineHeight / 2 - images[11].getHeight() / 2,
                images[11].getWidth() / 4, images[11].getHeight());
            g.drawImage(images[11],
                4 - frame * images[11].getWidth() / 4,
                posY + Fonts.lineHeight / 2,
                Graphics.VCENTER | Graphics.LEFT);
            resetClip(g);
            g.setColor(16777062);
        } else {
            g.setColor(10066380);
        }

        // Only disabled == 1 greys the text, and it overrides both the selected and the normal
        // colour.
        if (item.disabled == 1) {
            g.setColor(6710886);
        }

        for (int i = 0; i < item.titleParts.length; i++) {
            int yOffset = i * Fonts.lineHeight;
            // Text starts after one cursor frame width, so it lines up whether or not the cursor
            // is shown.
            g.drawString(item.titleParts[i], posX + 4 + images[11].getWidth() / 4, posY + yOffset,
                Graphics.TOP | Graphics.LEFT);
        }

        // The value is drawn on the item's last row, the extra row that computeRows adds for
        // slider and switch types.
        drawItem(g, item, valueX - 2,
            posY + (item.rowCount - 1) * Fonts.lineHeight, scrolling);
    }

    /**
     * paintArrows() - Paint a row of 12px tiles from image 5 using the given layout.
     */
    void paintArrows(Graphics g, int direction, int posX, int posY) throws Exception {
        // Each row lists (column, row) pairs of 12-pixel cells in image 5. direction picks the
        // row, and the pairs are drawn side by side 12 pixels apart, so directions 0 and 1 draw
        // four cells and 2 to 4 draw one.
        int[][] arrowLayout = {{1,0, 1,1, 1,2, 1,3}, {3,0, 3,1, 2,2, 2,3}, {2,0}, {3,2}, {2,1}};

        int clipY = g.getClipY();
        int clipH = g.getClipHeight();

        for (int i = 0; i < arrowLayout[direction].length; i += 2) {
            // Cell height shrinks so the cell stops at the bottom of the current clip. Example:
            // posY 100 with clip bottom 106 gives height 6.
            drawImageClipped(g, images[5], posX + 12 * i / 2, posY,
                arrowLayout[direction][i] * 12,
                arrowLayout[direction][i + 1] * 12, 12,
                posY + 12 > clipY + clipH ? 12 - (posY + 12 - (clipY + clipH)) : 12);
        }
    }

    /**
     * paintScene() - Dispatch paint to the active scene based on mode.
     */
    public void paintScene(Graphics g, int mode, boolean flags) throws Exception {
        // Each mode paints through the same scene that handles its commands; menu modes draw the
        // engine stage at origin 0,0.
        switch (mode) {
            case 1:
                mainScene.paintTitle(g, flags);
                break;
            case 2:
                secondScene.paint(g, flags);
                break;
            case 20:
                mainScene.paintResult(g, flags);
                break;
            case 30: // fall through
            case 40:
                mainScene.paintRecords(g, flags);
                break;
            case 10:
                mainScene.paintOptions(g, flags);
                break;
            case 100: // fall through
            case 101: // fall through
            case 110:
                paintStage(g, 0, 0);
                break;
        }
    }

    /**
     * drawOutlinedText() - Draw text with a contrasting outline.
     */
    void drawOutlinedText(Graphics g, String str, int posX, int posY,
                                 int anchor, int fillColor, int outlineColor) {
        // The outline is the text drawn one pixel off in four directions first, so the fill drawn
        // last sits on top.
        g.setColor(outlineColor);
        g.drawString(str, posX - 1, posY, anchor);
        g.drawString(str, posX + 1, posY, anchor);
        g.drawString(str, posX, posY - 1, anchor);
        g.drawString(str, posX, posY + 1, anchor);
        g.setColor(fillColor);
        g.drawString(str, posX, posY, anchor);
    }

    /**
     * loadTable() - Load an array of values from the binary resource file 'b'.
     */
    public int[][] loadTable(int tableIndex) throws Exception {
        // Layout of /b: an unsigned short table count, one unsigned short byte size per table,
        // then the tables one after another.
        try {
            DataInputStream dis = new DataInputStream(
                getClass().getResourceAsStream("/b"));

            int groupCount = dis.readUnsignedShort();

            if (tableIndex >= groupCount) throw new Exception();

            int offset = 0;
            for (int i = 0; i < tableIndex; i++) {
                offset += dis.readUnsignedShort();
            }
            // The stream now sits just after the size entries read so far. Skipping the remaining
            // size entries plus the sizes of the earlier tables lands on table tableIndex.
            // Example: 4 tables, index 1, table 0 of 30 bytes gives skip 30 + 3 * 2 = 36.
            dis.skip(offset + (groupCount - tableIndex) * 2);

            int count = dis.readUnsignedByte();
            int[][] arrays = new int[count][];

            for (int i = 0; i < count; i++) {
                int rowLen = dis.readUnsignedByte();
                // The length byte's low 7 bits give the row length, so a row holds at most 127
                // values; for example 0x83 means three shorts.
                arrays[i] = new int[rowLen & 0x7F];

                // high bit set: row holds shorts, otherwise bytes
                if (rowLen > 127) {
                    int len = rowLen & 0x7F;
                    for (int j = 0; j < len; j++) {
                        arrays[i][j] = dis.readShort();
                    }
                } else {
                    // Both byte and short values are read signed, so stored values can be
                    // negative.
                    for (int j = 0; j < rowLen; j++) {
                        arrays[i][j] = dis.readByte();
                    }
                }
            }

            dis.close();
            dis = null;
            return arrays;

        } catch (Exception ex) {
            // Any failure, including a missing resource or a short file, comes out as a
            // GameException.
            throw new GameException(ex, "magicalID_System.loadArrayVal(int)");
        }
    }

    /**
     * showSoftKey() - Display the soft key label at the given index.
     */
    public void showSoftKey(int index) {
        // Needs softKeys from loadResources; indices follow the order of children in softKey.xml.
        showText(softKeys[index]);
    }

    /**
     * loadAllImages() - Load the base images (indices below 39).
     */
    public void loadAllImages() throws Exception {
        // firstLoad stays true only during this call, which makes loadImages load indices 0-38 and
        // call tick after each one.
        firstLoad = true;
        loadImages();
        firstLoad = false;
    }

    /**
     * loadImages() - Load images for scenes that need them.
     */
    public void loadImages() throws Exception {
        // Outside the first load, images from 39 up without a flag are dropped first, so memory is
        // freed before new images are created.
        if (!firstLoad) {
            for (int i = 39; i < 57; i++) {
                if (!imageLoaded[i]) {
                    images[i] = null;
                    System.gc();
                }
            }
        }

        for (int i = 0; i < 57; i++) {
            // At startup the request is i < 39; afterwards it is the flag. Images already present
            // are never reloaded.
            if ((!firstLoad ? imageLoaded[i] : (i < 39)) && images[i] == null) {
                String fileName = "/p" + i;
                try {
                    // A failed load leaves the entry null, so a later call with the same request
                    // tries again.
                    images[i] = Image.createImage(fileName);
                } catch (Exception ex) {}
                if (firstLoad) {
                    tick();
                }
            }
        }
    }

    /**
     * drawShadowTextPlain() - Draw text anchored at its top-left corner.
     */
    public static void drawShadowTextPlain(Graphics g, Font f, String str, int posX, int posY) {
        // Anchored top-left; colour and font come from whatever is already set on g.
        g.drawString(str, posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * drawShadowText() - Draw text with a 1px outline.
     */
    public static void drawShadowText(Graphics g, Font f, String str, int posX, int posY) {
        // Same four-offset outline as drawOutlinedText, with palette 1 as the outline and palette
        // 0 as the fill.
        g.setColor(palette[1]);
        drawShadowTextPlain(g, f, str, posX + 1, posY);
        drawShadowTextPlain(g, f, str, posX - 1, posY);
        drawShadowTextPlain(g, f, str, posX, posY + 1);
        drawShadowTextPlain(g, f, str, posX, posY - 1);
        g.setColor(palette[0]);
        drawShadowTextPlain(g, f, str, posX, posY);
    }

    /**
     * drawImageClipped() - Draw an image clipped to a sub-region.
     */
    public static void drawImageClipped(Graphics g, Image img,
                                               int destX, int destY,
                                               int srcX, int srcY,
                                               int regionW, int regionH) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // The new clip replaces the caller's clip rather than intersecting it, and the saved clip
        // is restored afterwards. The image is offset so that its point srcX,srcY lands on
        // destX,destY.
        g.setClip(destX, destY, regionW, regionH);
        g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * drawImageOrRect() - Draw an image if available, otherwise fill a rectangle.
     */
    public static void drawImageOrRect(Graphics g, Image img,
                                              int posX, int posY,
                                              int w, int h, int fallbackColor) {
        if (img != null) {
            g.drawImage(img, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(fallbackColor);
            g.fillRect(posX, posY, w, h);
        }
    }

    /**
     * drawImageOrText() - Draw an image if available, otherwise draw text.
     */
    public static void drawImageOrText(Graphics g, Image img, String str, int color,
                                              int posX, int posY, int srcX, int srcY, int w, int h,
                                              int anchor) {
        if (img != null) {
            if (w <= 0 || h <= 0) {
                // With no positive cell size, the whole image is drawn using the caller's anchor.
                g.drawImage(img, posX, posY, anchor);
            } else {
                int rw = w;
                int rh = h;
                // Bit 1 is Graphics.HCENTER; because drawImageClipped always draws top-left,
                // centring is done by moving posX left by half the width.
                if ((anchor & 1) > 0) {
                    posX -= w / 2;
                }
                drawImageClipped(g, img, posX, posY, srcX, srcY, rw, rh);
            }
        } else {
            g.setColor(color);
            g.drawString(str, posX, posY, anchor);
        }
    }

    /**
     * drawTiledRow() - Draw a single row of tiled sprites (4 tiles).
     */
    public static void drawTiledRow(Graphics g, int destY, int clampTop, int clampBottom) {
        // The clip is a band of height clampBottom - clampTop at destY. Image 9 is drawn shifted
        // up by clampTop, so the band shows the image rows from clampTop to clampBottom.
        g.setClip(0, destY, 176, clampBottom - clampTop);

        for (int i = 0; i < 4; i++) {
            g.drawImage(images[9], 0 + i * images[9].getWidth(),
                destY - clampTop, Graphics.TOP | Graphics.LEFT);
        }

        // Resets to the full 176x192 area, not to the caller's previous clip.
        g.setClip(0, 0, 176, 192);
    }

    /**
     * drawNumber() - Draw a right-aligned number of up to three digits using the sprite sheet.
     */
    public static void drawNumber(Graphics g, int number, int posX, int posY) {
        boolean drawn = false;
        // Leading zeros are skipped, but posX still advances, so the number stays right-aligned in
        // three cells. Example: 7 leaves cells 1 and 2 empty and draws 7 in cell 3; 0 still draws
        // one 0, because divisor 1 always draws.
        for (int divisor = 100; divisor != 0; divisor /= 10) {
            int digit = number / divisor;
            if (digit != 0 || drawn || divisor == 1) {
                drawn = true;
                drawImageClipped(g, images[14], posX, posY,
                    images[14].getWidth() / 10 * digit, 0,
                    images[14].getWidth() / 10, images[14].getHeight());
            }
            number %= divisor;
            posX += images[14].getWidth() / 10;
        }
    }

    /**
     * drawScore() - Draw a score number using digit sprites.
     */
    public static void drawScore(Graphics g, int number, int posX, int posY, boolean fixedDivisor, int startDivisor, boolean trailingBlank) {
        boolean drawn = false;
        // Unlike drawNumber, every digit from startDivisor down is drawn, leading zeros included.
        // fixedDivisor picks image 12 rather than image 13 as the digit strip.
        for (int divisor = startDivisor; divisor != 0; divisor /= 10) {
            int digit = number / divisor;
            int spriteIdx;
            if (fixedDivisor) {
                spriteIdx = 12;
                drawImageClipped(g, images[spriteIdx], posX, posY,
                    images[spriteIdx].getWidth() / 10 * digit, 0,
                    images[spriteIdx].getWidth() / 10, images[spriteIdx].getHeight());
            } else {
                spriteIdx = 13;
                drawImageClipped(g, images[spriteIdx], posX, posY,
                    images[spriteIdx].getWidth() / 10 * digit, 0,
                    images[spriteIdx].getWidth() / 10, images[spriteIdx].getHeight());
            }
            number %= divisor;
            posX += images[12].getWidth() / 10;
        }

        if (trailingBlank) {
            drawImageClipped(g, images[12], posX, posY,
                images[12].getWidth() / 10 * 10, 0,
                images[12].getWidth() / 10, images[12].getHeight());
        }
    }

    /**
     * isClipSupported() - Always reports clipping as supported.
     */
    public static boolean isClipSupported(Graphics g) {
        return true;
    }

    /**
     * nibbleAt() - Extract a 4-bit value from the constant 4345905 at the given position.
     */
    public static int nibbleAt(int index) {
        // Shifting right by index * 4 and masking selects 4-bit group index, counted from the
        // least significant end; indices 0 to 7 cover the whole int.
        return 4345905 >> index * 4 & 0xF;
    }
}
