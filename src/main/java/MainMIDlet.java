import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas full screen and sets its loop going.
 */
public class MainMIDlet extends MIDlet {
    private MainCanvas canvas;

    /**
     * startApp() - Show the canvas; the first time, start its loop.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * pauseApp() - Nothing to release: the loop goes on when the MIDlet is shown again.
     */
    protected void pauseApp() {
    }

    /**
     * destroyApp() - End the program the way Quit does: the loop stops and the save data is
     * written. After a Quit the loop has written it already, so it is not written twice.
     */
    protected void destroyApp(boolean unconditional) {
        if (Engine.running && canvas != null) {
            Engine.running = false;
            canvas.saveData();
        }
    }
}
