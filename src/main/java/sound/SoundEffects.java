package sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import app.game.SaveManager;

import java.util.HashMap;

/**
 * Plays the game's short sounds at the sound volume setting. Voice chat has no recorder here
 * (CardGame.voiceChatEnabled is false), so its push-to-talk calls do nothing.
 */
public class SoundEffects {
    private final Context context;
    private SoundPool pool;
    private final HashMap<Integer, Integer> loaded = new HashMap<>();

    public SoundEffects(Context context) {
        this.context = context;
    }

    public void play(int rawResId) {
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        }
        Integer sound = loaded.get(rawResId);
        if (sound == null) {
            sound = pool.load(context, rawResId, 1);
            loaded.put(rawResId, sound);
        }
        float volume = SaveManager.playerCount / 100f;
        pool.play(sound, volume, volume, 1, 0, 1);
    }

    public void startVoice() {
    }

    /** Safe to call every frame. */
    public void stopVoice() {
    }
}
