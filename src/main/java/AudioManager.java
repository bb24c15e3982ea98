/**
 * The game's sound: one music channel, so two tunes never play at once, and one channel for
 * effects. play, loop and playBgm share the music channel. Screens ask for their tune every
 * frame, so asking for the tune that plays restarts nothing, and a request for null stops the
 * tune only when the same call started it. The menu's Sound item is obeyed at every call.
 */
class AudioManager {
    /**
     * The id of the Sound item in menu.xml: 0 music and effects, 1 effects only, 2 off.
     */
    static final int SOUND = 1;
    private static final int PLAY = 1;
    private static final int LOOP = 2;
    private static final int BGM = 3;

    // The tune on the music channel (null when silent), the call that started it, and the last
    // effect.
    static SoundRes current;
    static int kind;
    static SoundRes effect;

    /**
     * setting() - The Sound item's value.
     */
    private static int setting() {
        return MenuItem.host == null ? 0 : MenuItem.host.readValue(SOUND);
    }

    /**
     * music() - Put sound on the music channel for the call how, or stop what how started.
     */
    private static void music(SoundRes sound, int how) {
        if (sound == null) {
            if (kind == how) {
                stop();
            }
        } else if (setting() != 0) {
            stop();
        } else if (sound != current) {
            stop();
            current = sound;
            kind = how;
            sound.start(how == PLAY ? 1 : -1);
        }
    }

    /**
     * play() - Play a tune once.
     */
    static void play(SoundRes sound) {
        music(sound, PLAY);
    }

    /**
     * loop() - Play a tune over and over; null stops the tune a loop call started.
     */
    static void loop(SoundRes sound) {
        music(sound, LOOP);
    }

    /**
     * playBgm() - Play background music over and over; null stops the music playBgm started.
     */
    static void playBgm(SoundRes sound) {
        music(sound, BGM);
    }

    /**
     * resume() - Go on with the current tune if the device stopped it.
     */
    static void resume() {
        if (current != null && setting() == 0) {
            current.resume();
        }
    }

    /**
     * stop() - Stop the tune on the music channel.
     */
    static void stop() {
        if (current != null) {
            current.stop();
        }
        current = null;
        kind = 0;
    }

    /**
     * stop() - Stop sound if it is the tune that plays; null stops nothing.
     */
    static void stop(SoundRes sound) {
        if (sound != null && sound == current) {
            stop();
        }
    }

    /**
     * stopAll() - Stop the tune and the effect.
     */
    static void stopAll() {
        stop();
        if (effect != null) {
            effect.stop();
        }
        effect = null;
    }

    /**
     * playOnce() - Play an effect once, in place of the effect before it.
     */
    static void playOnce(SoundRes sound) {
        if (sound == null || setting() > 1) {
            return;
        }
        if (effect != null && effect != sound) {
            effect.stop();
        }
        effect = sound;
        sound.start(1);
    }
}
