package app.navigation;

public class VolumeUtils {
    /**
     * Maps a 0..100 slider to the 0..1 volume the ad SDK takes, clamping values outside.
     */
    public static float toAppVolume(int progress) {
        return Math.max(0, Math.min(100, progress)) / 100f;
    }
}
