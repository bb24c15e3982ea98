/**
 * The emulator's device with a vibrator that remembers how long it was last asked to vibrate.
 */
public class VibrationDevice extends org.microemu.device.j2se.J2SEDevice {
    static int lastVibration;

    public boolean vibrate(int ms) {
        lastVibration = ms;
        return true;
    }
}
