import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The font that menus, text pages and the game's labels are measured and drawn with, and the
 * phone's vibration.
 */
class Fonts {
    /**
     * The small proportional font: the 176 px wide layouts are made for it.
     */
    static final Font DEFAULT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The ids of the Vibration switch (0 on, 1 off) and the vibration length slider in menu.xml.
     */
    static final int VIBRATION = 2;
    static final int VIBRATION_LENGTH = 3;

    static Font metrics;
    static int lineHeight;

    static {
        setFont(DEFAULT);
    }

    /**
     * setFont() - Make font the current font, and its height the line height.
     */
    static void setFont(Font font) {
        metrics = font;
        lineHeight = font.getHeight();
    }

    /**
     * feedback() - Vibrate with strength n while the Vibration switch is on; the length slider
     * makes each buzz longer.
     */
    static void feedback(int n) {
        Engine host = MenuItem.host;
        if (host != null && host.readValue(VIBRATION) == 0) {
            Display.getDisplay(host.midlet).vibrate(n * 25 * (host.readValue(VIBRATION_LENGTH) + 1));
        }
    }
}
