import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The base of the game canvas: the frame loop, the keys, the states, the screen layout, the menu
 * screen built from menu.xml and the save data kept in a record store.
 */
abstract class Engine extends Canvas implements Runnable {
    /**
     * Keys pressed since the last frame, and keys held (a held key repeats after five frames):
     * 1 select, 2 left, 4 right, 8 up, 16 down, 32 left soft key, 64 right soft key.
     */
    static int keys;
    static int heldKeys;
    // frame counts loop frames, tickCount painted frames.
    static int frame;
    static int tickCount;
    /**
     * Cleared to end the loop; the save data is then written and the MIDlet leaves.
     */
    static boolean running;
    static int screenWidth;
    static int screenHeight;
    static int canvasWidth;
    static int canvasHeight;

    MIDlet midlet;
    int mode;
    int nextMode;
    int bottomY;
    int scrollOffset;
    // The areas enterState picks from: the scenes' area (sceneWidth x sceneHeight), the title's
    // area, the origin of the 180 px wide title and game, and the origin of the other screens.
    int sceneWidth;
    int sceneHeight;
    int viewWidth;
    int viewHeight;
    int titleX;
    int titleY;
    int originX;
    int originY;

    MenuItem[] menuItems;
    int selectedIndex;
    // The menu screen's title bar height, the right edge of its list and the x of value lines.
    int barHeight;
    int rightX;
    int valueX;

    private static final Object LOCK = new Object();
    private static int pressed;
    private static int held;
    private static int holdFrames;

    private int frameTime = 66;
    private long frameStart;
    private boolean loading = true;
    private int loaded;
    private boolean full = true;
    private boolean entering;
    private int offsetX;
    private int offsetY;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private String label;
    private int background;
    // 0 soft-key label, 1 loading bar, 2 its frame, 3 soft-key strip, 4 text page, 5 its frame,
    // 6 its text, 7 the strip's top rule
    private int[] colors = {0xFFFFFF, 0xFFFFFF, 0x808080, 0, 0, 0x808080, 0xFFFFFF, 0x808080};

    private XmlNode menuNode;
    private int topIndex;
    String[] textLines;
    int textTop;
    private int textRows = 1;
    /**
     * The values of the menu's slider and switch items, by item id.
     */
    private int[] values = new int[8];

    /**
     * Engine() constructor.
     */
    Engine(MIDlet midlet) {
        this.midlet = midlet;
        running = true;
        MenuItem.setHost(this);
        setFullScreenMode(true);
        layout();
    }

    abstract void initScenes() throws Exception;

    abstract void handleCommand(int cmd) throws Exception;

    abstract void onCommandCode(int cmd) throws Exception;

    abstract void enterState(int mode) throws Exception;

    abstract void clearData();

    abstract void readData(DataInputStream dis);

    abstract void writeData(DataOutputStream dos);

    abstract void applyItemFlags(MenuItem item) throws Exception;

    public abstract void paintScene(Graphics g, int mode, boolean full) throws Exception;

    abstract void paintBackground(Graphics g, int x, int y, int flags) throws Exception;

    abstract void paintMenu(Graphics g, String[] title, int flags, int x, int y) throws Exception;

    abstract void paintItem(Graphics g, MenuItem item, int x, int y, boolean selected) throws Exception;

    abstract void paintArrows(Graphics g, int direction, int x, int y) throws Exception;

    /**
     * layout() - Work out the screen areas from the canvas size; the 18 px at the bottom hold the
     * soft-key strip, and the layouts are 176 (title and game 180) by 192 px.
     */
    private void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        bottomY = screenHeight - 18;
        sceneWidth = Math.min(screenWidth, 176);
        sceneHeight = Math.min(bottomY, 192);
        viewWidth = screenWidth;
        viewHeight = bottomY;
        titleX = (screenWidth - 180) / 2;
        titleY = Math.max(0, (bottomY - 192) / 2);
        originX = (screenWidth - sceneWidth) / 2;
        originY = 0;
        rightX = sceneWidth;
        valueX = sceneWidth / 6;
    }

    /**
     * sizeChanged() - Lay the screen out again for the new size.
     */
    protected void sizeChanged(int w, int h) {
        layout();
        refresh();
    }

    /**
     * run() - Read the save data, load, then run handleCommand(mode) once a frame until running
     * is cleared; then write the save data and leave.
     */
    public void run() {
        try {
            loadData();
            initScenes();
            handleCommand(-1);
            while (running) {
                frameStart = System.currentTimeMillis();
                synchronized (LOCK) {
                    keys = pressed;
                    pressed = 0;
                    holdFrames = keys != 0 ? 0 : holdFrames + 1;
                    heldKeys = keys | (holdFrames > 4 ? held : 0);
                }
                handleCommand(mode);
                flushFrame();
                frame++;
                long wait = frameStart + frameTime - System.currentTimeMillis();
                Thread.sleep(wait > 1 ? wait : 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        saveData();
        midlet.notifyDestroyed();
    }

    /**
     * setFrameRate() - Set the length of a frame in ms.
     */
    void setFrameRate(int ms) {
        frameTime = ms;
    }

    /**
     * tick() - Show one more step of the loading progress.
     */
    void tick() {
        loaded++;
        flushFrame();
    }

    /**
     * startLoop() - Loading is over: the scenes are painted from now on.
     */
    void startLoop() {
        loading = false;
        frameStart = System.currentTimeMillis();
        refresh();
    }

    /**
     * changeState() - Enter mode n: onCommandCode and enterState run while mode still holds the
     * mode being left. Meanwhile a paint shows only the soft-key strip, as the scene of the mode
     * being left may already have changed.
     */
    void changeState(int n) throws Exception {
        entering = true;
        try {
            onCommandCode(n);
            enterState(n);
            mode = n;
        } finally {
            entering = false;
        }
    }

    /**
     * refresh() - Make the next paint clear the whole screen first.
     */
    void refresh() {
        full = true;
    }

    /**
     * flushFrame() - Paint now.
     */
    void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * resetState() - Forget the keys and start the frame clock anew, as after a pause.
     */
    void resetState() {
        flushInput();
        frameStart = System.currentTimeMillis();
    }

    /**
     * clearScene() - Close the menu's text page and paint the whole screen anew.
     */
    void clearScene() {
        textLines = null;
        refresh();
    }

    /**
     * resetScene() - Forget keys pressed while a screen was being built and paint it whole.
     */
    void resetScene() {
        flushInput();
        refresh();
    }

    /**
     * restartScene() - Open the menu screen from the top of its list, with no text page.
     */
    void restartScene() {
        clearScene();
        topIndex = 0;
    }

    /**
     * flushInput() - Forget the keys of this frame and those pressed since.
     */
    static void flushInput() {
        synchronized (LOCK) {
            keys = 0;
            heldKeys = 0;
            pressed = 0;
        }
    }

    /**
     * keyBit() - The game's key bit for a key code: the soft keys by code, the rest by game action.
     */
    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 64;
        }
        switch (getGameAction(keyCode)) {
            case FIRE: return 1;
            case LEFT: return 2;
            case RIGHT: return 4;
            case UP: return 8;
            case DOWN: return 16;
        }
        return 0;
    }

    /**
     * keyPressed() - Note the key for the next frame.
     */
    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (LOCK) {
            pressed |= bit;
            held |= bit;
        }
    }

    /**
     * keyReleased() - The key is no longer held.
     */
    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (LOCK) {
            held &= ~bit;
        }
    }

    /**
     * setViewport() - Set the size of the area the scenes draw in.
     */
    void setViewport(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * setOrigin() - Set where the scenes' 0, 0 lies on the screen.
     */
    void setOrigin(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * setBackground() - Set the colour the screen is cleared with.
     */
    void setBackground(int color) {
        background = color;
    }

    /**
     * setPalette() - Set the colours of the engine's own drawing: the soft-key label, the loading
     * bar and its frame, the soft-key strip, the text page, its frame and text, the strip's rule.
     */
    void setPalette(int label, int bar, int barFrame, int strip, int page, int pageFrame, int text,
                    int rule) {
        colors = new int[] {label, bar, barFrame, strip, page, pageFrame, text, rule};
    }

    /**
     * showText() - Show s in the soft-key strip.
     */
    void showText(String s) {
        label = s;
    }

    /**
     * clipRect() - Narrow the clip to a rectangle; resetClip() gives the clip before it back.
     */
    void clipRect(Graphics g, int x, int y, int w, int h) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
    }

    /**
     * resetClip() - Give back the clip from before clipRect().
     */
    void resetClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * paint() - Paint the loading progress, or the scene of the mode and the soft-key strip.
     */
    protected void paint(Graphics g) {
        tickCount++;
        g.setFont(Fonts.metrics);
        if (full || loading) {
            g.setColor(background);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (loading) {
            int w = screenWidth - 32;
            g.setColor(colors[2]);
            g.drawRect(16, screenHeight / 2, w, 8);
            g.setColor(colors[1]);
            g.fillRect(18, screenHeight / 2 + 2, Math.min(loaded * 2, w - 3), 5);
            return;
        }
        if (!entering) {
            boolean wasFull = full;
            full = false;
            int x = offsetX;
            int y = offsetY + scrollOffset;
            g.translate(x, y);
            g.setClip(-x, -y, screenWidth, bottomY);
            try {
                paintScene(g, mode, wasFull);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            g.translate(-x, -y);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        g.setFont(Fonts.metrics);
        g.setColor(colors[3]);
        g.fillRect(0, bottomY, screenWidth, screenHeight - bottomY);
        g.setColor(colors[7]);
        g.fillRect(0, bottomY, screenWidth, 1);
        if (label != null) {
            g.setColor(colors[0]);
            g.drawString(label, screenWidth / 2, bottomY + (19 - Fonts.lineHeight) / 2,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * loadMenu() - Ready the menu root, which setMenu shows when a menu mode is entered: a close
     * item will return to the mode of now.
     */
    void loadMenu(XmlNode root) {
        nextMode = mode;
    }

    /**
     * setMenu() - Show the menu root with its first item selected.
     */
    void setMenu(XmlNode root) throws Exception {
        setMenu(root, null);
    }

    /**
     * setMenu() - Show the menu holding item (root when item is null) with item selected. Items
     * that applyItemFlags hides from this mode are left out.
     */
    void setMenu(XmlNode root, XmlNode item) throws Exception {
        menuNode = item == null ? root : item.parent;
        Vector list = new Vector();
        selectedIndex = -1;
        for (int i = 0; i < menuNode.children.length; i++) {
            MenuItem m = new MenuItem(menuNode.children[i]);
            applyItemFlags(m);
            if (m.disabled == 2) {
                continue;
            }
            if (m.type >= 4 && m.type <= 6) {
                m.itemIndex = values[m.elemId];
            }
            // The constructor counted the rows before the type was known; count the value row.
            m.computeRows();
            if (m.node == item || (selectedIndex < 0 && m.type != 9)) {
                selectedIndex = list.size();
            }
            list.addElement(m);
        }
        menuItems = new MenuItem[list.size()];
        list.copyInto(menuItems);
        textLines = null;
    }

    /**
     * currentResult() - Run this frame's keys through the menu: -1 nothing, 110/111 the cursor
     * moved up/down, 310/311 the text page scrolled, 1 the text page closed, or what the
     * selected item's handleKey returns.
     */
    int currentResult() throws Exception {
        if (textLines != null) {
            if ((heldKeys & 8) != 0 && textTop > 0) {
                textTop--;
                return 310;
            }
            if ((heldKeys & 16) != 0 && textTop + textRows < textLines.length) {
                textTop++;
                return 311;
            }
            if ((keys & 0x21) != 0) {
                textLines = null;
                return 1;
            }
            return -1;
        }
        if ((heldKeys & 0x18) != 0) {
            // The cursor wraps at both ends and passes over hr rules.
            int step = (heldKeys & 8) != 0 ? -1 : 1;
            do {
                selectedIndex = (selectedIndex + step + menuItems.length) % menuItems.length;
            } while (menuItems[selectedIndex].type == 9);
            return step < 0 ? 110 : 111;
        }
        return menuItems[selectedIndex].handleKey(keys, heldKeys);
    }

    /**
     * openNode() - Open a text item's page, or show a submenu.
     */
    void openNode(XmlNode node) throws Exception {
        if (node.isTag("text")) {
            Vector lines = new Vector();
            String[] parts = split(node.attr("text"), "@");
            for (int i = 0; i < parts.length; i++) {
                String[] wrapped = wrap(parts[i], rightX - 16);
                for (int j = 0; j < wrapped.length; j++) {
                    lines.addElement(wrapped[j]);
                }
            }
            textLines = new String[lines.size()];
            lines.copyInto(textLines);
            textTop = 0;
        } else {
            setMenu(node);
        }
    }

    /**
     * openDialog() - The result code of dialog dlgid, which handleResult carries out.
     */
    int openDialog(int dlgid) {
        return dlgid;
    }

    /**
     * popTo() - Show menu with item selected; false when there is no menu above.
     */
    boolean popTo(XmlNode menu, XmlNode item) throws Exception {
        if (menu == null) {
            return false;
        }
        setMenu(menu, item);
        return true;
    }

    /**
     * notifyBefore() - Step a value item: 210 raises and 211 lowers it. A slider or nrswitch stops
     * at its range, a switch wraps over its items.
     */
    void notifyBefore(MenuItem item, int code) {
        int step = code == 210 ? 1 : -1;
        if (item.type == 5) {
            item.itemIndex = (item.itemIndex + step + item.items.length) % item.items.length;
        } else {
            item.itemIndex = Math.max(item.rangeMin, Math.min(item.rangeMax, item.itemIndex + step));
        }
    }

    /**
     * notifyAfter() - Keep the item's new value where readValue finds it.
     */
    void notifyAfter(MenuItem item, int code) {
        values[item.elemId] = item.itemIndex;
    }

    /**
     * commit() - Store the save data and the menu values.
     */
    void commit() {
        saveData();
    }

    /**
     * readValue() - The value of the menu item with id i.
     */
    int readValue(int i) {
        return values[i];
    }

    /**
     * popState() - Put every menu value back to its default, 0, and store them.
     */
    void popState() {
        values = new int[values.length];
        commit();
    }

    /**
     * paintStage() - Paint the menu screen: background, title bar, and the list of items or the
     * open text page, with arrows when not all of it fits.
     */
    void paintStage(Graphics g, int x, int y) throws Exception {
        String[] title = split(menuNode.attr("title"), "@");
        barHeight = title.length * Fonts.lineHeight + 6;
        paintBackground(g, x, y, 0);
        paintMenu(g, title, 0, x, y);
        int top = y + barHeight + 4;
        int bottom = y + bottomY - 4;
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.clipRect(x, top, rightX, bottom - top);
        boolean more;
        if (textLines != null) {
            textRows = (bottom - top) / Fonts.lineHeight;
            g.setColor(colors[4]);
            g.fillRect(x + 4, top, rightX - 8, bottom - top);
            g.setColor(colors[5]);
            g.drawRect(x + 4, top, rightX - 9, bottom - top - 1);
            g.setColor(colors[6]);
            for (int i = 0; i < textRows && textTop + i < textLines.length; i++) {
                g.drawString(textLines[textTop + i], x + 8, top + i * Fonts.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
            }
            more = textLines.length > textRows;
        } else {
            // The list scrolls so that the selected item shows whole.
            if (selectedIndex < topIndex) {
                topIndex = selectedIndex;
            }
            while (rowsHeight(topIndex, selectedIndex) > bottom - top) {
                topIndex++;
            }
            int rowY = top;
            int i;
            for (i = topIndex; i < menuItems.length && rowY < bottom; i++) {
                paintItem(g, menuItems[i], x, rowY, i == selectedIndex);
                rowY += menuItems[i].rowCount * Fonts.lineHeight + 2;
            }
            more = topIndex > 0 || rowY > bottom || i < menuItems.length;
        }
        g.setClip(savedX, savedY, savedW, savedH);
        if (more) {
            paintArrows(g, 1, x + rightX - 50, y + (barHeight - 12) / 2);
        }
    }

    /**
     * rowsHeight() - The height the items from first to last take in the list.
     */
    private int rowsHeight(int first, int last) {
        int h = 0;
        for (int i = first; i <= last; i++) {
            h += menuItems[i].rowCount * Fonts.lineHeight + 2;
        }
        return h;
    }

    /**
     * drawItem() - Paint a value item's value line: a switch's item, or the slider's position.
     */
    void drawItem(Graphics g, MenuItem item, int x, int y, boolean selected) throws Exception {
        if (item.type == 4) {
            int w = rightX - x - 12;
            g.drawRect(x, y + Fonts.lineHeight / 2 - 1, w, 2);
            int pos = x + (item.itemIndex - item.rangeMin) * w / (item.rangeMax - item.rangeMin);
            g.fillRect(pos - 2, y + 2, 5, Fonts.lineHeight - 4);
        } else if (item.type == 5 || item.type == 6) {
            String value = item.getSwitchString();
            g.drawString(selected ? "< " + value + " >" : value, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * loadData() - Read the save data and the menu values; the first run starts from clearData().
     */
    private void loadData() {
        clearData();
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                readData(dis);
                for (int i = 0; i < values.length; i++) {
                    values[i] = dis.readInt();
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            // A short record keeps the defaults of what it does not hold.
        }
    }

    /**
     * saveData() - Write the save data and the menu values to the record store.
     */
    synchronized void saveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            writeData(dos);
            for (int i = 0; i < values.length; i++) {
                dos.writeInt(values[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * split() - The parts of s between the separators sep.
     */
    static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int i = 0;
        for (int j = s.indexOf(sep); j >= 0; j = s.indexOf(sep, i)) {
            parts.addElement(s.substring(i, j));
            i = j + sep.length();
        }
        parts.addElement(s.substring(i));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * wrap() - Break s at spaces into lines no wider than width in the current font; a word wider
     * than width stands alone on its line.
     */
    static String[] wrap(String s, int width) {
        Vector lines = new Vector();
        String[] words = split(s, " ");
        String line = words[0];
        for (int i = 1; i < words.length; i++) {
            String longer = line + " " + words[i];
            if (Fonts.metrics.stringWidth(longer) > width) {
                lines.addElement(line);
                line = words[i];
            } else {
                line = longer;
            }
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
