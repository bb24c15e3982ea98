/*
 * Checks AudioManager's music and effect channels without real sound. Each SoundRes from
 * resSound.xml gets a proxy Player that only counts its start and stop calls into starts and
 * stops, indexed by the resource's child position. Setup clears AudioManager's static state with
 * stopAll before the two resources are built, so each test begins with no current tune or effect.
 * The tests drive loop, playBgm, playOnce and stop, then read AudioManager.current and
 * AudioManager.effect against the counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 13: the music and effect channels of AudioManager, on players that count their starts.
 */
public class AudioTest {
    private SoundRes menuMusic;
    private SoundRes gameMusic;
    private int[] starts = new int[2];
    private int[] stops = new int[2];

    /**
     * Builds the k-th sound of resSound.xml and swaps its player for a counter; k must be 0 or 1,
     * the length of the counter arrays.
     */
    private SoundRes sound(int k) throws Exception {
        SoundRes sound = new SoundRes(new XmlNode(MainCanvas.class, "resSound.xml").children[k]);
        sound.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> {
                if (method.getName().equals("start")) {
                    starts[k]++;
                } else if (method.getName().equals("stop")) {
                    stops[k]++;
                }
                Class<?> type = method.getReturnType();
                // Every other call does nothing: long and int results come back as 0, anything
                // else as null.
                return type == long.class ? (Object) Long.valueOf(0) : type == int.class ? (Object) Integer.valueOf(0) : null;
            });
        return sound;
    }

    @Before
    public void sounds() throws Exception {
        MenuItem.host = null;
        AudioManager.stopAll();
        menuMusic = sound(0);
        gameMusic = sound(1);
        stops = new int[2];
    }

    @Test
    public void aTuneAskedForEveryFrameStartsOnceAndANullAskStopsOnlyWhatItsCallStarted() {
        for (int i = 0; i < 3; i++) {
            AudioManager.loop(null);
            AudioManager.playBgm(menuMusic);
        }
        AudioManager.loop(menuMusic);
        AudioManager.loop(null);
        // Four requests for the same tune, each between calls with null, must start it only once.
        assertSame(menuMusic, AudioManager.current);
        assertEquals(1, starts[0]);
        AudioManager.playBgm(null);
        assertNull(AudioManager.current);
        assertEquals(2, stops[0]);
    }

    @Test
    public void aNewTuneStopsTheOneBeforeSoTwoNeverPlayTogether() {
        AudioManager.loop(menuMusic);
        AudioManager.playBgm(gameMusic);
        assertSame(gameMusic, AudioManager.current);
        // Switching tunes must stop the old player before the new one's single start.
        assertEquals(2, stops[0]);
        assertEquals(1, starts[1]);
        AudioManager.stop(menuMusic);
        assertSame(gameMusic, AudioManager.current);
        AudioManager.stopAll();
        assertNull(AudioManager.current);
    }

    @Test
    public void anEffectReplacesTheEffectBeforeIt() {
        AudioManager.playOnce(menuMusic);
        AudioManager.playOnce(gameMusic);
        assertSame(gameMusic, AudioManager.effect);
        assertEquals(2, stops[0]);
        assertEquals(1, starts[1]);
    }
}
