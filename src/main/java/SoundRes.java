import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound of the sound list: a file and its content type, played through an MMAPI Player.
 */
class SoundRes {
    String file;
    String type;
    Player player;

    /**
     * SoundRes() constructor - Make the player of the list entry node. A device that cannot play
     * the file leaves no player, and the sound is skipped.
     */
    SoundRes(XmlNode node) {
        file = node.attr("file");
        type = node.attr("type");
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + file), type);
            player.realize();
        } catch (Exception ex) {
            player = null;
        }
    }

    /**
     * isHighRes() - Whether this device plays the sampled sounds of resSound.xml: it does unless
     * it names the content types it plays and audio/x-wav is not among them. The others get the
     * MIDI sounds of resSound2.xml.
     */
    static boolean isHighRes() {
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                return true;
            }
        }
        return types.length == 0;
    }

    /**
     * start() - Play from the beginning, count times (-1 loops). A player that fails is dropped.
     */
    void start(int count) {
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0);
                player.setLoopCount(count);
                player.start();
            }
        } catch (Exception ex) {
            player = null;
        }
    }

    /**
     * resume() - Go on playing when the device has stopped the player.
     */
    void resume() {
        try {
            if (player != null && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception ex) {
            player = null;
        }
    }

    /**
     * stop() - Stop playing.
     */
    void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            player = null;
        }
    }
}
