package audio;

/**
 * The component's audio controller. Nothing asks it for anything yet; SoundEffects plays the
 * sounds.
 */
public class AudioManager {
}
